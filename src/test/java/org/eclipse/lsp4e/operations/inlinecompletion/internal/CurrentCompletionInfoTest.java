/*
 * Tests what the inline completion feature tells other code while ghost text shows: the current
 * completion's text and session id, and which foreign code minings survive next to the ghost rows.
 * Both tests drive the editor through the static helpers of InlineCompletionExtensionsTest (open,
 * run, ghost, document), so they share its contributed listener and its listening flag. Outside
 * the ghost text, and on any thread but the editor's, the answers fall back to
 * CurrentCompletionInfo.NONE and to the unfiltered list.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import static org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionExtensionsTest.document;
import static org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionExtensionsTest.ghost;
import static org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionExtensionsTest.open;
import static org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionExtensionsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.codemining.ICodeMining;
import org.eclipse.jface.text.codemining.LineContentCodeMining;
import org.eclipse.jface.text.codemining.LineHeaderCodeMining;
import org.eclipse.lsp4e.TestUtils;
import org.eclipse.lsp4e.internal.GhostTextRegistry;
import org.eclipse.lsp4e.operations.inlinecompletion.CurrentCompletionInfo;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEvent;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventKind;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the feature answers its callers while ghost text shows. */
public class CurrentCompletionInfoTest {

	@AfterEach
	void close() {
		// This class has no @BeforeEach that sets the shared flag, so the first test switches it
		// on itself and it must be switched off here, or later tests would keep recording into the
		// shared event list.
		InlineCompletionExtensionsTest.listening = false;
		TestUtils.closeEditors();
	}

	@Test
	void theCurrentCompletionIsAnsweredOnlyWhileGhostTextShows() throws Exception {
		// Drops events left by earlier tests, so that EVENTS.get(0) below is this session's first
		// event.
		InlineCompletionExtensionsTest.Listener.EVENTS.clear();
		InlineCompletionExtensionsTest.listening = true;
		final InlineCompletionController controller = open("info.stub", "hello help\nhe|");
		// Nothing has been triggered yet, so there is no session to report.
		assertEquals(CurrentCompletionInfo.NONE, InlineCompletionController.getCurrentCompletionInfo());
		run("trigger");
		ghost(controller);
		final CurrentCompletionInfo info = InlineCompletionController.getCurrentCompletionInfo();
		assertEquals("hello help", info.text());
		// Events can reach the listener after the ghost text is shown, so the test polls for them
		// rather than reading the list at once.
		TestUtils.waitFor("the fetch event", 30_000, () -> !InlineCompletionExtensionsTest.Listener.EVENTS.isEmpty());
		final InlineCompletionEvent fetch = InlineCompletionExtensionsTest.Listener.EVENTS.get(0);
		assertEquals(InlineCompletionEventKind.FETCH_FIRST, fetch.kind());
		assertEquals(fetch.uuid(), info.uuid()); // the session's id, as its events carry it
		// Other threads cannot see the active editor: they get NONE.
		final CompletableFuture<CurrentCompletionInfo> elsewhere = CompletableFuture.supplyAsync(InlineCompletionController::getCurrentCompletionInfo);
		// Polls until the pool thread has answered, so the join below returns at once.
		TestUtils.waitFor("another thread's answer", 30_000, elsewhere::isDone);
		assertEquals(CurrentCompletionInfo.NONE, elsewhere.join());
		run("dismiss");
		// Dismissing ends the session, so the answer is NONE again.
		assertEquals(CurrentCompletionInfo.NONE, InlineCompletionController.getCurrentCompletionInfo());
	}

	/**
	 * A one-character content mining at the given offset; the empty anonymous subclass is all that
	 * is needed to create one.
	 */
	private static ICodeMining content(final int offset) {
		return new LineContentCodeMining(new Position(offset, 1), null) {
		};
	}

	/**
	 * A header mining above the given 0-based line; its constructor checks the line against the
	 * document, hence the throws clause.
	 */
	private static ICodeMining header(final int line, final IDocument document) throws Exception {
		return new LineHeaderCodeMining(line, document, null) {
		};
	}

	@Test
	void otherCodeMiningsCollidingWithGhostTextAreFiltered() throws Exception {
		final InlineCompletionController controller = open("minings.stub", "hello world\nnext line\nhel| rest\nlast\n");
		run("trigger");
		// Two rows: the first at the end of the line, after the moved " rest"; the second above "last".
		assertEquals("lo world\nnext line", ghost(controller).text());
		final IDocument doc = document();
		// The '|' removed from the content stood right before " rest", so this offset is the
		// caret: " rest" spans caret..caret+4, its line break is at caret+5, and "last" starts at
		// caret+6.
		final int caret = doc.get().indexOf(" rest");
		final ICodeMining beforeCaret = content(caret - 1);
		// caret+7 is the second letter of "last", past the rows' collision zone, so it is kept.
		final ICodeMining afterFirstRow = content(caret + 7);
		final ICodeMining headerOfGhostLine = header(2, doc);
		final List<ICodeMining> kept = List.of(beforeCaret, afterFirstRow, headerOfGhostLine);
		final List<ICodeMining> all = List.of(beforeCaret, content(caret), content(caret + 3), content(caret + 5), content(caret + 6),
				afterFirstRow, headerOfGhostLine, header(3, doc));
		assertEquals(kept, GhostTextRegistry.filter(doc, all));
		run("dismiss");
		// With no ghost text shown, filter hands back the very same list instance.
		assertSame(all, GhostTextRegistry.filter(doc, all));
	}
}
