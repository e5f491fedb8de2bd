// How a server's inline completion answer becomes candidates: ranges, snippets, drops and duplicates.
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.InlineCompletionItem;
import org.eclipse.lsp4j.InlineCompletionList;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.StringValue;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.junit.jupiter.api.Test;

public class CandidateNormalizerTest {

	private static final Command COMMAND = new Command("accepted", "cmd"); //$NON-NLS-1$ //$NON-NLS-2$

	private static InlineCompletionItem item(final Either<String, StringValue> insert, final Range range, final String filterText) {
		final InlineCompletionItem item = new InlineCompletionItem(insert);
		item.setRange(range);
		item.setFilterText(filterText);
		item.setCommand(COMMAND);
		return item;
	}

	private static Range range(final int startLine, final int start, final int endLine, final int end) {
		return new Range(new Position(startLine, start), new Position(endLine, end));
	}

	@Test
	void normalizeKeepsUsableDistinctItems() {
		final Document sent = new Document("x al\nend"); //$NON-NLS-1$
		final Range word = range(0, 2, 0, 4);
		final List<InlineCompletionItem> items = List.of(
				item(Either.forLeft("alpha"), word, null), //$NON-NLS-1$
				item(Either.forLeft("beta"), null, "b"), //$NON-NLS-1$ //$NON-NLS-2$
				item(Either.forRight(new StringValue("snippet", "alpha(${1:x})")), word, "alpha"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// dropped: over two lines, past the line's end, past the document, missing the caret, inserting nothing
				item(Either.forLeft("alpha"), range(0, 2, 1, 0), null), //$NON-NLS-1$
				item(Either.forLeft("alpha"), range(0, 2, 0, 9), null), //$NON-NLS-1$
				item(Either.forLeft("alpha"), range(5, 0, 5, 0), null), //$NON-NLS-1$
				item(Either.forLeft("x1"), range(0, 0, 0, 1), null), //$NON-NLS-1$
				item(Either.forLeft(""), word, null), //$NON-NLS-1$
				// a duplicate of the first, despite another filter text
				item(Either.forLeft("alpha"), word, "other")); //$NON-NLS-1$ //$NON-NLS-2$
		final List<InlineCompletionCandidate> expected = List.of(
				new InlineCompletionCandidate(null, 2, 4, "alpha", null, "alpha", COMMAND), //$NON-NLS-1$ //$NON-NLS-2$
				new InlineCompletionCandidate(null, 4, 4, "beta", null, "b", COMMAND), //$NON-NLS-1$ //$NON-NLS-2$
				new InlineCompletionCandidate(null, 2, 4, "alpha(x)", "alpha(${1:x})", "alpha", COMMAND)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(expected, CandidateNormalizer.normalize(Either.forLeft(items), sent, 4, null, s -> s.replace("${1:x}", "x"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(expected, CandidateNormalizer.normalize(Either.forRight(new InlineCompletionList(items)), sent, 4, null, s -> s.replace("${1:x}", "x"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(List.of(), CandidateNormalizer.normalize(null, sent, 4, null, s -> s));
	}

	@Test
	void addDistinctSkipsDuplicatesOfTargetAndOfEarlierAdditions() {
		final InlineCompletionCandidate a = new InlineCompletionCandidate(null, 0, 1, "a", null, "a", null); //$NON-NLS-1$ //$NON-NLS-2$
		final InlineCompletionCandidate b = new InlineCompletionCandidate(null, 0, 1, "b", null, "b", null); //$NON-NLS-1$ //$NON-NLS-2$
		final InlineCompletionCandidate snippetB = new InlineCompletionCandidate(null, 0, 1, "b", "${1:b}", "b", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final List<InlineCompletionCandidate> target = new ArrayList<>(List.of(a));
		CandidateNormalizer.addDistinct(target, List.of(new InlineCompletionCandidate(null, 0, 1, "a", null, "x", COMMAND), b, //$NON-NLS-1$ //$NON-NLS-2$
				new InlineCompletionCandidate(null, 0, 1, "b", null, "y", null), snippetB)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(List.of(a, b, snippetB), target);
	}
}
