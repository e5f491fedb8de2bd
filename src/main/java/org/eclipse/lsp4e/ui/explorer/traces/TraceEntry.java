/*
 * Immutable record for one captured entry; seq orders entries within one buffer only, because each
 * buffer assigns its own numbers.
 */
package org.eclipse.lsp4e.ui.explorer.traces;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A single piece of diagnostic text captured from a language server.
 *
 * @param seq   Monotonically increasing sequence number within its buffer.
 * @param text  The full, possibly multi-line, text of the entry.
 * @param level Severity, or {@code null} when the entry has no inherent level
 *              (e.g. a protocol trace).
 */
public record TraceEntry(long seq, String text, @Nullable LogLevel level) {

	/** Convenience constructor for level-less entries. */
	public TraceEntry(final long seq, final String text) {
		// Used for entries with no severity, such as protocol traces.
		this(seq, text, null);
	}
}
