/*
 * Drives a live debug session of the fixture's main.c through the CDI target, as CDT would.
 * debug() launches on port 5307 and, once the target is suspended, adds a listener that copies
 * every session event into fEvents; await() drains that queue in order, so each wait starts just
 * after the last event it matched. stop() pairs a resume with the next suspend and returns the
 * suspension reason, which tests compare with a breakpoint hit, an end of stepping range or the
 * session itself. Line numbers count SOURCE from 1.
 */
package com.garroria.uv4.tests.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.cdt.debug.core.CDIDebugModel;
import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDIBreakpointHit;
import org.eclipse.cdt.debug.core.cdi.ICDIEndSteppingRange;
import org.eclipse.cdt.debug.core.cdi.ICDISessionObject;
import org.eclipse.cdt.debug.core.cdi.event.ICDICreatedEvent;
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
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.core.cdi.UV4BreakpointManager;
import com.garroria.uv4.core.cdi.UV4Locator;
import com.garroria.uv4.core.cdi.UV4Session;
import com.garroria.uv4.core.cdi.disassembly.UV4CDIInstruction;
import com.garroria.uv4.core.cdi.model.UV4CDIMemoryBlock;
import com.garroria.uv4.core.cdi.model.UV4CDIRegister;
import com.garroria.uv4.core.cdi.model.UV4CDIRegisterGroup;
import com.garroria.uv4.core.cdi.model.UV4CDIStackFrame;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;
import com.garroria.uv4.core.cdi.model.UV4CDIThread;
import com.garroria.uv4.core.cdi.model.UV4CDIVariable;
import com.garroria.uv4.core.cdi.model.types.UV4ArrayType;

/**
 * A debug session of an application launched in debug mode, driven through the launch's CDI target
 * as CDT drives it: breakpoints, steps, run to line, restart, variables, expressions, registers,
 * memory, disassembly and watchpoints; and the launch failing when UV4 does not serve the debug port.
 */
public class DebugSessionTest extends LaunchFixture
{
	/**
	 * Filled by the session's event listener and emptied by await, so it must tolerate adds and
	 * polls from different threads.
	 */
	final Queue<ICDIEvent> fEvents = new ConcurrentLinkedQueue<>();
	String fMain;
	UV4Session fSession;
	UV4CDITarget fTarget;

	/** Launches the application in debug mode and records the session's events from then on. */
	void debug() throws Exception
	{
		fMain = source.getLocation().toOSString();
		fTarget = session("session", 5307);
		fSession = fTarget.getUV4Session();
		waitFor(fTarget::isSuspended);
		fSession.getEventManager().addEventListener(events -> fEvents.addAll(Arrays.asList(events)));
	}

	/** The next event of that type whose source is the given object or of the given class. */
	ICDIEvent await(Class<?> type, Object source) throws InterruptedException
	{
		ICDIEvent[] found = new ICDIEvent[1];
		waitFor(() ->
		{
			// Every polled event is removed, so events that come before the match are gone for
			// later waits, while those after it stay queued. A Class as source matches any source
			// of that class, used where the created object is not yet in hand.
			for (ICDIEvent e; found[0] == null && (e = fEvents.poll()) != null;)
				if (type.isInstance(e) && (e.getSource() == source || source instanceof Class && ((Class<?>) source).isInstance(e.getSource())))
					found[0] = e;
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Waits for the target to resume and suspend again and returns the reason; the resume skips a
	 * suspension at the session's start that may still be recorded.
	 */
	ICDISessionObject stop() throws InterruptedException
	{
		await(ICDIResumedEvent.class, fTarget);
		return ((ICDISuspendedEvent) await(ICDISuspendedEvent.class, fTarget)).getReason();
	}

	UV4CDIThread thread() throws CDIException
	{
		return (UV4CDIThread) fTarget.getCurrentThread();
	}

	UV4Locator top() throws CDIException
	{
		// The innermost frame sits at index 0.
		return (UV4Locator) thread().getStackFrames()[0].getLocator();
	}

	void runTo(int line) throws Exception
	{
		thread().runUntil(fTarget.createLineLocation(fMain, line));
		// Running to a line suspends with the session as reason, not a breakpoint hit.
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
		// fail always throws; its generic return only satisfies the compiler.
		return fail("no child " + name);
	}

	UV4CDIVariable global(String name) throws CDIException
	{
		return (UV4CDIVariable) fTarget.createGlobalVariable(fTarget.getGlobalVariableDescriptors(null, null, name));
	}

	byte[] memory(String address, int length) throws CDIException
	{
		// Unit size 1, so getBytes yields length bytes from the address the expression evaluates
		// to.
		return ((UV4CDIMemoryBlock) fTarget.createMemoryBlock(address, length, 1)).getBytes();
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
		// Only a remains, still disabled, so the following run stops only when suspended, and the
		// reason is then the session.
		assertEquals(List.of(a), Arrays.asList(fTarget.getBreakpoints()));
		fTarget.resume(false);
		fTarget.suspend();
		assertSame(fSession, stop());
	}

	ICDIBreakpoint lineBreakpoint(int line, int ignoreCount) throws Exception
	{
		ICDIBreakpoint bp = fTarget.setLineBreakpoint(ICDIBreakpoint.REGULAR, fTarget.createLineLocation(fMain, line),
			fTarget.createCondition(ignoreCount, ""), false, true);
		// Waiting for the created event makes sure the session knows the breakpoint before the
		// next resume.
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
		// stepReturn leaves work, so one frame remains and main is on top.
		step(1, "main", 18);
		thread().stepIntoInstruction(1);
		step(1, "main", 19);
		assertEquals(pc.add(BigInteger.valueOf(8)), top().getAddress());
	}

	void step(int frames, String function, int line) throws Exception
	{
		// Each step must end with an end-of-stepping-range reason, not a breakpoint or the
		// session.
		assertInstanceOf(ICDIEndSteppingRange.class, stop());
		assertEquals(frames, thread().getStackFrames().length);
		assertEquals(function, top().getFunction());
		assertEquals(line, top().getLineNumber());
		assertEquals(fMain, top().getFile());
	}

	@Test
	public void runToLineThenRestartGoesBackToEntry() throws Exception
	{
		debug();
		BigInteger entry = top().getAddress();
		runTo(15);
		assertEquals("main", top().getFunction());
		assertEquals("1", value(global("counter")));
		fTarget.restart();
		await(ICDIRestartedEvent.class, fTarget);
		// Restart puts the PC back at the entry recorded at the first suspension and counter back
		// at 0.
		assertEquals(entry, top().getAddress());
		assertEquals("0", value(global("counter")));
	}

	@Test
	public void variablesAndTheirChildren() throws Exception
	{
		debug();
		runTo(17);
		thread().stepInto(1);
		// Consumes the resume and suspend of the step into work.
		stop();
		ICDIStackFrame[] frames = thread().getStackFrames();
		UV4CDIStackFrame work = (UV4CDIStackFrame) frames[0];
		ICDIArgumentDescriptor[] args = work.getArgumentDescriptors();
		assertEquals("arg", args[0].getName());
		// main calls work(5), so the argument reads 5.
		assertEquals("5", value(work.createArgument(args[0])));
		ICDILocalVariableDescriptor[] locals = work.getLocalVariableDescriptors();
		assertEquals(List.of("i"), names(locals));
		// frames[1] is main, whose only local is n.
		assertEquals(List.of("n"), names(((UV4CDIStackFrame) frames[1]).getLocalVariableDescriptors()));
		assertEquals(List.of("x", "y"), names(global("point").getVariables()));
		assertEquals("2", value(child(global("point"), "y")));
		assertEquals(List.of("[0]", "[1]", "[2]", "[3]"), names(global("table").getVariables()));
		assertEquals("30", value(child(global("table"), "[2]")));

		child(global("point"), "y").setValue("7");
		// y is the second four-byte member, so its low byte lies at offset 4 of point, least
		// significant byte first.
		assertEquals(7, memory("&point", 8)[4]);
		work.createLocalVariable(locals[0]).setValue("3");
		assertEquals(3, memory("&i", 4)[0]);
		// A fresh descriptor list still shows the written value, so the write reached the target.
		assertEquals("3", value(work.getLocalVariableDescriptors()[0]));

		// a two-dimensional array is an array of its rows; a bound may carry an unsigned suffix
		UV4ArrayType matrix = (UV4ArrayType) fSession.getUV4VariableManager().getType(fTarget, "int [2u][3]", 0x40);
		assertEquals(2, matrix.getDimension());
		assertEquals("int [3]", matrix.getComponentType().getTypeName());

		// once running, the thread has no frames, whatever an earlier stop cached
		fTarget.resume(false);
		await(ICDIResumedEvent.class, fTarget);
		thread().updateStackFrames();
		// Refreshing after the resume must drop frames cached at the earlier stop.
		assertEquals(0, thread().getStackFrames(0, 0).length);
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
		// table[1] is 20, so the product is 40.
		assertEquals("40", fTarget.evaluateExpressionToString(thread().getStackFrames()[0], "table[1] * 2"));
		ICDIExpression watch = fTarget.createExpression("counter + 100");
		assertEquals("100", value(watch));
		thread().stepOver(1);
		stop();
		// The same expression gives 100 before the step and 101 after, so its value is read again
		// at each stop.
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
		// The PC register prints as 0x and eight upper-case hex digits, equal to the top frame's
		// address.
		assertEquals(String.format("0x%08X", top().getAddress()), value(regs.get("PC")));
		// xPSR has one child per flag; Z reads 1 at this stop.
		assertEquals("1", value(child(regs.get("xPSR"), "Z")));
		regs.get("R5").setValue("0x1234");
		// The written value reads back padded to eight hex digits.
		assertEquals("0x00001234", value(regs.get("R5")));
	}

	@Test
	public void memoryWrittenThenRead() throws Exception
	{
		debug();
		UV4CDIMemoryBlock block = (UV4CDIMemoryBlock) fTarget.createMemoryBlock("&table", 16, 1);
		// table holds the ints 10, 20, 30, 40, so byte 4 is the low byte of table[1], 20.
		assertEquals(20, block.getBytes()[4]);
		block.setValue(4, new byte[] { 99 });
		ICDIMemoryChangedEvent changed = (ICDIMemoryChangedEvent) await(ICDIMemoryChangedEvent.class, block);
		// Writing one byte at offset 4 reports exactly that one address, with the block as the
		// event's source.
		assertEquals(List.of(block.getStartAddress().add(BigInteger.valueOf(4))), Arrays.asList(changed.getAddresses()));
		assertEquals(99, block.getBytes()[4]);
		// Only the low byte of table[1] changed, so it now evaluates to 99; a null frame is
		// accepted here.
		assertEquals("99", fTarget.evaluateExpressionToString(null, "table[1]"));
		// A write at address 10 must throw CDIException.
		assertThrows(CDIException.class, () -> fTarget.writeMemory(BigInteger.TEN, new byte[1], 1));
	}

	@Test
	public void disassemblyAroundPc() throws Exception
	{
		debug();
		runTo(15);
		BigInteger pc = top().getAddress();
		// Eight bytes either side of the PC, so the window should hold lines before and after it.
		ICDIMixedInstruction[] mixed = fTarget.getMixedInstructions(pc.subtract(BigInteger.valueOf(8)), pc.add(BigInteger.valueOf(8)));
		int i = 0;
		while (!mixed[i].getInstructions()[0].getAdress().equals(pc))
			i++;
		assertTrue(i > 0 && i < mixed.length - 1, "lines before and after the PC");
		assertEquals(15, mixed[i].getLineNumber());
		assertEquals(fMain, mixed[i].getFileName());
		assertTrue(mixed[i].toString().contains(SOURCE[14]), mixed[i].toString());
		assertEquals(14, mixed[i - 1].getLineNumber());
		assertFalse(mixed[i].getInstructions()[0].getOpcode().isEmpty());
		// an opcode whose text also stands in the address
		assertEquals("0x080001C4", new UV4CDIInstruction(fTarget, "0x080001B0 B 0x080001C4").getArgs());
	}

	@Test
	public void watchpointHitByWrite() throws Exception
	{
		debug();
		// The last argument leaves the watchpoint disabled, which the first step confirms.
		ICDIWatchpoint wp = fTarget.setWatchpoint(ICDIBreakpoint.REGULAR, ICDIWatchpoint.WRITE, "counter", null, false);
		assertSame(wp, await(ICDICreatedEvent.class, ICDIWatchpoint.class).getSource());
		thread().stepOver(1);
		assertInstanceOf(ICDIEndSteppingRange.class, stop(), "a disabled watchpoint does not stop");
		wp.setEnabled(true);
		thread().stepOver(1);
		assertSame(wp, assertInstanceOf(ICDIBreakpointHit.class, stop()).getBreakpoint());
		// After the second step counter reads 2, the write that triggered the hit.
		assertEquals("2", value(global("counter")));

		// a watchpoint that UV4 reports as created is kept under UV4's id, also once its platform watchpoint is set
		UV4BreakpointManager manager = fSession.getUV4BreakpointManager();
		// The text is fed as if UV4 had sent it; 7 is the id looked up below, and %x writes
		// point's address in lower-case hex without prefix.
		manager.breakpointChangedInUV(String.format("breakpoint created read 7 %x 0 1", fTarget.evaluateExpressionToAddress("&point")));
		IBreakpointManager platform = DebugPlugin.getDefault().getBreakpointManager();
		try
		{
			assertSame(manager.getBreakpoint(7), await(ICDICreatedEvent.class, ICDIWatchpoint.class).getSource());
		}
		finally
		{
			// Removes every CDT platform breakpoint, so the watchpoint created here does not carry
			// over to later tests.
			platform.removeBreakpoints(platform.getBreakpoints(CDIDebugModel.getPluginIdentifier()), true);
		}
	}

	@Test
	public void uv4WithoutTheDebugPortCannotBeConnected() throws Exception
	{
		// A port of its own, distinct from the 5307 the other tests use.
		ILaunchConfiguration config = axf("noport", "app.axf", 5308);
		IPreferenceStore store = UV4PlugIn.getDefault().getPreferenceStore();
		store.setValue("com.garroria.uv4.UV4ExePath", "/bin/true");	// exits at once
		try
		{
			// launch rethrows the CoreException that the launch job caught.
			CoreException e = assertThrows(CoreException.class, () -> launch(config, "debug"));
			assertTrue(e.getMessage().contains("Cannot connect to \u00b5Vision executable"), e.getMessage());
		}
		finally
		{
			store.setValue("com.garroria.uv4.UV4ExePath", UV4);
		}
	}
}
