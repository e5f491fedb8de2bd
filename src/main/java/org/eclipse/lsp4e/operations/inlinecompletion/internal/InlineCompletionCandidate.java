/*
 * Holds one inline completion suggestion, with its range, text, optional snippet, filter text and
 * command, together with the language server that produced it.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4j.Command;

/**
 * A single completion suggestion associated with the language server that produced it.
 */
public record InlineCompletionCandidate(@Nullable LanguageServerWrapper source, int start, int end, String text,
		@Nullable String snippet, String filterText, @Nullable Command command) {

	/**
	 * Only the range, text and snippet are compared, so the same suggestion from two different
	 * servers, or with a different filter text or command, counts as a duplicate.
	 */
	boolean isDuplicateOf(InlineCompletionCandidate other) {
		if (start == other.start && end == other.end && text.equals(other.text)
				&& Objects.equals(snippet, other.snippet)) {
			return true;
		}
		return false;
	}
}
