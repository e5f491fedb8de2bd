package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/** Decides what a candidate shows for the caret. */
public final class GhostTextComputer {

	private GhostTextComputer() {
	}

	/**
	 * The ghost text of {@code candidate} at {@code caret}, or {@code null}. The caret must lie in
	 * the range, and the text from the range start to the caret must be a prefix of the filter
	 * text (the LSP rule) and of the text (so the rest can be drawn at the caret). The text from
	 * the caret to the range end, such as an auto-inserted closing bracket, must end what remains
	 * of the candidate; the ghost text is what comes before it.
	 */
	public static @Nullable GhostText compute(final IDocument document, final int caret, final TrackedRange range,
			final InlineCompletionCandidate candidate) {
		if (!caretInRange(document, caret, range)) {
			return null;
		}
		try {
			final String typed = document.get(range.start(), caret - range.start());
			final String text = candidate.text();
			if (!candidate.filterText().startsWith(typed) || !text.startsWith(typed)) {
				return null;
			}
			final String remaining = text.substring(typed.length());
			final String after = document.get(caret, range.end() - caret);
			if (!remaining.endsWith(after) || remaining.length() == after.length()) {
				return null;
			}
			return new GhostText(candidate, caret, remaining.substring(0, remaining.length() - after.length()),
					range.start(), range.end());
		} catch (final BadLocationException e) {
			return null;
		}
	}

	/** The candidate's text when the user has typed all of it into its range, else {@code null}. */
	public static @Nullable String typedCompletion(final IDocument document, final int caret, final TrackedRange range,
			final InlineCompletionCandidate candidate) {
		if (!caretInRange(document, caret, range)) {
			return null;
		}
		try {
			return document.get(range.start(), range.end() - range.start()).equals(candidate.text()) ? candidate.text() : null;
		} catch (final BadLocationException e) {
			return null;
		}
	}

	/** Whether the caret lies in the range, and the range in the document. */
	private static boolean caretInRange(final IDocument document, final int caret, final TrackedRange range) {
		return caret >= range.start() && caret <= range.end() && range.end() <= document.getLength();
	}

	/**
	 * Whether {@code typed} nearly starts the ghost text. The rule: it starts the ghost text when
	 * case is ignored, but not exactly.
	 */
	public static boolean isNearMatch(final String typed, final String ghostText) {
		return !typed.isEmpty() && !ghostText.startsWith(typed) && ghostText.regionMatches(true, 0, typed, 0, typed.length());
	}

	/**
	 * The LSP rule for a selected completion item: the candidate starts where the item does, and
	 * its text begins with the item's text.
	 */
	public static boolean extendsSelectedCompletion(final InlineCompletionCandidate candidate, final int start,
			final int end, final String text) {
		return candidate.start() == start && candidate.text().startsWith(text);
	}
}
