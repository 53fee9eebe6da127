/*
 * Drives launches of the plug-in's configuration types from start to end and checks what each one
 * produces. It checks the UV4 command line, the debug target and the session-listener events,
 * breakpoint stops and source lookup, refusals while a session is still active, and the errors for
 * missing files or options. Configurations are built with the fixture's axf and config helpers and
 * started through launch. Asynchronous results in the plug-in state or the output console are
 * awaited with waitFor and waitForText. Every listener, breakpoint and toolbar action a test
 * installs is removed in a finally block so the next test starts without it.
 */
package com.garroria.uv4.tests.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garroria.uv4.Messages;
import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.actions.FlashDownloadToolbarAction;
import com.garroria.uv4.core.IUV4SessionListener;
import com.garroria.uv4.core.UV4DebugTarget;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;
import com.garroria.uv4.core.cdi.model.UV4CDIThread;
import com.garroria.uv4.views.UV4OutputConsole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.debug.core.CDIDebugModel;
import org.eclipse.cdt.debug.core.cdi.model.ICDIStackFrame;
import org.eclipse.cdt.debug.core.model.ICLineBreakpoint;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.containers.FolderSourceContainer;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * Launches of the registered configuration types: debug (attach, breakpoint, source lookup,
 * terminate, refusals), run, and flash download through its launch group's toolbar button.
 */
public class LaunchJobsTest extends LaunchFixture {

	/** The top stack frame once the target is suspended, else null. */
	static ICDIStackFrame top(UV4CDITarget target) {
		// Any failure while reading the thread or its frames is folded into null, such as an empty
		// frame array or a thread that is not a UV4CDIThread. Callers can therefore keep polling
		// with this until the frame settles.
		try {
			return target.isSuspended() ? ((UV4CDIThread) target.getCurrentThread()).getStackFrames()[0] : null;
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void debugLaunchAttachesStopsAtBreakpointAndEnds() throws Exception {
		// The port given here reaches UV4 as the -s5301 argument in the expected command line
		// below.
		ILaunchConfiguration config = axf("dbg", "app.axf", 5301);
		ICLineBreakpoint breakpoint = CDIDebugModel.createLineBreakpoint(source.getLocation().toOSString(), source, 0,
				10, true, 0, "", true);
		// whether the target was connected, each time it was reported started
		List<Boolean> started = new CopyOnWriteArrayList<>();
		IUV4SessionListener listener = type -> {
			if (type == IUV4SessionListener.TARGET_STARTED)
				started.add(UV4PlugIn.getUV4Target().isConnected());
		};
		UV4PlugIn.getDefault().addSessionListener(listener);
		try {
			ILaunch launch = launch(config, "debug");
			// the target counts as started once it is connected, not when it is created
			waitFor(() -> !started.isEmpty());
			// Exactly one TARGET_STARTED event must arrive, and it must arrive after the
			// connection. A false entry would mean the event fired while the target was still
			// unconnected.
			assertEquals(List.of(true), started);
			// The application path is relative to the .uvpdbg file kept in the plug-in state
			// location, which is why it climbs with ../ segments.
			assertEquals(List.of(UV4, "-p", uvpdbg("dbg"), "-s5301", "-j2", "-a", "../../../launchui/app.axf"),
					arguments(launch));
			UV4DebugTarget target = (UV4DebugTarget) launch.getDebugTarget();
			assertEquals("UV4: dbg [launchui/app.axf]", target.getName());
			UV4CDITarget cdi = (UV4CDITarget) target.getCDITarget();
			assertSame(cdi, UV4PlugIn.getUV4Target());

			cdi.resume(false);
			waitFor(() -> top(cdi) != null && top(cdi).getLocator().getLineNumber() == 10);
			waitForText(UV4OutputConsole.class, Messages.UV4ConsoleLabel_Output, "Breakpoint hit at " + source.getLocation() + ":10");
			ISourceLookupDirector locator = (ISourceLookupDirector) launch.getSourceLocator();
			assertEquals(source, locator.getSourceElement(top(cdi)));
			List<ISourceContainer> containers = new ArrayList<>();
			for (ISourceContainer container : locator.getSourceContainers())
				containers.addAll(List.of(container.getSourceContainers()));
			// the application lies at the project's root, so the project's own source folders are searched
			assertTrue(containers.stream().anyMatch(c -> c.getClass() == FolderSourceContainer.class
					&& ((FolderSourceContainer) c).getContainer().equals(project)), containers.toString());

			// A second debug launch is refused while the first one lives. Once it is terminated,
			// the same configuration launches again, so the refusal lasts only as long as the
			// session.
			CoreException refused = assertThrows(CoreException.class, () -> launch(config, "debug"));
			assertTrue(refused.getMessage().contains("Another debug session or flash download is still running"));
			terminate(launch);
			assertTrue(cdi.isTerminated());
			terminate(launch(config, "debug"));

			// A configuration naming an application file that does not exist fails with that
			// file's name in the message.
			CoreException missing = assertThrows(CoreException.class, () -> launch(axf("gone", "gone.axf", 5301), "debug"));
			assertEquals("Specified application file gone.axf does not exist.", missing.getMessage());
		} finally {
			// The listener is registered with the plug-in for all sessions, so it must be removed
			// even when an assertion fails.
			UV4PlugIn.getDefault().removeSessionListener(listener);
			breakpoint.delete();
		}
	}

	@Test
	public void runModeStartsUV4WithTheProjectOnly() throws Exception {
		// Run mode passes neither the -s port nor -j. It creates no debug target and leaves the
		// plug-in's current target unset.
		ILaunch run = launch(axf("run", "app.axf", 5301), "run");
		assertEquals(List.of(UV4, "-p", uvpdbg("run"), "-a", "../../../launchui/app.axf"), arguments(run));
		assertEquals(0, run.getDebugTargets().length);
		assertNull(UV4PlugIn.getUV4Target());

		// The uvproj launcher passes the project file by its file-system location and picks the
		// target with -t.
		ILaunch uvproj = launch(config("com.garroria.uv4.uv4launcher", "uvproj", Map.of("org.eclipse.cdt.launch.PROJECT_ATTR",
				project.getName(), "com.garroria.uv4.core.ATTR_UVPROJ_FILE", "proj.uvprojx",
				"com.garroria.uv4.core.ATTR_CURRENT_TARGET", "T2")), "run");
		assertEquals(List.of(UV4, "-p", project.getFile("proj.uvprojx").getLocation().toOSString(), "-t", "T2"),
				arguments(uvproj));

		// An axf configuration with a project and a program but no ATTR_UVPROJ_FILE is refused
		// before UV4 starts.
		CoreException unset = assertThrows(CoreException.class, () -> launch(config(AXF, "nouvpdbg", Map.of(
				"org.eclipse.cdt.launch.PROJECT_ATTR", project.getName(), "com.garroria.uv4.core.ATTR_AXF_PROGRAM", "app.axf")), "run"));
		assertEquals("Target options are not configured", unset.getMessage());
	}

	@Test
	public void flashDownloadFromTheToolbarButton() throws Exception {
		ILaunchConfigurationWorkingCopy wc = axf("flash", "app.axf", 5303).getWorkingCopy();
		// Adding the flash launch group to the favorite groups is what places this configuration
		// in the toolbar button's drop-down menu.
		wc.setAttribute(IDebugUIConstants.ATTR_FAVORITE_GROUPS, List.of("com.garroria.uv4.launchGroup.FlashDownload"));
		wc.doSave();
		FlashDownloadToolbarAction toolbar = (FlashDownloadToolbarAction) extension("org.eclipse.ui.actionSets",
				"com.garroria.uv4.actions.FlashDownloadToolbarAction");
		// An anonymous drop-down action receives the enabled state that the toolbar action sets
		// through selectionChanged.
		IAction button = new Action("", IAction.AS_DROP_DOWN_MENU) {
		};
		toolbar.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		toolbar.selectionChanged(button, StructuredSelection.EMPTY);
		try {
			Menu menu = toolbar.getMenu(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			// The menu's items are filled in when it receives SWT.Show, so the items are read only
			// after this call.
			menu.notifyListeners(SWT.Show, new Event());
			MenuItem item = null;
			for (MenuItem i : menu.getItems())
				if (i.getText().endsWith("flash"))
					item = i;
			// The button is enabled while no session exists, disabled while the flash target is
			// present, and enabled again once that target is cleared.
			assertTrue(button.isEnabled());
			item.notifyListeners(SWT.Selection, new Event());
			waitFor(() -> UV4PlugIn.getUV4Target() != null);
			assertFalse(button.isEnabled());
			waitForText(UV4OutputConsole.class, Messages.UV4ConsoleLabel_Output, "Flash downdload completed");
			waitFor(() -> UV4PlugIn.getUV4Target() == null && button.isEnabled());
			String text = console(UV4OutputConsole.class, Messages.UV4ConsoleLabel_Output).getDocument().get();
			assertTrue(text.contains("Programming Done."), text);

			List<String> tasks = new ArrayList<>();
			// The monitor records every task name. A flash from proj.uvprojx must report two
			// tasks, connecting and then downloading, before it fails. The button must be enabled
			// again afterwards.
			CoreException failed = assertThrows(CoreException.class, () -> launch(config("com.garroria.uv4.uv4launcher",
					"flashproj", Map.of("org.eclipse.cdt.launch.PROJECT_ATTR", project.getName(),
							"com.garroria.uv4.core.ATTR_UVPROJ_FILE", "proj.uvprojx", "com.garroria.uv4.core.ATTR_UV4_PORT", 5303)),
					"uv4flash", new NullProgressMonitor() {
						@Override
						public void setTaskName(String name) {
							tasks.add(name);
						}
					}));
			assertEquals(2, tasks.size(), tasks.toString());
			assertTrue(tasks.get(0).startsWith("Connecting to "), tasks.get(0));
			assertEquals("Flash download", tasks.get(1));
			assertTrue(failed.getMessage().startsWith("Flash download failed\nCannot load application file"),
					failed.getMessage());
			assertTrue(button.isEnabled());
		} finally {
			toolbar.dispose();
		}
	}
}
