/*
 * Holds entries in a deque under one monitor, assigning increasing sequence numbers and trimming
 * the oldest entries whenever either the entry count or the total character count exceeds its
 * limit. Callers get copies from snapshot, and the add and clear callbacks run while the lock is
 * still held.
 */
package org.eclipse.lsp4e.ui.explorer.traces;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Thread-safe bounded buffer for trace entries.
 * <p>
 * All state mutation and notification fan-out happens inside the lock so
 * entries are passed to listeners in the same order they were assigned.
 * Snapshot copies for renderers happen inside the lock too.
 */
final class TraceBuffer {

	private final ArrayDeque<TraceEntry> entries = new ArrayDeque<>();
	private final int maxEntries;
	private final long maxChars;

	/**
	 * Not reset by clear, so numbering continues after the buffer is emptied.
	 */
	private long nextSeq;
	/**
	 * Running sum of the text lengths of the entries currently held.
	 */
	private long chars;

	TraceBuffer(final int maxEntries, final long maxChars) {
		this.maxEntries = maxEntries;
		this.maxChars = maxChars;
	}

	/**
	 * Appends an entry, drops the oldest entries to fit capacity (always keeping
	 * the newest one), and notifies the {@code onAdded} callback while still
	 * holding the lock. Returns the newly-created entry.
	 */
	synchronized TraceEntry add(final String text, final @Nullable LogLevel level, final Consumer<TraceEntry> onAdded) {
		final var entry = new TraceEntry(this.nextSeq++, text, level);
		this.entries.addLast(entry);
		this.chars += text.length();
		// With maxEntries 2000, the 2001st add drops the first entry; a single 5,000,000-character
		// entry against a 4,000,000 limit is still kept, because the loop stops at one entry.
		while (this.entries.size() > 1 && (this.entries.size() > this.maxEntries || this.chars > this.maxChars)) {
			this.chars -= this.entries.removeFirst().text().length();
		}
		onAdded.accept(entry);
		return entry;
	}

	synchronized List<TraceEntry> snapshot() {
		return new ArrayList<>(this.entries);
	}

	synchronized void clear(final Runnable onCleared) {
		this.entries.clear();
		this.chars = 0;
		onCleared.run();
	}
}
