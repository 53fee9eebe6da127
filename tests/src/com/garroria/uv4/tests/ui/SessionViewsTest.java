/*
 * Starts a debug session with the fixture's session helper and exercises the workbench parts that
 * depend on it. These are the serial and command consoles, the console view's scroll-lock action,
 * the ShowUV4 visibility toggle, the commands that open UV4 debug windows, and the UV4 menus built
 * from the running target. Tests reach the session through commands run with execute or through
 * actions created from the actionSets extension. They then wait for console text to confirm that
 * UV4 answered. The help test instead watches a log file, named by HH_LOG, that grows when the
 * help file is opened.
 */
package com.garroria.uv4.tests.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garroria.uv4.Messages;
import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.UV4guiProxy;
import com.garroria.uv4.actions.ShowUV4;
import com.garroria.uv4.actions.UV4ScrollLockAction;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;
import com.garroria.uv4.uvsc.UVSCPlugIn;
import com.garroria.uv4.views.UV4CommandConsole;
import com.garroria.uv4.views.UV4OutputConsole;
import com.garroria.uv4.views.UV4SerialConsole;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.menus.IMenuService;
import org.junit.jupiter.api.Test;

/**
 * What a running debug session offers in the workbench: its consoles, the show/hide toggle of
 * UV4, the UV4 debug windows and dynamic menus, and the UV4 help.
 */
public class SessionViewsTest extends LaunchFixture {
	static final String COMMAND = Messages.UV4ConsoleLabel_Command;

	@Test
	public void consolesShowSerialOutputAndAnswerTypedCommands() throws Exception {
		UV4CDITarget target = session("consoles", 5304);
		// The command's parameter names the UART whose serial console is opened.
		execute("com.garroria.uv4.commands.ShowSerialConsole", "com.garroria.uv4.commands.ShowSerialConsole.UART_ID", "UART1");
		assertNotNull(console(UV4SerialConsole.class, Messages.UV4ConsoleLabel_UART1));
		// The serial output appears only once the target runs.
		target.resume(false);
		waitForText(UV4SerialConsole.class, Messages.UV4ConsoleLabel_UART1, "counter=");

		((UV4guiProxy) UV4PlugIn.getGUIProxy()).openCommandConsole();
		waitFor(() -> console(UV4CommandConsole.class, COMMAND) != null);
		IDocument input = console(UV4CommandConsole.class, COMMAND).getDocument();
		// Appending a line at the document's end submits it. The console echoes it after "> " and
		// prints the result beneath.
		input.replace(input.getLength(), 0, "3+4\n");
		waitForText(UV4CommandConsole.class, COMMAND, "> 3+4\n7\n");
		input.replace(input.getLength(), 0, "nosuch\n");
		waitForText(UV4CommandConsole.class, COMMAND, "Command 'nosuch' failed: Unknown command or expression 'nosuch'");

		IConsoleView view = (IConsoleView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(IConsoleConstants.ID_CONSOLE_VIEW);
		view.display(console(UV4OutputConsole.class, Messages.UV4ConsoleLabel_Output));
		// The scroll-lock action may be contributed to the view's toolbar after display, so the
		// toolbar is scanned on every poll until the action is found.
		List<UV4ScrollLockAction> lock = new ArrayList<>();
		waitFor(() -> {
			for (IContributionItem item : ((IViewPart) view).getViewSite().getActionBars().getToolBarManager().getItems()) {
				// Toolbar items contributed through a view site's action bars can be wrapped, so
				// the inner item is what holds the action.
				item = item instanceof SubContributionItem ? ((SubContributionItem) item).getInnerItem() : item;
				if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction() instanceof UV4ScrollLockAction)
					lock.add((UV4ScrollLockAction) ((ActionContributionItem) item).getAction());
			}
			return !lock.isEmpty();
		});
		// Setting the check state and then running the action mirrors a toolbar click. The view's
		// scroll lock follows the state each time.
		lock.get(0).setChecked(true);
		lock.get(0).run();
		assertTrue(view.getScrollLock());
		lock.get(0).setChecked(false);
		lock.get(0).run();
		assertFalse(view.getScrollLock());
	}

	@Test
	public void showUV4TogglesAndFollowsTheWindow() throws Exception {
		UV4CDITarget target = session("show", 5305);
		ShowUV4 toggle = (ShowUV4) extension("org.eclipse.ui.actionSets", "com.garroria.uv4.actions.ShowUV4");
		IAction button = new Action("", IAction.AS_CHECK_BOX) {
		};
		// The toggle keeps this action and updates its enabled and checked state.
		toggle.init(button);
		try {
			assertTrue(button.isEnabled());
			// Running the toggle shows the UV4 window. Both the check mark and the target's
			// visibility flag must follow.
			toggle.run(button);
			waitFor(() -> button.isChecked() && target.isVisible());
			// UV4 hides its window on its own: the "hidden" event clears the flag and the check
			target.getUVSCWrapper().Hide();
			waitFor(() -> !button.isChecked() && !target.isVisible());
			// Once no session is left, the toggle disables its button.
			endLaunches();
			assertFalse(button.isEnabled());
		} finally {
			toggle.dispose();
		}
	}

	/** Labels of the menu's entries, submenus followed by their entries. */
	static List<String> labels(MenuManager menu, List<String> labels) {
		// Items that are not submenus are cast to ActionContributionItem, so a separator or
		// another item type in these menus would fail here.
		for (IContributionItem item : menu.getItems()) {
			if (item instanceof MenuManager) {
				labels.add(((MenuManager) item).getMenuText());
				labels((MenuManager) item, labels);
			} else
				labels.add(((ActionContributionItem) item).getAction().getText());
		}
		return labels;
	}

	@Test
	public void debugWindowsAndDynamicMenusRunUV4Entries() throws Exception {
		session("menus", 5306);
		execute("com.garroria.uv4.commands.ShowUV4DebugWindow", "com.garroria.uv4.commands.ShowUV4DebugWindow.WINDOW_ID",
				"LogicAnalyzer");
		execute("com.garroria.uv4.commands.ShowUV4TraceDataView");
		waitForText(UV4CommandConsole.class, COMMAND, "Opened Logic Analyzer\nOpened Trace Data\n");

		// Each workbench window's menu bar builds its own UV4 menu from the contributions
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		List<MenuManager> menus = new ArrayList<>();
		// Two managers are populated from the same contribution location. Both must yield
		// identical entries, showing that each window's menu is built independently.
		for (int i = 0; i < 2; i++) {
			MenuManager uv4 = new MenuManager("UV4", "com.garroria.uv4.menu.main");
			window.getService(IMenuService.class).populateContributionManager(uv4, "menu:com.garroria.uv4.menu.main");
			// Showing the created menu makes the managers fill in their dynamic items.
			uv4.createContextMenu(window.getShell()).notifyListeners(SWT.Show, new Event());
			menus.add(uv4);
		}
		List<List<String>> shown = new ArrayList<>();
		for (MenuManager uv4 : menus)
			for (String id : new String[] { "Peripherals", "SystemViewer", "ToolBox" }) {
				MenuManager menu = (MenuManager) uv4.find("com.garroria.uv4.menu." + id);
				// Each submenu fills its entries only when it is shown.
				menu.getMenu().notifyListeners(SWT.Show, new Event());
				shown.add(labels(menu, new ArrayList<>()));
			}
		List<List<String>> expected = List.of(
				List.of("Core Peripherals", "Nested Vectored Interrupt Controller", "System Tick Timer", "UART"),
				List.of("GPIO", "GPIOA", "GPIOB", "SysTick"), List.of("Toolbox", "Update Windows", "Show Counter"));
		// The first three lists come from the first manager and the last three from the second.
		assertEquals(List.of(expected, expected), List.of(shown.subList(0, 3), shown.subList(3, 6)));

		// The ToolBox menu's first item is the Toolbox submenu, whose second entry is Show
		// Counter. Running it prints the counter on the command console.
		MenuManager toolbox = (MenuManager) ((MenuManager) menus.get(0).find("com.garroria.uv4.menu.ToolBox")).getItems()[0];
		((ActionContributionItem) toolbox.getItems()[1]).getAction().run();
		waitForText(UV4CommandConsole.class, COMMAND, "Toolbox: Show Counter (counter=");
	}

	static List<String> lines(Path log) {
		try {
			// A missing or unreadable log counts as empty, so a first run starts from zero lines.
			return Files.exists(log) ? Files.readAllLines(log) : List.of();
		} catch (Exception e) {
			return List.of();
		}
	}

	@Test
	public void helpOpensTheUV4HelpFile() throws Exception {
		Path log = Path.of(System.getenv().getOrDefault("HH_LOG", "/tmp/hh.exe.log"));
		int before = lines(log).size();
		((IWorkbenchWindowActionDelegate) extension("org.eclipse.ui.actionSets", "com.garroria.uv4.actions.ShowUV4Help"))
				.run(null);
		// The line at index "before" is the first one appended since the help was opened.
		waitFor(() -> lines(log).size() > before);
		assertEquals(UVSCPlugIn.getUV4HelpFile(), lines(log).get(before));
	}
}
