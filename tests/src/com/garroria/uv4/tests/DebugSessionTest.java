package com.garroria.uv4.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDIBreakpointHit;
import org.eclipse.cdt.debug.core.cdi.ICDIEndSteppingRange;
import org.eclipse.cdt.debug.core.cdi.ICDISessionObject;
import org.eclipse.cdt.debug.core.cdi.event.ICDICreatedEvent;
import org.eclipse.cdt.debug.core.cdi.event.ICDIDestroyedEvent;
import org.eclipse.cdt.debug.core.cdi.event.ICDIEvent;
import org.eclipse.cdt.debug.core.cdi.event.ICDIMemoryChangedEvent;
import org.eclipse.cdt.debug.core.cdi.event.ICDIRestartedEvent;
import org.eclipse.cdt.debug.core.cdi.event.ICDIResumedEvent;
import org.eclipse.cdt.debug.core.cdi.event.ICDISuspendedEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDIArgumentDescriptor;
import org.eclipse.cdt.debug.core.cdi.model.ICDIBreakpoint;
import org.eclipse.cdt.debug.core.cdi.model.ICDIExpression;
import org.eclipse.cdt.debug.core.cdi.model.ICDILocalVariableDescriptor;
import org.eclipse.cdt.debug.core.cdi.model.ICDIMixedInstruction;
import org.eclipse.cdt.debug.core.cdi.model.ICDIRegisterDescriptor;
import org.eclipse.cdt.debug.core.cdi.model.ICDIStackFrame;
import org.eclipse.cdt.debug.core.cdi.model.ICDIVariable;
import org.eclipse.cdt.debug.core.cdi.model.ICDIVariableDescriptor;
import org.eclipse.cdt.debug.core.cdi.model.ICDIWatchpoint;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.garroria.uv4.core.IUV4SessionListener;
import com.garroria.uv4.core.IUV4Target;
import com.garroria.uv4.core.IUV4guiProxy;
import com.garroria.uv4.core.cdi.UV4Debugger;
import com.garroria.uv4.core.cdi.UV4Locator;
import com.garroria.uv4.core.cdi.UV4Session;
import com.garroria.uv4.core.cdi.model.UV4CDIMemoryBlock;
import com.garroria.uv4.core.cdi.model.UV4CDIRegister;
import com.garroria.uv4.core.cdi.model.UV4CDIRegisterGroup;
import com.garroria.uv4.core.cdi.model.UV4CDIStackFrame;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;
import com.garroria.uv4.core.cdi.model.UV4CDIThread;
import com.garroria.uv4.core.cdi.model.UV4CDIVariable;
import com.garroria.uv4.core.flash.UV4FlashTarget;
import com.garroria.uv4.uvsc.IUVSCOutputConsoleListener;
import com.garroria.uv4.uvsc.IUVSCSerialListener;

/**
 * Jobs 6, 7, 10 and 11: a debug session as UV4Launcher joins it (the UV4 executable started with the
 * command AxfLauncher builds, then UV4Debugger.createUV4Session on a launch of a com.garroria.uv4.axflauncher
 * configuration naming the port), driven through the CDI target as CDT drives it; flash download through
 * UV4FlashTarget. The UV4 executable and the UVSC library are the stand-ins under stubs/.
 */
public class DebugSessionTest
{
	static final String[] SOURCE = { "#include \"board.h\"", "int counter;", "struct point_t point = { 1, 2 };",
		"int table[4] = { 10, 20, 30, 40 };", "int *p_counter = &counter;", "", "void work(int arg)", "{",
		"\tfor (int i = 0; i < arg; i++)", "\t\tcounter++;", "}", "", "int main(void)", "{", "\tint n = 0;",
		"\tfor (;;) {", "\t\twork(5);", "\t\tn++;", "\t}", "}" };
	static final String UV4 = System.getProperty("uv4.exe");
	static IProject project;
	static String main;
	static File uvpdbg;

	final BlockingQueue<ICDIEvent> fEvents = new LinkedBlockingQueue<>();
	final List<ILaunch> fLaunches = new ArrayList<>();
	int fPort;
	ILaunch fLaunch;
	Proxy fProxy;
	Process fProcess;
	IProcess fIProcess;
	UV4Session fSession;
	UV4CDITarget fTarget;

	/**
	 * What the launch's UV4guiProxy does for the session (back reference and console proxy), without the
	 * workbench, which com.garroria.uv4 needs to start.
	 */
	static class Proxy implements IUV4guiProxy
	{
		final ILaunch fLaunch;
		IUV4Target fTarget;
		volatile boolean fTerminated;
		volatile int fConnects;

		Proxy(ILaunch launch) { fLaunch = launch; }
		public IUV4Target getTarget() { return fTarget; }
		public void targetCreated(IUV4Target target) { fTarget = target; target.setConsoleProxy(this); }
		public void targetConnected() { fConnects++; }
		public void targetStarted() {}
		public void targetStopped() {}
		public void targetTerminated() { fTerminated = true; }
		public ILaunch getLaunch() { return fLaunch; }
		public void fireUV4SessionEvent(int type) {}
		public void addSessionListener(IUV4SessionListener listener) {}
		public void removeSessionListener(IUV4SessionListener listener) {}
		public void openCommandConsole() {}
		public void openOutputConsole() {}
		public void openConsole(int channel) {}
		public boolean isFlashing() { return fTarget != null && fTarget.isFlashing(); }
	}

	@BeforeAll
	public static void createProject() throws Exception
	{
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("uv4debug");
		if (!project.exists())
			project.create(null);
		project.open(null);
		IFile src = project.getFile("main.c");
		if (!src.exists())
			src.create(new ByteArrayInputStream(String.join("\n", SOURCE).getBytes()), true, null);
		IFile app = project.getFile("app.axf");
		if (!app.exists())
			app.create(new ByteArrayInputStream(new byte[] { 0x7f, 'E', 'L', 'F' }), true, null);
		main = src.getLocation().toOSString();
		// the debug settings file lives in the state location of com.garroria.uv4, as AxfLauncher expects
		uvpdbg = Platform.getStateLocation(Platform.getBundle("com.garroria.uv4")).append("uv4debug.uvpdbg").toFile();
		Files.writeString(uvpdbg.toPath(), "<Project><Targets><Target><TargetName>Board</TargetName></Target></Targets></Project>");
	}

	@AfterEach
	public void end() throws Exception
	{
		if (fTarget != null)
			fTarget.terminate();
		if (fProcess != null && !fProcess.waitFor(10, TimeUnit.SECONDS))
		{
			fProcess.destroyForcibly();
			fail("UV4 did not exit");
		}
		if (fTarget != null)
			waitFor(fTarget::isTerminated, "the session's end");
		for (ILaunch launch : fLaunches)
		{
			DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
			launch.getLaunchConfiguration().delete();
		}
	}

	/** A saved launch configuration of the application launcher naming a free port, its launch and proxy. */
	void configure(String mode, String app) throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			fPort = socket.getLocalPort();
		}
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
			.getLaunchConfigurationType("com.garroria.uv4.axflauncher").newInstance(null, "uv4debug" + fPort);
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", project.getName());
		wc.setAttribute("com.garroria.uv4.core.ATTR_UVPROJ_FILE", uvpdbg.getName());
		wc.setAttribute("com.garroria.uv4.core.ATTR_AXF_PROGRAM", app);
		wc.setAttribute("com.garroria.uv4.core.ATTR_UV4_PORT", fPort);
		fLaunch = new Launch(wc.doSave(), mode, null);
		DebugPlugin.getDefault().getLaunchManager().addLaunch(fLaunch);
		fLaunches.add(fLaunch);
		fProxy = new Proxy(fLaunch);
	}

	/** Starts UV4 as UV4Launcher does, with AxfLauncher's command line. */
	void start(String mode, String app) throws Exception
	{
		configure(mode, app);
		String relApp = project.getFile(app).getLocation().makeRelativeTo(new Path(uvpdbg.getParent())).toOSString();
		fProcess = DebugPlugin.exec(new String[] { UV4, "-p", uvpdbg.getPath(), "-s" + fPort, "-j2", "-a", relApp }, null);
		fIProcess = DebugPlugin.newProcess(fLaunch, fProcess, UV4);
	}

	void debug() throws Exception
	{
		start(ILaunchManager.DEBUG_MODE, "app.axf");
		fSession = new UV4Debugger(fIProcess, fProcess, fProxy, project).createUV4Session(fLaunch, new NullProgressMonitor());
		fTarget = fSession.getUV4Target();
		waitFor(fTarget::isSuspended, "the target suspended");
		// the events UV4 sent at the start are handled once a repeated "connected" is
		int connects = fProxy.fConnects;
		fSession.getUV4EventManager().handleUVSCEvent("connected");
		waitFor(() -> fProxy.fConnects > connects, "the start events handled");
		fEvents.clear();
		fSession.getEventManager().addEventListener(events -> fEvents.addAll(Arrays.asList(events)));
	}

	static void waitFor(BooleanSupplier condition, String what) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
	}

	/** The next event of that type whose source is the given object or of the given class (any if null). */
	ICDIEvent await(Class<?> type, Object source) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000;;)
		{
			ICDIEvent e = fEvents.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			assertNotNull(e, "timed out waiting for " + type.getSimpleName());
			Object src = e.getSource();
			if (type.isInstance(e) && (source == null || src == source || source instanceof Class && ((Class<?>) source).isInstance(src)))
				return e;
		}
	}

	/** Waits for the target's suspension and returns its reason. */
	ICDISessionObject stop() throws InterruptedException
	{
		return ((ICDISuspendedEvent) await(ICDISuspendedEvent.class, fTarget)).getReason();
	}

	UV4CDIThread thread() throws CDIException
	{
		return (UV4CDIThread) fTarget.getCurrentThread();
	}

	UV4Locator top() throws CDIException
	{
		return (UV4Locator) thread().getStackFrames()[0].getLocator();
	}

	void runTo(int line) throws Exception
	{
		thread().runUntil(fTarget.createLineLocation(main, line));
		assertSame(fSession, stop());
		assertEquals(line, top().getLineNumber());
	}

	static String value(Object variable) throws CDIException
	{
		return ((UV4CDIVariable) variable).getUV4Value().getValueString();
	}

	static UV4CDIVariable child(ICDIVariable parent, String name) throws CDIException
	{
		for (ICDIVariable v : parent.getVariables())
			if (v.getName().equals(name))
				return (UV4CDIVariable) v;
		return fail("no child " + name);
	}

	UV4CDIVariable global(String name) throws CDIException
	{
		return (UV4CDIVariable) fTarget.createGlobalVariable(fTarget.getGlobalVariableDescriptors(null, null, name));
	}

	byte[] memory(String address, int length) throws CDIException
	{
		return ((UV4CDIMemoryBlock) fTarget.createMemoryBlock(address, length, 1)).getBytes();
	}

	@Test
	public void sessionStartSuspendsTarget() throws Exception
	{
		debug();
		assertTrue(fTarget.isSuspended());
		assertEquals("Board", fTarget.getTargetName());
		assertEquals(project.getFile("app.axf").getLocation().toOSString(), fTarget.getApplication());
		assertEquals("Main Thread", thread().toString());
		assertEquals(1, thread().getStackFrames().length);
		assertEquals("main", top().getFunction());
	}

	@Test
	public void lineBreakpointHitIgnoredDisabledDeleted() throws Exception
	{
		debug();
		ICDIBreakpoint a = lineBreakpoint(10, 0);
		ICDIBreakpoint b = lineBreakpoint(17, 1);
		// each run passes both lines in order; b is passed once before it stops the target
		hit(a, 10);
		hit(a, 10);
		hit(b, 17);
		a.setEnabled(false);
		hit(b, 17);
		fTarget.deleteBreakpoints(new ICDIBreakpoint[] { b });
		assertEquals(List.of(a), Arrays.asList(fTarget.getBreakpoints()));
		fTarget.resume(false);
		fTarget.suspend();
		assertSame(fSession, stop());
	}

	ICDIBreakpoint lineBreakpoint(int line, int ignoreCount) throws Exception
	{
		ICDIBreakpoint bp = fTarget.setLineBreakpoint(ICDIBreakpoint.REGULAR, fTarget.createLineLocation(main, line),
			fTarget.createCondition(ignoreCount, ""), false, true);
		await(ICDICreatedEvent.class, bp);
		return bp;
	}

	void hit(ICDIBreakpoint bp, int line) throws Exception
	{
		fTarget.resume(false);
		assertSame(bp, assertInstanceOf(ICDIBreakpointHit.class, stop()).getBreakpoint());
		assertEquals(line, top().getLineNumber());
	}

	@Test
	public void stepsMovePcAndLine() throws Exception
	{
		debug();
		runTo(17);
		BigInteger pc = top().getAddress();
		thread().stepInto(1);
		step(2, "work", 18);
		thread().stepOver(1);
		step(2, "work", 19);
		((UV4CDIStackFrame) thread().getStackFrames()[0]).stepReturn();
		step(1, "main", 18);
		thread().stepIntoInstruction(1);
		step(1, "main", 19);
		assertEquals(pc.add(BigInteger.valueOf(8)), top().getAddress());
	}

	void step(int frames, String function, int line) throws Exception
	{
		assertInstanceOf(ICDIEndSteppingRange.class, stop());
		assertEquals(frames, thread().getStackFrames().length);
		assertEquals(function, top().getFunction());
		assertEquals(line, top().getLineNumber());
		assertEquals(main, top().getFile());
	}

	@Test
	public void resumeThenSuspend() throws Exception
	{
		debug();
		fTarget.resume(false);
		assertEquals(0, ((ICDIResumedEvent) await(ICDIResumedEvent.class, fTarget)).getType());
		assertFalse(fTarget.isSuspended());
		fTarget.suspend();
		assertSame(fSession, stop());
		assertTrue(fTarget.isSuspended());
	}

	@Test
	public void runToLine() throws Exception
	{
		debug();
		runTo(15);
		assertEquals("main", top().getFunction());
	}

	@Test
	public void restartGoesBackToEntry() throws Exception
	{
		debug();
		BigInteger entry = top().getAddress();
		runTo(15);
		assertEquals("1", value(global("counter")));
		fTarget.restart();
		await(ICDIRestartedEvent.class, fTarget);
		assertEquals(entry, top().getAddress());
		assertEquals("0", value(global("counter")));
	}

	@Test
	public void variablesAndTheirChildren() throws Exception
	{
		debug();
		runTo(17);
		thread().stepInto(1);
		stop();
		ICDIStackFrame[] frames = thread().getStackFrames();
		UV4CDIStackFrame work = (UV4CDIStackFrame) frames[0];
		ICDIArgumentDescriptor[] args = work.getArgumentDescriptors();
		assertEquals("arg", args[0].getName());
		assertEquals("5", value(work.createArgument(args[0])));
		ICDILocalVariableDescriptor[] locals = work.getLocalVariableDescriptors();
		assertEquals(List.of("i"), names(locals));
		assertEquals(List.of("n"), names(((UV4CDIStackFrame) frames[1]).getLocalVariableDescriptors()));
		assertEquals(List.of("x", "y"), names(global("point").getVariables()));
		assertEquals("2", value(child(global("point"), "y")));
		assertEquals(List.of("[0]", "[1]", "[2]", "[3]"), names(global("table").getVariables()));
		assertEquals("30", value(child(global("table"), "[2]")));

		child(global("point"), "y").setValue("7");
		assertEquals(7, memory("&point", 8)[4]);
		work.createLocalVariable(locals[0]).setValue("3");
		assertEquals(3, memory("&i", 4)[0]);
		assertEquals("3", value(work.getLocalVariableDescriptors()[0]));
	}

	static List<String> names(ICDIVariableDescriptor[] variables)
	{
		List<String> names = new ArrayList<>();
		for (ICDIVariableDescriptor v : variables)
			names.add(v.getName());
		return names;
	}

	@Test
	public void expressionAndWatch() throws Exception
	{
		debug();
		assertEquals("40", fTarget.evaluateExpressionToString(thread().getStackFrames()[0], "table[1] * 2"));
		ICDIExpression watch = fTarget.createExpression("counter + 100");
		assertEquals("100", value(watch));
		thread().stepOver(1);
		stop();
		assertEquals("101", value(watch));
	}

	@Test
	public void registersReadAndWritten() throws Exception
	{
		debug();
		UV4CDIRegisterGroup group = (UV4CDIRegisterGroup) fTarget.getRegisterGroups()[0];
		Map<String, UV4CDIRegister> regs = new HashMap<>();
		for (ICDIRegisterDescriptor d : group.getRegisterDescriptors())
			regs.put(d.getName(), (UV4CDIRegister) fTarget.createRegister(d));
		assertEquals(String.format("0x%08X", top().getAddress()), value(regs.get("PC")));
		assertEquals("1", value(child(regs.get("xPSR"), "Z")));
		regs.get("R5").setValue("0x1234");
		assertEquals("0x00001234", value(regs.get("R5")));
	}

	@Test
	public void memoryWrittenThenRead() throws Exception
	{
		debug();
		UV4CDIMemoryBlock block = (UV4CDIMemoryBlock) fTarget.createMemoryBlock("&table", 16, 1);
		assertEquals(20, block.getBytes()[4]);
		block.setValue(4, new byte[] { 99 });
		ICDIMemoryChangedEvent changed = (ICDIMemoryChangedEvent) await(ICDIMemoryChangedEvent.class, block);
		assertEquals(List.of(block.getStartAddress().add(BigInteger.valueOf(4))), Arrays.asList(changed.getAddresses()));
		assertEquals(99, block.getBytes()[4]);
		assertEquals("99", fTarget.evaluateExpressionToString(null, "table[1]"));
		assertThrows(CDIException.class, () -> fTarget.writeMemory(BigInteger.TEN, new byte[1], 1));
	}

	@Test
	public void disassemblyAroundPc() throws Exception
	{
		debug();
		runTo(15);
		BigInteger pc = top().getAddress();
		ICDIMixedInstruction[] mixed = fTarget.getMixedInstructions(pc.subtract(BigInteger.valueOf(8)), pc.add(BigInteger.valueOf(8)));
		int i = 0;
		while (!mixed[i].getInstructions()[0].getAdress().equals(pc))
			i++;
		assertTrue(i > 0 && i < mixed.length - 1, "lines before and after the PC");
		assertEquals(15, mixed[i].getLineNumber());
		assertEquals(main, mixed[i].getFileName());
		assertTrue(mixed[i].toString().contains(SOURCE[14]), mixed[i].toString());
		assertEquals(14, mixed[i - 1].getLineNumber());
		assertFalse(mixed[i].getInstructions()[0].getOpcode().isEmpty());
	}

	@Test
	public void watchpointHitByWrite() throws Exception
	{
		debug();
		fTarget.setWatchpoint(ICDIBreakpoint.REGULAR, ICDIWatchpoint.WRITE, "counter", null, false);
		ICDIWatchpoint wp = (ICDIWatchpoint) await(ICDICreatedEvent.class, ICDIWatchpoint.class).getSource();
		thread().stepOver(1);
		assertInstanceOf(ICDIEndSteppingRange.class, stop(), "a disabled watchpoint does not stop");
		wp.setEnabled(true);
		thread().stepOver(1);
		assertSame(wp, assertInstanceOf(ICDIBreakpointHit.class, stop()).getBreakpoint());
		assertEquals("2", value(global("counter")));
	}

	@Test
	public void terminateEndsUV4AndSession() throws Exception
	{
		debug();
		UV4CDITarget first = fTarget;
		Proxy proxy = fProxy;
		first.terminate();
		assertTrue(fProcess.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, fProcess.exitValue());
		await(ICDIDestroyedEvent.class, null);
		waitFor(first::isTerminated, "terminated");
		assertTrue(proxy.fTerminated);

		debug();
		assertTrue(fTarget.isSuspended());
	}

	@Test
	public void flashDownloadCompletesOrReportsMissingApplication() throws Exception
	{
		StringBuffer out = new StringBuffer(), failed = new StringBuffer();
		UV4FlashTarget flash = flash("app.axf", out);
		assertTrue(flash.isCompleted());
		assertTrue(out.toString().contains("Programming Done."), out.toString());

		flash = flash("gone.axf", failed);
		assertFalse(flash.isCompleted());
		assertTrue(flash.getLastError().contains("gone.axf"), flash.getLastError());
		assertTrue(failed.toString().contains("Flash downdload failed"), failed.toString());
	}

	/** Flash download as UV4Launcher.startFlashDownload runs it, until the flash target ends. */
	UV4FlashTarget flash(String app, StringBuffer out) throws Exception
	{
		start("uv4flash", app);
		UV4FlashTarget flash = new UV4FlashTarget(fProxy, fIProcess, fPort);
		fLaunch.addDebugTarget(flash);
		flash.addOutputConsoleListener(new IUVSCOutputConsoleListener()
		{
			public void outputToStdOut(String data) { out.append(data); }
			public void outputToStdErr(String data) { out.append(data); }
		});
		assertTrue(flash.connect(), flash.getLastError());
		flash.flashDownload();
		waitFor(flash::isTerminated, "the flash target's end");
		assertTrue(fProcess.waitFor(10, TimeUnit.SECONDS));
		return flash;
	}

	@Test
	public void commandAndSerialOutputReachListeners() throws Exception
	{
		debug();
		StringBuffer command = new StringBuffer(), uart1 = new StringBuffer();
		fTarget.addCommandOutputListener(command::append);
		fTarget.addSerialListener(new IUVSCSerialListener()
		{
			public void output(String data) { if (data != null) uart1.append(data); }
			public int getChannel() { return 0; }
		});
		fTarget.sendCommand("point.x + table[0]");
		waitFor(() -> command.toString().contains("\n11\n"), "command output");
		Exception e = assertThrows(CDIException.class, () -> fTarget.sendCommand("bogus"));
		assertTrue(e.getMessage().contains("bogus"), e.getMessage());
		fTarget.resume(false);
		waitFor(() -> uart1.toString().contains("counter=1\n"), "UART #1 output");
		assertFalse(uart1.toString().contains("printf"), uart1.toString());
	}

	@Test
	public void wrongPortCannotConnect() throws Exception
	{
		configure(ILaunchManager.DEBUG_MODE, "app.axf");	// nothing listens on its port
		CoreException e = assertThrows(CoreException.class,
			() -> new UV4Debugger(null, null, fProxy, project).createUV4Session(fLaunch, new NullProgressMonitor()));
		assertTrue(e.getMessage().contains("Cannot connect to ") && e.getMessage().contains(":" + fPort), e.getMessage());
		assertTrue(fProxy.fTerminated);
	}
}
