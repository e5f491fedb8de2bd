// IDE tests of inline completion against the stand-in server: ghost text, trigger, accept, dismiss, cycling, and the content-assist popup.
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.TestUtils;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.GhostTextLayout.Kind;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.GhostTextLayout.MiningSpec;
import org.eclipse.lsp4e.ui.Messages;
import org.eclipse.lsp4e.ui.explorer.traces.TraceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The fields are set by open() and read by every helper, so each test opens its editor before
 * typing, running commands or waiting for ghost text.
 */
public class InlineCompletionControllerTest {

	/**
	 * Command ids are this prefix plus the short names passed to command().
	 */
	private static final String PREFIX = "org.eclipse.lsp4e.inlineCompletion."; //$NON-NLS-1$
	private static final String AUTO_ACTIVATION = "contentAssistant.autoActivationOnType"; //$NON-NLS-1$
	/**
	 * Milliseconds allowed for each wait.
	 */
	private static final long TIMEOUT = 30_000;

	/**
	 * The plugin's store, whose "inlineCompletion." keys some tests change and cleanUp puts back
	 * to their defaults.
	 */
	private final IPreferenceStore store = LanguageServerPlugin.getDefault().getPreferenceStore();
	private ITextEditor editor;
	private ISourceViewer viewer;
	private StyledText widget;
	private InlineCompletionController controller;

	/** The generic editor's popup that opens on typing would bind the suggestions to its selection. */
	@BeforeEach
	void noPopupOnTyping() {
		InstanceScope.INSTANCE.getNode("org.eclipse.ui.genericeditor").putBoolean(AUTO_ACTIVATION, false); //$NON-NLS-1$
	}

	@AfterEach
	void cleanUp() {
		// Removing the key lets later tests see the generic editor's default again.
		InstanceScope.INSTANCE.getNode("org.eclipse.ui.genericeditor").remove(AUTO_ACTIVATION); //$NON-NLS-1$
		// The popup is static and can outlive the editor that showed it.
		InlineCompletionPopup.hidePopup();
		TestUtils.closeEditors();
		for (final String key : List.of("automatic", "delay", "followUp")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			store.setToDefault("inlineCompletion." + key); //$NON-NLS-1$
		}
	}

	@Test
	void typingShowsGhostTextAfterTheDelay() throws Exception {
		// A long delay of 1500 ms, so that the 700 ms dispatched below falls clearly inside it.
		store.setValue("inlineCompletion.delay", 1500); //$NON-NLS-1$
		int caret = open("the alphabet\n|\nend\n");
		type("al");
		TestUtils.dispatch(700);
		assertNull(controller.getShownGhostText(), "shown before the delay");
		waitGhost("phabet");
		// one row, inline at the caret
		assertEquals(List.of(new MiningSpec(Kind.CONTENT, caret + 2, 1, "phabet", List.of())), controller.getShownLayout());

		// The remaining checks reuse the same editor with the default delay.
		store.setToDefault("inlineCompletion.delay"); //$NON-NLS-1$
		// The caret sits before ")" on the third line; after typing "ca", ")" is at caret+2, the
		// line ends at caret+3 and "end" starts at caret+4, which are the offsets the layout below
		// uses.
		caret = reset("call alpha\nnext beta\n|)\nend\n");
		type("ca");
		waitGhost("ll alpha\nnext beta");
		// The first row goes after the line, whose rest ")" is moved after the last row, drawn above the next line.
		assertEquals(List.of(new MiningSpec(Kind.CONTENT, caret + 3, 1, "ll alpha", List.of()),
				new MiningSpec(Kind.HEADER, caret + 4, 1, "", List.of("next beta)"), 1, 9)), controller.getShownLayout());

		// With the caret at the document's end there is no next line to draw above, so both rows
		// form one END_OF_DOCUMENT mining.
		caret = reset("call alpha\nnext beta\n|");
		type("ca");
		waitGhost("ll alpha\nnext beta");
		assertEquals(List.of(new MiningSpec(Kind.END_OF_DOCUMENT, caret + 2, 0, "ll alpha", List.of("next beta"))), controller.getShownLayout());
	}

	@Test
	void triggerAsksAtOnceAndReportsNoSuggestions() throws Exception {
		// Automatic suggestions off, so only the trigger command can show ghost text.
		store.setValue("inlineCompletion.automatic", false); //$NON-NLS-1$
		open("the alphabet\n|\nend\n");
		type("al");
		// Lets typing-triggered suggestions time to appear, had they been on.
		TestUtils.dispatch(1000);
		assertNull(controller.getShownGhostText(), "shown without automatic suggestions");
		command("trigger"); //$NON-NLS-1$
		waitGhost("phabet");

		// Content for which the test expects the server to answer with no suggestion.
		reset("qqq|\n");
		command("trigger"); //$NON-NLS-1$
		// The message is found by searching the shell's control tree for a CLabel with that text.
		TestUtils.waitFor("no suggestions in the status line", TIMEOUT, () -> shows(editor.getSite().getShell(), Messages.InlineCompletion_noSuggestions));
		assertTrue(controller.isNoSuggestionsShown());
	}

	@Test
	void tabAcceptsAsOneUndoStepRunsTheCommandAndFollowsUp() throws Exception {
		open("x alpha alphabet\n|\nend\n");
		// The text the server logs when the accepted candidate's command runs.
		final String accepted = "Candidate accepted: word | alpha"; //$NON-NLS-1$
		// Counted before accepting, so a later increase shows the command ran for this acceptance.
		final long logged = logCount(accepted);
		type("al");
		waitGhost("pha");
		// Tab is pressed only once the ghost text is painted.
		TestUtils.waitFor("the ghost text painted", TIMEOUT, controller::isGhostPainted);
		key('\t', SWT.TAB);
		// Tab replaced the typed "al" with the whole candidate "alpha".
		assertEquals("x alpha alphabet\nalpha\nend\n", document().get());
		TestUtils.waitFor("the candidate's command on the server", TIMEOUT, () -> logCount(accepted) > logged);
		// the follow-up request asks for the rest of "alpha"
		waitGhost("bet");
		// A single undo goes back to "al", so the acceptance was one undo step.
		viewer.getTextOperationTarget().doOperation(ITextOperationTarget.UNDO);
		assertEquals("x alpha alphabet\nal\nend\n", document().get());
	}

	@Test
	void acceptCommandInsertsASnippetInLinkedMode() throws Exception {
		final int caret = open("x alpha alphabet\n|\nend\n");
		type("al");
		waitGhost("pha");
		// Two steps forward reach the third candidate, the snippet whose ghost text is "pha
		// alphabet".
		command("next"); //$NON-NLS-1$
		command("next"); //$NON-NLS-1$
		waitGhost("pha alphabet");
		command("accept"); //$NON-NLS-1$
		assertEquals("x alpha alphabet\nalpha alphabet\nend\n", document().get());
		// Accepting a snippet leaves a linked mode model on the document.
		assertTrue(LinkedModeModel.hasInstalledModel(document()));
		// the placeholder ${1:alphabet} is selected
		assertEquals(new Point(caret + 6, 8), viewer.getSelectedRange());
	}

	@Test
	void acceptNextWordAndNextLine() throws Exception {
		open("call alpha\nnext beta\n|\nend\n");
		type("ca");
		waitGhost("ll alpha\nnext beta");
		// Inserts only up to the end of the next word, "ll", completing "call".
		command("acceptNextWord"); //$NON-NLS-1$
		assertEquals("call alpha\nnext beta\ncall\nend\n", document().get());
		waitGhost(" alpha\nnext beta");
		// Inserts the rest of the first row and a line break, leaving "next beta" as the ghost
		// text.
		command("acceptNextLine"); //$NON-NLS-1$
		assertEquals("call alpha\nnext beta\ncall alpha\n\nend\n", document().get());
		waitGhost("next beta");
	}

	@Test
	void escapeAndDismissCommandDropTheGhostText() throws Exception {
		open("the alphabet\n|\nend\n");
		type("al");
		waitGhost("phabet");
		// Escape is sent as a raw key event, as a user would press it.
		key(SWT.ESC, SWT.ESC);
		assertNull(controller.getShownGhostText());
		command("trigger"); //$NON-NLS-1$
		waitGhost("phabet");
		command("dismiss"); //$NON-NLS-1$
		assertNull(controller.getShownGhostText());
		// Neither Escape nor dismiss inserted anything; the typed "al" stays.
		assertEquals("the alphabet\nal\nend\n", document().get());
	}

	@Test
	void nextAndPreviousCycleWithPosition() throws Exception {
		open("x alpha alphabet\n|\nend\n");
		type("al");
		waitGhost("pha");
		// From the first of three candidates to the second, which the popup reports as "2 of 3".
		command("next"); //$NON-NLS-1$
		assertEquals("phabet", controller.getShownGhostText().text());
		assertEquals("2 of 3", InlineCompletionPopup.getShownMessage()); //$NON-NLS-1$
		// Two steps back from the second go to the first and then wrap to the third.
		command("previous"); //$NON-NLS-1$
		command("previous"); //$NON-NLS-1$
		assertEquals("pha alphabet", controller.getShownGhostText().text());
		assertEquals("3 of 3", InlineCompletionPopup.getShownMessage()); //$NON-NLS-1$
	}

	/** Ghost text follows the proposal selected in the content-assist popup. */
	@Test
	void ghostTextExtendsTheSelectedProposalAndContinuesAfterApplying() throws Exception {
		openWithPopup();
		// first row only while the popup is open
		assertEquals(List.of(new MiningSpec(Kind.CONTENT, widget.getCaretOffset(), 1, "pha one", List.of())), controller.getShownLayout());
		// Moves the popup's selection to the next proposal, whose ghost text the wait below
		// expects.
		key((char) 0, SWT.ARROW_DOWN);
		waitSelectionGhost("alphabet alphabetic\nalpha one");
		// Enter applies the selected proposal "alphabet" in place of "al".
		key('\r', SWT.CR);
		assertEquals("alphabet alphabetic\nalpha one\ntwo\nalphabet\nend\n", document().get());
		// After applying, a new suggestion follows that is no longer bound to a selection and
		// again has two rows.
		TestUtils.waitFor("the suggestion after the applied proposal", TIMEOUT, () -> ghostText() != null && ghostText().equals(" alphabetic\nalpha one")
				&& !controller.getSession().isSelectionBound() && controller.getShownLayout().size() == 2);
	}

	@Test
	void closingThePopupWithoutApplyingDropsTheSelectionBoundSuggestion() throws Exception {
		openWithPopup();
		// A click at the caret closes the popup and leaves the caret where it is.
		final Point at = widget.getLocationAtOffset(widget.getCaretOffset());
		// Left button, one pixel inside the caret's location, sent as a down and an up event.
		final Event click = new Event();
		click.button = 1;
		click.x = at.x + 1;
		click.y = at.y + 1;
		widget.notifyListeners(SWT.MouseDown, click);
		widget.notifyListeners(SWT.MouseUp, click);
		// Either the session ends or it stays without being bound to the selection; both pass.
		TestUtils.waitFor("the selection-bound suggestion dropped", TIMEOUT,
				() -> controller.getSession() == null || !controller.getSession().isSelectionBound());
		// The proposal was not applied, so the document still holds the typed "al".
		assertEquals("alphabet alphabetic\nalpha one\ntwo\nal\nend\n", document().get());
	}

	/** Opens the popup on "al", whose first proposal "alpha" is selected. */
	private void openWithPopup() throws Exception {
		open("alphabet alphabetic\nalpha one\ntwo\n|\nend\n");
		type("al");
		// Before the popup opens, the ghost text is not bound to any proposal.
		waitGhost("pha one\ntwo");
		// Opens content assist as its command would.
		viewer.getTextOperationTarget().doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
		// The whole candidate text is compared here, not only the part still to be drawn.
		waitSelectionGhost("alpha one\ntwo");
	}

	private void waitSelectionGhost(final String candidate) {
		// Both the candidate's text and the session's selection binding must hold at once.
		TestUtils.waitFor("ghost text of " + candidate + " bound to the selected proposal", TIMEOUT, () -> {
			final GhostText ghost = controller.getShownGhostText();
			return ghost != null && ghost.candidate().text().equals(candidate) && controller.getSession().isSelectionBound();
		});
	}

	/** Opens the content, "|" marking the caret, in an editor. @return the caret */
	private int open(final String marked) throws CoreException {
		// The '|' is taken out of the file's content and only marks the caret offset.
		editor = TestUtils.openEditor(TestUtils.createFile("inline.stub", marked.replace("|", ""))); //$NON-NLS-1$ //$NON-NLS-2$
		viewer = TestUtils.viewer(editor);
		widget = viewer.getTextWidget();
		// The controller is attached to the viewer some time after the editor opens, so the test
		// polls for it.
		TestUtils.waitFor("the controller", TIMEOUT, () -> InlineCompletionController.get(viewer) != null);
		controller = InlineCompletionController.get(viewer);
		// Key events go to the widget, so it takes the focus first.
		widget.setFocus();
		// Characters before the '|' keep their offsets once it is removed, so its index is the
		// caret.
		viewer.setSelectedRange(marked.indexOf('|'), 0);
		return marked.indexOf('|');
	}

	/** Replaces the content, "|" marking the caret. @return the caret */
	private int reset(final String marked) {
		// Replaces all of the document's text within the same open editor and controller.
		document().set(marked.replace("|", "")); //$NON-NLS-1$ //$NON-NLS-2$
		viewer.setSelectedRange(marked.indexOf('|'), 0);
		return marked.indexOf('|');
	}

	private IDocument document() {
		return viewer.getDocument();
	}

	/**
	 * Null while no ghost text is shown.
	 */
	private @Nullable String ghostText() {
		final GhostText ghost = controller.getShownGhostText();
		return ghost == null ? null : ghost.text();
	}

	private void waitGhost(final String text) {
		// Compares the text still to be drawn, exactly.
		TestUtils.waitFor("ghost text \"" + text + '"', TIMEOUT, () -> text.equals(ghostText()));
	}

	/** Types as a user does: key events on the widget, which pass its verify-key listeners. */
	private void type(final String text) {
		for (final char c : text.toCharArray()) {
			// Each character doubles as its own key code.
			key(c, c);
		}
	}

	private void key(final char character, final int keyCode) {
		// A key down then a key up for each key, sent straight to the widget's listeners.
		for (final int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			final Event event = new Event();
			event.character = character;
			event.keyCode = keyCode;
			widget.notifyListeners(type, event);
		}
	}

	private void command(final String name) throws Exception {
		// Runs through the editor site's handler service, with no triggering event.
		editor.getSite().getService(IHandlerService.class).executeCommand(PREFIX + name, null);
	}

	/**
	 * Counts the entries with exactly this text in the process log traced for the test's language
	 * server.
	 */
	private static long logCount(final String text) {
		return TraceManager.getInstance().getProcessLogs(TraceManager.instanceKey(TestUtils.stubWrapper())).stream()
				.filter(entry -> entry.text().equals(text)).count();
	}

	/**
	 * Depth-first search of the control tree for a CLabel showing exactly the given text; used to
	 * find the status line message.
	 */
	private static boolean shows(final Control control, final String text) {
		if (control instanceof final CLabel label && text.equals(label.getText())) {
			return true;
		}
		if (control instanceof final Composite composite) {
			for (final Control child : composite.getChildren()) {
				if (shows(child, text)) {
					return true;
				}
			}
		}
		return false;
	}
}
