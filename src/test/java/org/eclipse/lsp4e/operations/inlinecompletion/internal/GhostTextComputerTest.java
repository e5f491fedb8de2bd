// The rules that decide what a candidate shows and when it counts as typed or extending a selection.
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.junit.jupiter.api.Test;

public class GhostTextComputerTest {

	private static InlineCompletionCandidate candidate(final int start, final int end, final String text, final String filterText) {
		return new InlineCompletionCandidate(null, start, end, text, null, filterText, null);
	}

	@Test
	void compute() {
		final IDocument document = new Document("f(al)"); //$NON-NLS-1$
		final InlineCompletionCandidate alpha = candidate(2, 4, "alpha", "alpha"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(new GhostText(alpha, 4, "pha", 2, 4), GhostTextComputer.compute(document, 4, new TrackedRange(2, 4), alpha)); //$NON-NLS-1$
		// The filter text decides, not the text: what was typed must start the filter text.
		assertNull(GhostTextComputer.compute(document, 4, new TrackedRange(2, 4), candidate(2, 4, "alpha", "beta"))); //$NON-NLS-1$ //$NON-NLS-2$
		// a caret outside the range shows nothing
		assertNull(GhostTextComputer.compute(document, 1, new TrackedRange(2, 4), alpha));
		assertNull(GhostTextComputer.compute(document, 5, new TrackedRange(2, 4), alpha));
		// Text after the caret in the range, such as a closing bracket, must end the candidate and is not drawn.
		final InlineCompletionCandidate call = candidate(2, 5, "alpha)", "alpha)"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(new GhostText(call, 4, "pha", 2, 5), GhostTextComputer.compute(document, 4, new TrackedRange(2, 5), call)); //$NON-NLS-1$
		assertNull(GhostTextComputer.compute(document, 4, new TrackedRange(2, 5), candidate(2, 5, "alpha]", "alpha]"))); //$NON-NLS-1$ //$NON-NLS-2$
		// all of it typed: nothing left to draw
		assertNull(GhostTextComputer.compute(document, 4, new TrackedRange(2, 5), candidate(2, 5, "al)", "al)"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void typedCompletion() {
		final IDocument document = new Document("f(alpha)"); //$NON-NLS-1$
		final InlineCompletionCandidate alpha = candidate(2, 7, "alpha", "alpha"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("alpha", GhostTextComputer.typedCompletion(document, 7, new TrackedRange(2, 7), alpha)); //$NON-NLS-1$
		assertNull(GhostTextComputer.typedCompletion(document, 6, new TrackedRange(2, 6), alpha));
		assertNull(GhostTextComputer.typedCompletion(document, 8, new TrackedRange(2, 7), alpha));
	}

	@Test
	void isNearMatchIgnoresCaseOnly() {
		assertTrue(GhostTextComputer.isNearMatch("PH", "phabet")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(GhostTextComputer.isNearMatch("ph", "phabet")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(GhostTextComputer.isNearMatch("x", "phabet")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(GhostTextComputer.isNearMatch("", "phabet")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void extendsSelectedCompletion() {
		final InlineCompletionCandidate alphabet = candidate(2, 4, "alphabet", "alphabet"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(GhostTextComputer.extendsSelectedCompletion(alphabet, 2, 4, "alpha")); //$NON-NLS-1$
		assertFalse(GhostTextComputer.extendsSelectedCompletion(alphabet, 1, 4, "alpha")); //$NON-NLS-1$
		assertFalse(GhostTextComputer.extendsSelectedCompletion(alphabet, 2, 4, "alpine")); //$NON-NLS-1$
	}
}
