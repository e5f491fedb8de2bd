/*
 * Exercises the listeners, enablements and word detectors contributed to the inline completion
 * extension point, and checks that only the first enablement and the first detector of a content
 * type count and that failing contributions do not stop the others. The contributed classes read
 * two static volatile fields: listening gates recording and failing, and answer drives the
 * enablement. listen() clears the recorded events and turns recording on before each test, and
 * restore() resets both fields and closes editors after. The static helpers open, run, ghost and
 * document are also used by CurrentCompletionInfoTest.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import static org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventKind.ACCEPT_FULL;
import static org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventKind.DISMISS;
import static org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventKind.FETCH_FIRST;
import static org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventKind.VIEW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.lsp4e.LSPEclipseUtils;
import org.eclipse.lsp4e.TestUtils;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEnablement;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEvent;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventKind;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the test fragment contributes to org.eclipse.lsp4e.inlineCompletion (see fragment.xml). */
public class InlineCompletionExtensionsTest {

	/** Records the events while a test listens. Contributed after a failing listener and a class of the wrong kind. */
	public static final class Listener implements InlineCompletionEventListener {
		/**
		 * A copy-on-write list, so tests can read and stream it while events are added from
		 * another thread.
		 */
		static final List<InlineCompletionEvent> EVENTS = new CopyOnWriteArrayList<>();

		@Override
		public void handle(final InlineCompletionEvent event) {
			// Outside a test's listening window events are not kept, so the list holds only the
			// running test's events.
			if (listening) {
				EVENTS.add(event);
			}
		}
	}

	public static final class FailingListener implements InlineCompletionEventListener {
		@Override
		public void handle(final InlineCompletionEvent event) {
			// Fails only while a test listens; the third test checks that the Listener still gets
			// every event despite this failure.
			if (listening) {
				throw new IllegalStateException("a contributed listener fails");
			}
		}
	}

	/** The first enablement: gives the test's answer, and fails when that is null. */
	public static final class Enablement implements InlineCompletionEnablement {
		@Override
		public boolean isEnabled() {
			// Reads the volatile field once, so the null check and the returned value see the same
			// answer.
			final Boolean result = answer;
			if (result == null) {
				throw new IllegalStateException("a contributed enablement fails");
			}
			return result;
		}
	}

	/** A second enablement, to be ignored; also contributed as an event listener, which it is not. */
	public static final class Disabled implements InlineCompletionEnablement {
		@Override
		public boolean isEnabled() {
			// Always says no; the fourth test shows the feature stays on anyway.
			return false;
		}
	}

	/** Words of *.dashed files may contain dashes. */
	public static final class DashedWords implements IWordDetector {
		@Override
		public boolean isWordStart(final char c) {
			// A dash may start or continue a word, so "well-known" is one word.
			return c == '-' || Character.isLetter(c);
		}

		@Override
		public boolean isWordPart(final char c) {
			return c == '-' || Character.isLetterOrDigit(c);
		}
	}

	/** A second detector for *.dashed, to be ignored. */
	public static final class NoWords implements IWordDetector {
		@Override
		public boolean isWordStart(final char c) {
			// Would find no words at all; the fourth test shows *.dashed gets DashedWords instead.
			return false;
		}

		@Override
		public boolean isWordPart(final char c) {
			return false;
		}
	}

	/**
	 * Volatile so that writes by the test thread are seen by any thread calling the contributions.
	 */
	static volatile boolean listening;
	/**
	 * TRUE by default; null makes Enablement throw.
	 */
	static volatile @Nullable Boolean answer = Boolean.TRUE;

	@BeforeEach
	void listen() {
		Listener.EVENTS.clear();
		listening = true;
	}

	@AfterEach
	void restore() {
		listening = false;
		answer = Boolean.TRUE;
		TestUtils.closeEditors();
	}

	/** Opens a new file in an editor, the caret where the content has its '|'; returns the editor's controller. */
	static InlineCompletionController open(final String name, final String content) throws Exception {
		// Text before the '|' keeps its offsets once the marker is removed, so this index is the
		// caret.
		final int caret = content.indexOf('|');
		final ISourceViewer viewer = TestUtils.viewer(TestUtils.openEditor(TestUtils.createFile(name, content.replace("|", ""))));
		// The controller is attached some time after the editor opens, so the test polls for it.
		TestUtils.waitFor("the editor's inline completion controller", 30_000, () -> InlineCompletionController.get(viewer) != null);
		viewer.setSelectedRange(caret, 0);
		return InlineCompletionController.get(viewer);
	}

	/** Runs an inline completion command as its key binding would. */
	static void run(final String command) throws Exception {
		// Goes through the workbench's handler service, so the command acts on the active editor.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.lsp4e.inlineCompletion." + command, null);
	}

	static GhostText ghost(final InlineCompletionController controller) {
		TestUtils.waitFor("ghost text", 30_000, () -> controller.getShownGhostText() != null);
		return controller.getShownGhostText();
	}

	static IDocument document() {
		// The editor last opened by open() is the active one.
		return TestUtils.viewer((org.eclipse.ui.texteditor.ITextEditor) TestUtils.page().getActiveEditor()).getDocument();
	}

	private static List<InlineCompletionEventKind> kinds() {
		return Listener.EVENTS.stream().map(InlineCompletionEvent::kind).toList();
	}

	@Test
	void contributedListenersGetTheSessionsEvents() throws Exception {
		final InlineCompletionController controller = open("events.stub", "hello help\nhe|");
		run("trigger");
		final String shown = ghost(controller).text();
		// VIEW comes only once the ghost text is shown, so the test waits for it before accepting.
		TestUtils.waitFor("the view event", 30_000, () -> kinds().contains(VIEW));
		run("accept");
		TestUtils.waitFor("the accept event", 30_000, () -> kinds().contains(ACCEPT_FULL));
		// Only the first three events are checked; others may follow.
		assertEquals(List.of(FETCH_FIRST, VIEW, ACCEPT_FULL), kinds().subList(0, 3));
		final InlineCompletionEvent accepted = Listener.EVENTS.get(2);
		assertEquals(shown, accepted.text());
		assertEquals(LSPEclipseUtils.toUri(document()), accepted.uri());
		// One session: all three events carry the accepted event's id and the document's URI.
		assertTrue(Listener.EVENTS.subList(0, 3).stream().allMatch(e -> e.uuid().equals(accepted.uuid()) && e.uri().equals(accepted.uri())));
	}

	@Test
	void anEnablementSayingNoTurnsTheFeatureOff() throws Exception {
		final InlineCompletionController controller = open("disabled.stub", "hello help\nhe|");
		// Turned off only after the editor is open, so the next key and trigger meet a disabled
		// feature.
		answer = Boolean.FALSE;
		final Event key = new Event();
		key.character = 'l';
		key.keyCode = 'l';
		// Only a key down is sent; the document below shows "l" was typed although the feature is
		// off.
		TestUtils.viewer((org.eclipse.ui.texteditor.ITextEditor) TestUtils.page().getActiveEditor()).getTextWidget().notifyListeners(SWT.KeyDown, key);
		run("trigger");
		// Gives any suggestion 2000 ms to show before the checks.
		TestUtils.dispatch(2_000);
		assertEquals("hello help\nhel", document().get());
		assertNull(controller.getShownGhostText());
		final URI uri = LSPEclipseUtils.toUri(document());
		// Filtered by this file's URI, so events of other documents do not count.
		assertEquals(List.of(), Listener.EVENTS.stream().filter(e -> e.uri().equals(uri)).toList());
		answer = Boolean.TRUE;
		// Turning the answer back on takes effect at the next trigger.
		run("trigger");
		assertEquals("lo help", ghost(controller).text());
	}

	@Test
	void aWordDetectorServesItsContentType() throws Exception {
		// *.dashed2 has no detector itself; it gets the one of its base type *.dashed.
		final InlineCompletionController controller = open("words.dashed2", "well-known name\nwe|");
		run("trigger");
		assertEquals("ll-known name", ghost(controller).text());
		// The dashed-word detector makes "ll-known" one word, so it is accepted whole.
		run("acceptNextWord");
		assertEquals("well-known name\nwell-known", document().get());
	}

	@Test
	void onlyTheFirstEnablementAndDetectorCountAndFailuresStayContained() throws Exception {
		final InlineCompletionExtensions extensions = InlineCompletionExtensions.getInstance();
		// The second enablement says no but is ignored; the first failing turns the feature off.
		assertTrue(extensions.isEnabled());
		answer = null;
		// The first enablement now throws, and isEnabled answers false instead of passing on the
		// exception.
		assertFalse(extensions.isEnabled());
		// The first detector of a content type serves it, never its base type.
		final ITextFileBufferManager buffers = FileBuffers.getTextFileBufferManager();
		for (final String name : List.of("rule.dashed", "rule.stub")) {
			final IFile file = TestUtils.createFile(name, "x");
			// Connecting the buffer gives the file's document, which the detector is looked up
			// for.
			buffers.connect(file.getFullPath(), LocationKind.IFILE, null);
			try {
				final IWordDetector detector = extensions.getWordDetector(buffers.getTextFileBuffer(file.getFullPath(), LocationKind.IFILE).getDocument());
				if (name.endsWith(".stub")) {
					// *.stub has no detector contributed, so the default serves it.
					assertSame(InlineCompletionExtensions.DEFAULT_WORD_DETECTOR, detector);
				} else {
					// The first detector contributed for *.dashed wins over NoWords.
					assertInstanceOf(DashedWords.class, detector, name);
				}
			} finally {
				// Disconnected in finally so the buffer is released even when an assertion fails.
				buffers.disconnect(file.getFullPath(), LocationKind.IFILE, null);
			}
		}
		// A failing listener and a contribution of the wrong kind leave the listener its events, in order.
		final URI uri = URI.create("file:/rules.stub");
		// Two events of their own URI, each with its own id, text and number, so the list below
		// can be checked by equality and order.
		final var first = new InlineCompletionEvent(UUID.randomUUID(), DISMISS, uri, "a", 1L);
		final var second = new InlineCompletionEvent(UUID.randomUUID(), DISMISS, uri, "b", 2L);
		extensions.fireEvent(first);
		// Only the second fire's result is awaited; the assertion then expects both events, first
		// before second.
		extensions.fireEvent(second).get(10, TimeUnit.SECONDS);
		// Filtered by this test's URI, so events of other sessions are left out.
		assertEquals(List.of(first, second), Listener.EVENTS.stream().filter(e -> e.uri().equals(uri)).toList());
	}
}
