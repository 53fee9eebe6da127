package com.garroria.uv4.tests.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;
import com.garroria.uv4.utils.UV4ProjectUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * What the UI tests share: new workspace projects and files, waiting while the display runs, and
 * for the launches a project with a source file, an application and a project file, the UV4
 * stand-in as UV4ExePath and launch configurations of the registered types.
 */
abstract class LaunchFixture {
	static final String AXF = "com.garroria.uv4.axflauncher";
	/**
	 * Must be set. Otherwise UV4ExePath is set to null.
	 */
	static final String UV4 = System.getProperty("uv4.exe");
	static final String[] SOURCE = { "#include \"board.h\"", "int counter;", "struct point_t point = { 1, 2 };",
			"int table[4] = { 10, 20, 30, 40 };", "int *p_counter = &counter;", "", "void work(int arg)", "{",
			"\tfor (int i = 0; i < arg; i++)", "\t\tcounter++;", "}", "", "int main(void)", "{", "\tint n = 0;",
			"\tfor (;;) {", "\t\twork(5);", "\t\tn++;", "\t}", "}" };
	static IProject project;
	static IFile source;

	@BeforeAll
	static void createProject() throws Exception {
		UV4PlugIn.getDefault().getPreferenceStore().setValue("com.garroria.uv4.UV4ExePath", UV4);
		project = project("launchui", "app.axf");
		source = write(project.getFile("main.c"), String.join("\n", SOURCE));
		write(project.getFile("proj.uvprojx"), "<Project><Targets><Target><TargetName>T1</TargetName><TargetOption><DebugOption>"
				+ "<Application>gone.axf</Application></DebugOption></TargetOption></Target></Targets></Project>");
	}

	/** A new project with these files and folders ("name/"). */
	static IProject project(String name, String... paths) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Deleted first, contents too, so files left by an earlier run do not remain.
		project.delete(true, true, null);
		project.create(null);
		project.open(null);
		for (String path : paths)
			if (!path.endsWith("/"))
				write(project.getFile(path), "");
			else if (!project.getFolder(path).exists())
				project.getFolder(path).create(true, true, null);
		return project;
	}

	/** Writes the file, creating it and its folder if need be. */
	static IFile write(IFile file, String text) throws CoreException {
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes());
		if (file.exists())
			file.setContents(in, true, false, null);
		else {
			// Only the parent is created, so the grandparent must exist.
			if (!file.getParent().exists())
				((IFolder) file.getParent()).create(true, true, null);
			file.create(in, true, null);
		}
		return file;
	}

	/** Ends what a test left running, so the next may launch. */
	@AfterEach
	void endLaunches() throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		for (ILaunch launch : manager.getLaunches())
			terminate(launch);
		// Terminated launches stay in the manager until removed.
		manager.removeLaunches(manager.getLaunches());
	}

	/**
	 * An axf configuration of the application app on port, its .uvpdbg written by the UV4
	 * stand-in as the launch tab does.
	 */
	static ILaunchConfiguration axf(String name, String app, int port) throws CoreException {
		// name.uvpdbg is written for device DEV1 and the project's app.axf, whatever app names.
		UV4ProjectUtils.createUvpdbg(null, name + ".uvpdbg", "DEV1", project.getFile("app.axf").getLocation().toOSString());
		return config(AXF, name, Map.of("org.eclipse.cdt.launch.PROJECT_ATTR", project.getName(),
				"com.garroria.uv4.core.ATTR_AXF_PROGRAM", app, "com.garroria.uv4.core.ATTR_UVPROJ_FILE",
				name + ".uvpdbg", "com.garroria.uv4.core.ATTR_UV4_PORT", port));
	}

	static ILaunchConfiguration config(String type, String name, Map<String, Object> attributes) throws CoreException {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(type).newInstance(null, name);
		wc.setAttributes(attributes);
		return wc.doSave();
	}

	static ILaunch launch(ILaunchConfiguration config, String mode) throws Exception {
		return launch(config, mode, new NullProgressMonitor());
	}

	/** Launches on a job while the display runs; throws what the launch threw. */
	static ILaunch launch(ILaunchConfiguration config, String mode, IProgressMonitor monitor) throws Exception {
		Object[] result = new Object[1];
		// The launch runs on a job while this thread keeps the display dispatching. result holds
		// the launch or what it threw, and stays null until the job ends.
		Job job = Job.create("launch", m -> {
			try {
				result[0] = config.launch(mode, monitor);
			} catch (Exception e) {
				result[0] = e;
			}
		});
		job.schedule();
		// A launch that returns null is never seen as done, and the wait times out.
		waitFor(() -> result[0] != null);
		if (result[0] instanceof Exception)
			throw (Exception) result[0];
		return (ILaunch) result[0];
	}

	static void terminate(ILaunch launch) throws Exception {
		if (launch.canTerminate())
			launch.terminate();
		// The next launch may start only once the plug-in no longer holds a UV4 target.
		waitFor(() -> launch.isTerminated() && UV4PlugIn.getUV4Target() == null);
	}

	/** Runs the display until the condition holds; fails after 20 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 20000 ms.
		assertTrue(waitFor(condition, 20000), "timed out");
	}

	/** Runs the display until the condition holds or the time is up; whether it holds. */
	static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the deadline, so one that holds at once returns without
		// dispatching.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			// Must run on the display thread, as Display.getCurrent() is null elsewhere. With no
			// event pending, a 10 ms sleep keeps the loop from spinning.
			if (!Display.getCurrent().readAndDispatch())
				Thread.sleep(10);
		}
		return true;
	}

	/** The command line UV4 was started with, from the executable on (its interpreter left out). */
	static List<String> arguments(ILaunch launch) throws Exception {
		// cmdline holds the arguments separated by NUL bytes; this works only on Linux. Only the
		// first process is read.
		Path cmdline = Path.of("/proc", launch.getProcesses()[0].getAttribute(IProcess.ATTR_PROCESS_ID), "cmdline");
		// right after the fork the child still shows the IDE's command line, until it has started UV4
		waitFor(() -> {
			try {
				return List.of(Files.readString(cmdline).split("\0")).contains(UV4);
			} catch (IOException e) {
				return false;
			}
		});
		List<String> args = List.of(Files.readString(cmdline).split("\0"));
		// Arguments before UV4, such as an interpreter, are dropped.
		return args.subList(args.indexOf(UV4), args.size());
	}

	static String uvpdbg(String name) {
		return UV4PlugIn.getUV4StateLocationFile(name + ".uvpdbg").getAbsolutePath();
	}

	/** The registered class of the element with that id under the extension point. */
	static Object extension(String point, String id) throws CoreException {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(point))
			for (IConfigurationElement child : element.getChildren())
				if (id.equals(child.getAttribute("id")))
					return child.createExecutableExtension("class");
		return null;
	}

	/** Executes the command as its menu entries do, with the parameter and value if given. */
	static Object execute(String command, String... parameter) throws Exception {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ParameterizedCommand pc = ParameterizedCommand.generateCommand(window.getService(ICommandService.class)
				.getCommand(command), parameter.length == 0 ? null : Map.of(parameter[0], parameter[1]));
		return window.getService(IHandlerService.class).executeCommand(pc, null);
	}

	static <T extends TextConsole> T console(Class<T> type, String name) {
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
			if (type.isInstance(console) && console.getName().equals(name))
				return type.cast(console);
		return null;
	}

	/** Waits until the console of that name shows text. */
	static void waitForText(Class<? extends TextConsole> type, String name, String text) throws InterruptedException {
		// The console may not exist yet, so its absence counts as not yet shown.
		waitFor(() -> console(type, name) != null && console(type, name).getDocument().get().contains(text));
	}

	/** Starts a debug session of the application on port; returns its target. */
	static UV4CDITarget session(String name, int port) throws Exception {
		launch(axf(name, "app.axf", port), "debug");
		// The target the plug-in holds, taken as the one this launch made.
		return (UV4CDITarget) UV4PlugIn.getUV4Target();
	}
}
