// The Language Servers view against the stand-in server, driven through its widgets: tree, pages,
// overview, traces, logs and errors tabs, toolbar, context menu and definition page.
package org.eclipse.lsp4e.ui.explorer;

import static org.eclipse.lsp4e.LanguageServerWrapperTest.ID;
import static org.eclipse.lsp4e.LanguageServerWrapperTest.execute;
import static org.eclipse.lsp4e.TestUtils.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.LanguageServerState;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4e.LanguageServerWrapperTest;
import org.eclipse.lsp4e.LanguageServiceAccessor;
import org.eclipse.lsp4e.ServerTrace;
import org.eclipse.lsp4e.TestUtils;
import org.eclipse.lsp4e.ui.LSPImages;
import org.eclipse.lsp4e.ui.Messages;
import org.eclipse.lsp4e.ui.explorer.detail.FindReplaceOverlay;
import org.eclipse.lsp4e.ui.explorer.detail.ServerDefinitionDetailComposite;
import org.eclipse.lsp4e.ui.explorer.detail.ServerDetailComposite;
import org.eclipse.lsp4e.ui.explorer.traces.TraceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class LanguageServerExplorerViewTest {

	/**
	 * Upper bound in milliseconds for every poll.
	 */
	private static final long TIMEOUT = 30_000;
	/**
	 * Label of the definition's tree item; it also begins the server info shown in the overview.
	 */
	private static final String DEFINITION = "Stand-in Language Server";

	private ITextEditor editor;
	private LanguageServerWrapper wrapper;
	private LanguageServerExplorerView view;

	@BeforeEach
	void open() throws Exception {
		// An earlier test's stop may still be running, so the test waits until no started wrapper
		// is stopping before relying on the wrappers and the tree.
		waitFor("no stopping server", TIMEOUT, () -> LanguageServiceAccessor.getStartedWrappers(w -> w.getState() == LanguageServerState.STOPPING, false).isEmpty());
		// Opening a file of this type makes a server instance start for it.
		editor = TestUtils.openEditor(TestUtils.createFile("view.stub", "alpha beta\n"));
		wrapper = TestUtils.stubWrapper();
		// The view is shown only after the server is running, so the tree starts with a running
		// instance.
		waitFor("RUNNING", TIMEOUT, () -> wrapper.getState() == LanguageServerState.RUNNING);
		view = (LanguageServerExplorerView) TestUtils.page().showView(LanguageServerExplorerView.ID);
		// The tree has zero height until the view is laid out, and clicks and bounds depend on
		// layout.
		waitFor("the view laid out", 10_000, () -> tree().getSize().y > 0);
	}

	@AfterEach
	void close() {
		TestUtils.page().hideView(view);
		TestUtils.closeEditors();
		// Trace levels set by a test persist, so they are reset for the next test.
		LanguageServerWrapperTest.resetTrace();
	}

	private Tree tree() {
		return view.getTreeViewer().getTree();
	}

	/** The tree item whose label starts with the text, once there is one. */
	private TreeItem item(final String label) {
		// The tree fills asynchronously, so the lookup polls; the AtomicReference carries the
		// match out of the lambda.
		final AtomicReference<TreeItem> found = new AtomicReference<>();
		waitFor("tree item " + label, TIMEOUT, () -> {
			for (final TreeItem root : tree().getItems()) {
				// Only roots and their direct children are searched, root first, so a matching
				// root label wins over its children.
				for (final TreeItem item : concat(root, root.getItems())) {
					// A prefix match lets "p [" find the instance whatever its state and PID.
					if (item.getText().startsWith(label)) {
						found.set(item);
						return true;
					}
				}
			}
			return false;
		});
		return found.get();
	}

	private static List<TreeItem> concat(final TreeItem first, final TreeItem[] rest) {
		final List<TreeItem> all = new ArrayList<>(List.of(first));
		all.addAll(List.of(rest));
		return all;
	}

	/** Selects the item as a click does. */
	private void click(final TreeItem item) {
		// setSelection does not fire a Selection event, so one is sent with the item, as a click
		// would do.
		tree().setSelection(item);
		final Event event = new Event();
		event.item = item;
		tree().notifyListeners(SWT.Selection, event);
	}

	/** The page on top of the detail area. */
	private Control page() {
		for (final Control child : tree().getParent().getChildren()) {
			// The detail area is the tree's sibling that uses a StackLayout, and its top control
			// is the page on show.
			if (child instanceof final Composite area && area.getLayout() instanceof final StackLayout stack) {
				return stack.topControl;
			}
		}
		// Thrown if no sibling uses a StackLayout.
		throw new AssertionError("no detail area");
	}

	/** The widgets of the type under the root, the root included. */
	private static <T> List<T> find(final Control root, final Class<T> type) {
		// Depth-first pre-order, so get(0) is the first match in widget order.
		final List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof final Composite composite) {
			for (final Control child : composite.getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	private CTabItem tab(final String title) {
		// Titles can carry a count such as "Traces (3)", so tabs are matched by prefix; the first
		// tab folder on the page is assumed to be the detail tabs.
		return Arrays.stream(find(page(), CTabFolder.class).get(0).getItems()).filter(i -> i.getText().startsWith(title)).findFirst().orElseThrow();
	}

	/** Brings the tab to front as a click does; returns its control. */
	private Control showTab(final String title) {
		final CTabItem item = tab(title);
		// As with tree items, setSelection alone fires nothing, so the Selection event is sent by
		// hand.
		item.getParent().setSelection(item);
		final Event event = new Event();
		event.item = item;
		item.getParent().notifyListeners(SWT.Selection, event);
		return item.getControl();
	}

	private static void select(final Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/** The labels of the menu as it shows. */
	private static List<String> labels(final Menu menu) {
		// Firing Show lets the menu build its items; empty texts, such as separators, are dropped.
		menu.notifyListeners(SWT.Show, new Event());
		return Arrays.stream(menu.getItems()).map(MenuItem::getText).filter(t -> !t.isEmpty()).toList();
	}

	private static void choose(final Menu menu, final String label) {
		menu.notifyListeners(SWT.Show, new Event());
		// Unlike labels(), the match must be exact, and a missing item fails with the label as its
		// message.
		select(Arrays.stream(menu.getItems()).filter(i -> i.getText().equals(label)).findFirst().orElseThrow(() -> new AssertionError(label)));
		menu.notifyListeners(SWT.Hide, new Event());
	}

	/** Clicks the view's toolbar button with the tooltip. */
	private void press(final String tooltip) {
		// The view's toolbar widget is reached through its ToolBarManager.
		final ToolBar bar = ((ToolBarManager) view.getViewSite().getActionBars().getToolBarManager()).getControl();
		final ToolItem item = Arrays.stream(bar.getItems()).filter(i -> i.getToolTipText() != null && i.getToolTipText().startsWith(tooltip))
				.findFirst().orElseThrow(() -> new AssertionError(tooltip));
		// A disabled button fails the test here instead of being fired anyway.
		assertTrue(item.isEnabled(), tooltip);
		toggle(item);
	}

	/** A click on a tool item: a check item flips first. */
	private static void toggle(final ToolItem item) {
		if ((item.getStyle() & SWT.CHECK) != 0) {
			item.setSelection(!item.getSelection());
		}
		select(item);
	}

	/** The value next to the label in the overview's grid. */
	private static String row(final Composite overview, final String label) {
		final Control[] children = overview.getChildren();
		// Labels and values sit in adjacent cells of the grid, so the value is the child after its
		// label; stopping at length - 1 keeps i + 1 in range.
		for (int i = 0; i < children.length - 1; i++) {
			if (children[i] instanceof final Label l && l.getText().equals(label)) {
				final Control value = children[i + 1];
				// A value may be a CLabel, a Text or a plain Label; any other type fails the cast.
				return value instanceof final CLabel c ? c.getText() : value instanceof final Text t ? t.getText() : ((Label) value).getText();
			}
		}
		throw new AssertionError(label);
	}

	private static Color foreground(final StyledText text, final String at) {
		// The style is read at the first occurrence of the text; null means that spot has no style
		// range.
		final StyleRange style = text.getStyleRangeAtOffset(text.getText().indexOf(at));
		return style == null ? null : style.foreground;
	}

	private static Color errorColor() {
		// The error colour comes from the JFace colour registry, the same source the view's
		// tinting is checked against.
		return JFaceResources.getColorRegistry().get(JFacePreferences.ERROR_COLOR);
	}

	@Test
	void theTreeListsDefinitionsWithTheirInstancesAndTheSelectionPicksThePage() throws Exception {
		final List<String> roots = Arrays.stream(tree().getItems()).map(TreeItem::getText).toList();
		// Sorted by label, ignoring case.
		assertTrue(roots.indexOf("another Server") >= 0 && roots.indexOf("another Server") < roots.indexOf(DEFINITION), roots.toString());
		final TreeItem instance = item("p [Running] - PID: " + wrapper.getProcessHandle().pid());
		assertSame(LSPImages.getImage("IMG_SERVER_RUNNING"), instance.getImage());
		// On opening, the view has already selected the running instance, so its page is on show.
		assertSame(wrapper, tree().getSelection()[0].getData());
		assertTrue(page() instanceof ServerDetailComposite);
		assertEquals(List.of("Overview", "Traces", "Logs", "Errors"),
				Arrays.stream(find(page(), CTabFolder.class).get(0).getItems()).map(i -> i.getText().replaceAll(" \\(\\d+\\)$", "")).toList());

		click(item(DEFINITION));
		assertTrue(page() instanceof ServerDefinitionDetailComposite);
		tree().deselectAll();
		// With no selection, firing Selection makes the view show its empty-selection label.
		tree().notifyListeners(SWT.Selection, new Event());
		assertEquals(Messages.explorer_emptySelection, ((Label) page()).getText());

		// A server that starts appears: a file outside the workspace has the global instance.
		final File outside = File.createTempFile("outside", ".stub");
		try {
			Files.writeString(outside.toPath(), "omega\n");
			final var outsideEditor = IDE.openEditorOnFileStore(TestUtils.page(), EFS.getLocalFileSystem().fromLocalFile(outside));
			// The global instance is the wrapper with no initial project; it starts
			// asynchronously, so the test waits for it to run.
			waitFor("the global instance", TIMEOUT, () -> LanguageServiceAccessor.getStartedWrappers(w -> w.serverDefinition.id.equals(ID) && w.initialProject == null, true)
					.stream().anyMatch(w -> w.getState() == LanguageServerState.RUNNING));
			final LanguageServerWrapper global = LanguageServiceAccessor.getStartedWrappers(w -> w.serverDefinition.id.equals(ID) && w.initialProject == null, true).get(0);
			item("Global [Running] - PID: " + global.getProcessHandle().pid());
			TestUtils.page().closeEditor(outsideEditor, false);
		} finally {
			// The temporary file is deleted even if the checks above fail.
			outside.delete();
		}
	}

	@Test
	void theOverviewFollowsTheInstanceThatTheContextMenuStopsStartsAndRestarts() throws Exception {
		click(item("p ["));
		final Composite overview = (Composite) showTab(Messages.explorer_tabOverview);
		assertEquals(DEFINITION + " (" + ID + ")", row(overview, Messages.explorer_info_definition));
		assertEquals("p", row(overview, Messages.explorer_info_instance));
		assertEquals("Running", row(overview, Messages.explorer_info_status));
		assertSame(LSPImages.getImage("IMG_SERVER_RUNNING"), find(overview, CLabel.class).get(0).getImage());
		// The startup time has one decimal, with a dot or comma depending on locale, for example
		// "1.2 s" or "1,2 s".
		assertTrue(row(overview, Messages.explorer_info_startupTime).matches("\\d+[.,]\\d s"));
		final long first = wrapper.getProcessHandle().pid();
		assertEquals(String.valueOf(first), row(overview, Messages.explorer_info_pid));
		final String command = String.join(" ", wrapper.serverDefinition.command);
		assertEquals(command, row(overview, Messages.explorer_info_startCommand));
		// Server info arrives from the server after startup, so it is polled.
		waitFor("server info", TIMEOUT, () -> row(overview, Messages.explorer_info_serverInfo).equals("Stand-in Language Server 0.1.0"));

		// The first Text in the overview holds the start command; its context menu's copy item
		// puts that command on the clipboard.
		choose(find(overview, Text.class).get(0).getMenu(), Messages.explorer_info_copy);
		final Clipboard clipboard = new Clipboard(Display.getCurrent());
		try {
			// The clipboard is disposed in finally because it holds a system resource.
			assertEquals(command, clipboard.getContents(TextTransfer.getInstance()));
		} finally {
			clipboard.dispose();
		}

		final Menu menu = tree().getMenu();
		List<String> items = labels(menu);
		// While running, the menu offers Stop and Restart but not Start.
		assertTrue(items.containsAll(List.of("Stop", "Restart", "Clear Traces", "Clear Logs", "Clear Errors")) && !items.contains("Start"), items.toString());
		// Without documents, which would start it again on demand; the stop after the last one
		// comes to a stopped server.
		TestUtils.closeEditors();
		// The time the last document closed; the wait before Start below is measured from it.
		final long closedAt = System.currentTimeMillis();
		choose(menu, "Stop");
		waitFor("stopped overview", TIMEOUT, () -> row(overview, Messages.explorer_info_status).equals("Stopped")
				&& row(overview, Messages.explorer_info_pid).equals(Messages.explorer_info_notAvailable)
				&& row(overview, Messages.explorer_info_startCommand).equals(Messages.explorer_info_notAvailable));
		assertSame(LSPImages.getImage("IMG_SERVER_STOPPED"), find(overview, CLabel.class).get(0).getImage());
		assertSame(LSPImages.getImage("IMG_SERVER_STOPPED"), item("p [Stopped]").getImage());
		// The first server process must have ended, not merely be marked stopped.
		assertFalse(ProcessHandle.of(first).map(ProcessHandle::isAlive).orElse(false));
		items = labels(menu);
		assertTrue(items.contains("Start") && items.contains("Restart") && !items.contains("Stop"), items.toString());

		// Events are dispatched until the disconnect timeout plus one second has passed since the
		// editors closed, so its delayed stop lands on a server that is already stopped rather
		// than on the one started next; with a 5 s timeout the wait ends 6000 ms after closedAt.
		TestUtils.dispatch(closedAt + wrapper.serverDefinition.lastDocumentDisconnectedTimeout * 1000L + 1000 - System.currentTimeMillis());
		choose(menu, "Start");
		waitFor("started overview", TIMEOUT, () -> row(overview, Messages.explorer_info_status).equals("Running")
				&& !row(overview, Messages.explorer_info_pid).equals(Messages.explorer_info_notAvailable));
		final long second = wrapper.getProcessHandle().pid();
		// A new start must launch a new process.
		assertNotEquals(first, second);
		waitFor("new PID shown", TIMEOUT, () -> row(overview, Messages.explorer_info_pid).equals(String.valueOf(second)));
		choose(menu, "Restart");
		// Restart counts as done only once the wrapper runs again under a PID different from the
		// second one.
		waitFor("restarted", TIMEOUT, () -> wrapper.getState() == LanguageServerState.RUNNING && wrapper.getProcessHandle().pid() != second);
		final long third = wrapper.getProcessHandle().pid();
		waitFor("restarted overview", TIMEOUT, () -> row(overview, Messages.explorer_info_pid).equals(String.valueOf(third)));
		item("p [Running] - PID: " + third);
	}

	@Test
	void theTracesLinkTurnsTracingOnAndTheServerMessagesAppear() throws Exception {
		// Traces, logs and errors are stored per instance under this key.
		final String key = TraceManager.instanceKey(wrapper);
		click(item("p ["));
		final Composite traces = (Composite) showTab(Messages.explorer_tabTraces);
		final Link link = find(traces, Link.class).get(0);
		// While tracing is off, the tab shows the link's panel on top.
		assertSame(link.getParent(), ((StackLayout) traces.getLayout()).topControl);
		select(link);
		// Selecting the link sets verbose tracing for the definition and replaces the panel with
		// the trace text.
		assertEquals(ServerTrace.verbose, TraceManager.getInstance().getTraceLevel(ID));
		assertNotEquals(link.getParent(), ((StackLayout) traces.getLayout()).topControl);
		choose(tree().getMenu(), Messages.explorer_clearTraces);
		choose(tree().getMenu(), Messages.explorer_clearErrors);
		// Both lists are cleared, so the counts and checks below cover only entries made by this
		// test.
		waitFor("cleared", TIMEOUT, () -> tab(Messages.explorer_tabTraces).getText().equals("Traces (0)"));

		// Live entries from the running instance, folded as verbose traces start.
		TestUtils.viewer(editor).getDocument().replace(0, 0, "delta ");
		final StyledText text = find(traces, StyledText.class).get(0);
		waitFor("didChange trace", TIMEOUT, () -> text.getText().contains("Sending notification 'textDocument/didChange'"));
		// The count in the tab title must equal the number of traces the manager holds.
		waitFor("count", TIMEOUT, () -> tab(Messages.explorer_tabTraces).getText().equals("Traces (" + TraceManager.getInstance().getTraces(key).size() + ")"));
		// Folded entries hide their parameters.
		assertFalse(text.getText().contains("Params: "));
		final int folded = text.getLineCount();
		press(Messages.explorer_pushFoldTooltip);
		// Unfolding adds lines, and the parameters carry the edited text.
		assertTrue(text.getLineCount() > folded && text.getText().contains("delta "), text.getText());
		press(Messages.explorer_pushFoldTooltip);
		assertEquals(folded, text.getLineCount());

		// A response error in the error colour, copied to the errors tab with the ERROR log.
		execute(wrapper, "view.unknown");
		waitFor("error trace", TIMEOUT, () -> text.getText().contains("[Error") && errorColor().equals(foreground(text, "[Error")));
		// Only the error entry is tinted; an ordinary trace entry keeps another colour.
		assertNotEquals(errorColor(), foreground(text, "[Trace"));
		final StyledText errors = find(showTab(Messages.explorer_tabErrors), StyledText.class).get(0);
		waitFor("errors tab", TIMEOUT, () -> errors.getText().contains("Received response 'workspace/executeCommand")
				&& errors.getText().contains("Unknown command: view.unknown")
				&& tab(Messages.explorer_tabErrors).getText().equals("Errors (" + TraceManager.getInstance().getErrors(key).size() + ")"));
		// Two errors: the error response and the ERROR log entry.
		assertEquals(2, TraceManager.getInstance().getErrors(key).size());

		// The ruler menu hides and shows the line numbers.
		final Composite ruler = find(traces, Composite.class).stream().filter(c -> c.getMenu() != null
				&& Arrays.stream(c.getMenu().getItems()).anyMatch(i -> i.getText().equals(Messages.explorer_showLineNumbers))).findFirst().orElseThrow();
		final MenuItem lineNumbers = ruler.getMenu().getItems()[0];
		final int columns = ruler.getChildren().length;
		lineNumbers.setSelection(false);
		// The selection is set before the event because notifyListeners does not flip a check
		// item; unchecking removes one column from the ruler.
		select(lineNumbers);
		assertEquals(columns - 1, ruler.getChildren().length);
		lineNumbers.setSelection(true);
		select(lineNumbers);
		assertEquals(columns, ruler.getChildren().length);
	}

	@Test
	void theLogsAreTintedByLevelAndTheToolbarFindsScrollsAndClears() throws Exception {
		final String key = TraceManager.instanceKey(wrapper);
		click(item("p ["));
		final Control logs = showTab(Messages.explorer_tabLogs);
		final StyledText text = find(logs, StyledText.class).get(0);
		// Logs start empty, so the three searchable commands below are the only "xyz" entries.
		press(Messages.explorer_clearTooltip);
		waitFor("cleared", TIMEOUT, () -> tab(Messages.explorer_tabLogs).getText().equals("Logs (0)") && text.getCharCount() == 0);
		for (final String command : List.of("xyz one", "XYZ two", "xyz three")) {
			// Each unknown command is logged as an error.
			execute(wrapper, command);
		}
		TestUtils.openEditor(TestUtils.createFile("view2.stub", "second\n"));
		// Opening a second file adds an "Opened" entry to the logs.
		waitFor("logs", TIMEOUT, () -> text.getText().contains("Unknown command: xyz three") && text.getText().contains("view2.stub (2 lines)"));
		assertEquals(errorColor(), foreground(text, "Unknown command: xyz one"));
		// Error entries use the error colour and "Opened" entries dark blue.
		assertEquals(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE), foreground(text, "Opened "));

		press(Messages.explorer_findReplaceTooltip);
		final FindReplaceOverlay bar = find(logs, FindReplaceOverlay.class).get(0);
		assertTrue(bar.isVisible());
		final Text search = find(bar, Text.class).get(0);
		final Label result = find(bar, Label.class).get(0);
		final List<ToolItem> tools = find(bar, ToolBar.class).stream().flatMap(t -> Arrays.stream(t.getItems())).toList();
		final ToolItem matchCase = tools.stream().filter(t -> Messages.explorer_find_matchCase.equals(t.getToolTipText())).findFirst().orElseThrow();
		final ToolItem wholeWord = tools.stream().filter(t -> Messages.explorer_find_matchWholeWord.equals(t.getToolTipText())).findFirst().orElseThrow();
		final ToolItem regex = tools.stream().filter(t -> Messages.explorer_find_useRegex.equals(t.getToolTipText())).findFirst().orElseThrow();
		// The caret is placed at the start, so the search counts matches from the top.
		text.setSelection(0);
		search.setText("xyz");
		// Without match case, "xyz" matches three times: "xyz one", "XYZ two" and "xyz three".
		assertEquals("1 of 3", result.getText());
		final Event enter = new Event();
		enter.keyCode = SWT.CR;
		// Enter moves to the next match, the upper-case one.
		search.notifyListeners(SWT.KeyDown, enter);
		assertEquals("2 of 3", result.getText());
		assertEquals("XYZ", text.getSelectionText());
		toggle(matchCase);
		// With match case, only the two lower-case matches remain, and the current match moves to
		// the next lower-case one, the last.
		assertEquals("2 of 2", result.getText());
		assertEquals("xyz", text.getSelectionText());
		enter.stateMask = SWT.SHIFT;
		// Shift+Enter goes back to the first match.
		search.notifyListeners(SWT.KeyDown, enter);
		assertEquals("1 of 2", result.getText());
		toggle(matchCase);
		search.setText("xy");
		toggle(wholeWord);
		// "xy" never stands as a whole word, since it only occurs inside "xyz".
		assertEquals(Messages.explorer_find_noResults, result.getText());
		toggle(regex);
		// Turning regex on unchecks and disables whole word.
		assertFalse(wholeWord.getSelection() || wholeWord.getEnabled());
		search.setText("xyz (one|three)");
		// The alternation matches "xyz one" and "xyz three".
		assertTrue(result.getText().endsWith(" of 2"), result.getText());
		search.setText("xyz (");
		// An unclosed group is reported as an invalid pattern instead of throwing.
		assertEquals(Messages.explorer_find_invalidPattern, result.getText());
		toggle(regex);
		final Event escape = new Event();
		escape.keyCode = SWT.ESC;
		search.notifyListeners(SWT.KeyDown, escape);
		// Escape hides the find bar.
		assertFalse(bar.isVisible());

		// Enough entries to scroll, then Scroll to End from the top.
		final int visible = text.getClientArea().height / text.getLineHeight();
		for (int i = 0; i < visible + 5; i++) {
			execute(wrapper, "filler " + i);
		}
		// The last filler is numbered visible + 4, since the loop counts from 0.
		waitFor("fillers", TIMEOUT, () -> text.getText().contains("Unknown command: filler " + (visible + 4)));
		text.setTopIndex(0);
		press(Messages.explorer_scrollToEndTooltip);
		// Scroll to End moves the top line away from 0.
		assertTrue(text.getTopIndex() > 0, text.getTopIndex() + " of " + text.getLineCount());

		choose(tree().getMenu(), Messages.explorer_clearErrors);
		waitFor("errors cleared", TIMEOUT, () -> tab(Messages.explorer_tabErrors).getText().equals("Errors (0)"));
		// Clearing the tab also empties the manager's error list for this instance.
		assertTrue(TraceManager.getInstance().getErrors(key).isEmpty());
		choose(tree().getMenu(), Messages.explorer_clearLogs);
		waitFor("logs cleared", TIMEOUT, () -> tab(Messages.explorer_tabLogs).getText().equals("Logs (0)") && TraceManager.getInstance().getProcessLogs(key).isEmpty());
	}

	@Test
	void theDefinitionPageSetsTheTraceLevelAndLinksTheContentType() throws Exception {
		click(item(DEFINITION));
		final Composite definition = (Composite) page();
		final List<String> labels = find(definition, Label.class).stream().map(Label::getText).toList();
		// The page's labels include the definition's name and id.
		assertTrue(labels.containsAll(List.of(DEFINITION, ID, "5")), labels.toString());
		final Button singleton = find(definition, Button.class).get(0);
		// The singleton box is shown unchecked and disabled, so it cannot be changed.
		assertFalse(singleton.getSelection() || singleton.getEnabled());
		final Combo combo = find(definition, Combo.class).get(0);
		assertEquals(List.of("off", "messages", "verbose"), List.of(combo.getItems()));
		// The level starts at off, as reset by the previous test's close().
		assertEquals(0, combo.getSelectionIndex());
		combo.select(1);
		// select() alone does not notify, so the Selection event is sent to apply the choice.
		select(combo);
		assertEquals(ServerTrace.messages, TraceManager.getInstance().getTraceLevel(ID));
		// The level is also saved in the plugin's instance preferences under "traceLevel." plus
		// the id.
		assertEquals("messages", InstanceScope.INSTANCE.getNode(LanguageServerPlugin.PLUGIN_ID).get("traceLevel." + ID, null));
		// The new level is sent to the running server, which logs the change.
		waitFor("$/setTrace sent", TIMEOUT, () -> LanguageServerWrapperTest.logs(wrapper).stream().anyMatch(e -> e.text().equals("Trace set to messages")));
		TraceManager.getInstance().setTraceLevel(ID, ServerTrace.verbose);
		click(item("p ["));
		// Reselecting the definition refreshes the page, so the combo now shows the level set
		// directly above.
		click(item(DEFINITION));
		assertEquals(2, combo.getSelectionIndex());

		final Table table = find(definition, Table.class).get(0);
		final TableItem row = table.getItem(0);
		// The table row gives the content type's name in column 0 and its file extension in column
		// 1.
		assertEquals("Stand-in Server File", row.getText(0));
		assertEquals("stub", row.getText(1));
		// The dialog runs modally: a timer looks at it and closes it.
		final AtomicReference<String> shown = new AtomicReference<>();
		final Display display = Display.getCurrent();
		// A one-element array lets the lambda reschedule itself, and the int array gives it a
		// mutable counter.
		final Runnable[] closer = new Runnable[1];
		final int[] tries = { 0 };
		closer[0] = () -> {
			for (final Shell shell : display.getShells()) {
				if (shell.getData() instanceof final PreferenceDialog dialog) {
					shown.set(((IDialogPage) dialog.getSelectedPage()).getTitle());
					dialog.close();
					return;
				}
			}
			// About 300 retries at 100 ms give the dialog roughly 30 s to appear.
			if (tries[0]++ < 300) {
				display.timerExec(100, closer[0]);
			}
		};
		display.timerExec(100, closer[0]);
		final Rectangle cell = row.getBounds(0);
		final Event up = new Event();
		up.button = 1;
		// The mouse-up is placed inside the first cell, 2 px from its left edge and at half its
		// height, so it lands on the content type name as a click would.
		up.x = cell.x + 2;
		up.y = cell.y + cell.height / 2;
		table.notifyListeners(SWT.MouseUp, up);
		waitFor("the preference dialog", TIMEOUT, () -> shown.get() != null);
		assertEquals("Content Types", shown.get());
		// The closer must have left no preference dialog open.
		assertNull(Arrays.stream(display.getShells()).filter(s -> s.getData() instanceof PreferenceDialog).findFirst().orElse(null));
	}
}
