package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4j.InlineCompletionItem;
import org.eclipse.lsp4j.InlineCompletionList;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.StringValue;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/** Turns a server's inline completion answer into candidates. */
public final class CandidateNormalizer {

	private CandidateNormalizer() {
	}

	/**
	 * The usable candidates of {@code response}, with offsets in {@code sentDocument}, the text the
	 * request was sent for. A snippet keeps its raw form and shows what {@code snippetExpander}
	 * makes of it.
	 */
	public static List<InlineCompletionCandidate> normalize(
			@Nullable final Either<List<InlineCompletionItem>, InlineCompletionList> response, final IDocument sentDocument,
			final int caret, final LanguageServerWrapper wrapper, final UnaryOperator<String> snippetExpander) {
		final List<InlineCompletionItem> items = response == null ? null
				: response.isLeft() ? response.getLeft() : response.getRight().getItems();
		final var result = new ArrayList<InlineCompletionCandidate>();
		for (final InlineCompletionItem item : items == null ? List.<InlineCompletionItem>of() : items) {
			final Either<String, StringValue> insertText = item == null ? null : item.getInsertText();
			if (insertText == null) {
				continue;
			}
			final String snippet = insertText.isRight() ? insertText.getRight().getValue() : null;
			final String text = snippet != null ? snippetExpander.apply(snippet) : insertText.getLeft();
			final Range range = item.getRange();
			final int start = range == null ? caret : offset(sentDocument, range.getStart());
			final int end = range == null ? caret : offset(sentDocument, range.getEnd());
			// Dropped: ranges off the document or over several lines, ranges missing the caret, empty inserts.
			if (text == null || text.isEmpty() || start < 0 || end < start || caret < start || caret > end
					|| range != null && range.getStart().getLine() != range.getEnd().getLine()) {
				continue;
			}
			final String filterText = item.getFilterText();
			addDistinct(result, List.of(new InlineCompletionCandidate(wrapper, start, end, text, snippet,
					filterText != null ? filterText : text, item.getCommand())));
		}
		return result;
	}

	/** Appends those of {@code toAdd} that duplicate none already in {@code target} or added before them. */
	public static void addDistinct(final List<InlineCompletionCandidate> target, final List<InlineCompletionCandidate> toAdd) {
		for (final InlineCompletionCandidate candidate : toAdd) {
			if (target.stream().noneMatch(candidate::isDuplicateOf)) {
				target.add(candidate);
			}
		}
	}

	/** The offset of {@code position}, or -1 when it lies outside the document or its line. */
	private static int offset(final IDocument document, @Nullable final Position position) {
		if (position == null || position.getLine() < 0 || position.getCharacter() < 0
				|| position.getLine() >= document.getNumberOfLines()) {
			return -1;
		}
		try {
			final IRegion line = document.getLineInformation(position.getLine());
			return position.getCharacter() <= line.getLength() ? line.getOffset() + position.getCharacter() : -1;
		} catch (final BadLocationException e) {
			return -1;
		}
	}
}
