package com.garroria.uv4.views;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.actions.UV4ScrollLockAction;
import com.garroria.uv4.core.IUV4SessionListener;
import com.garroria.uv4.core.IUV4Target;

import java.io.IOException;
import java.util.function.Supplier;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.internal.console.IOConsolePage;
import org.eclipse.ui.part.IPageBookViewPage;

/**
 * Console fed by the session's target: its listener is attached to the target when one appears
 * (SESSION_STARTED, TARGET_CONNECTED and TARGET_STARTED) and detached when the target terminates
 * (TARGET_TERMINATED) or the console is removed. Its page carries the scroll lock button.
 */
abstract class UV4Console extends IOConsole implements IUV4SessionListener {
	private IUV4Target fTarget = null;
	private boolean fbReadOnly;

	protected UV4Console(String name, String imagePath, boolean bInput) {
		super(name, UV4PlugIn.getImageDescriptor(imagePath));
		// A console without input gets a read-only page in createPage.
		fbReadOnly = !bInput;
	}

	/**
	 * Returns the console of that class and name if it is open, else opens the one that create
	 * makes. Runs in the UI thread.
	 */
	protected static <T extends UV4Console> T findOrOpen(Class<T> type, String name, Supplier<T> create) {
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			// Class and name must both match, so an output console and a command console may share
			// a name.
			if (type.isInstance(console) && console.getName().equals(name))
				return type.cast(console);
		}
		T console = create.get();
		// Only a newly made console is opened; an existing one is not registered twice.
		console.open();
		return console;
	}

	/**
	 * Adds the console to the console manager (an open console view shows it), listens to
	 * session events and attaches to the current target if there is one.
	 */
	protected void open() {
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { this });
		// The listener is added before the current target is read, so a target that appears in
		// between is not missed; a repeated event is harmless because setTarget ignores the same
		// target.
		UV4PlugIn.getDefault().addSessionListener(this);
		setTarget(UV4PlugIn.getUV4Target());
	}

	protected abstract void attach(IUV4Target target);

	protected abstract void detach(IUV4Target target);

	protected synchronized IUV4Target getTarget() {
		return fTarget;
	}

	/**
	 * Moves the listener to another target (or none). The target is called outside the lock,
	 * since it fires session events while holding its own.
	 */
	private void setTarget(IUV4Target target) {
		IUV4Target old;
		synchronized (this) {
			// Ignoring the same target keeps a listener from being added twice by repeated events.
			if (target == fTarget)
				return;
			old = fTarget;
			fTarget = target;
		}
		// The old target is detached before the new one is attached, so the console never listens
		// to two targets.
		if (old != null)
			detach(old);
		if (target != null)
			attach(target);
	}

	@Override
	public void handleUV4SessionEvent(int type) {
		switch (type) {
		case SESSION_STARTED:
		case TARGET_CONNECTED:
		case TARGET_STARTED:
			// All three events re-read the current target instead of using an argument.
			setTarget(UV4PlugIn.getUV4Target());
			break;
		// Other event types are ignored.
		case TARGET_TERMINATED:
			setTarget(null);
			break;
		}
	}

	/**
	 * Writes target text; streams may be written from any thread. A closed stream means the
	 * console is gone, and its listener is detached then.
	 */
	protected static void write(IOConsoleOutputStream stream, String data) {
		try {
			// Write errors are swallowed, so callers never see an exception.
			stream.write(data);
		} catch (IOException e) {
		}
	}

	@SuppressWarnings("restriction")
	@Override
	public IPageBookViewPage createPage(final IConsoleView view) {
		IOConsolePage page = new IOConsolePage(this, view) {
			@Override
			protected void configureToolBar(IToolBarManager mgr) {
				super.configureToolBar(mgr);
				// The scroll lock button goes into the console's output group, next to the
				// platform buttons.
				mgr.appendToGroup(IConsoleConstants.OUTPUT_GROUP, new UV4ScrollLockAction(view));
			}
		};
		if (fbReadOnly)
			page.setReadOnly();
		return page;
	}

	@Override
	protected void dispose() {
		// Skipped when there is no plug-in instance; the target is still detached below.
		if (UV4PlugIn.getDefault() != null)
			UV4PlugIn.getDefault().removeSessionListener(this);
		// The target is detached before super.dispose(), so it stops calling this console first.
		setTarget(null);
		super.dispose();
	}
}
