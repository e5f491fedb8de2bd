package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Incrementally maintained offset span.
 */
public record TrackedRange(int start, int end) {

	/**
	 * Applies a text change, returning the updated span or {@code null} if the change starts before and reaches into
	 * the tracked span.
	 */
	public @Nullable TrackedRange apply(int changeOffset, int removedLength, int insertedLength) {
		final int removalEnd = changeOffset + removedLength;
		final int lengthDelta = insertedLength - removedLength;
		// Changes after the end, or removals starting at the end, leave the span as is; a pure
		// insertion at the end extends it.
		if (changeOffset > this.end || (changeOffset == this.end && removedLength > 0)) {
			return this;
		}
		// Changes wholly before the start shift the span; a pure insertion at the start widens it
		// instead.
		if (removalEnd < this.start || (removalEnd == this.start && changeOffset < this.start)) {
			return new TrackedRange(this.start + lengthDelta, this.end + lengthDelta);
		}
		if (changeOffset < this.start) {
			return null;
		}
		if (removalEnd <= this.end) {
			return new TrackedRange(this.start, this.end + lengthDelta);
		}
		// A removal running past the end clips the span to the inserted text. For example, [10,20]
		// with a change at 15 that removes 10 and inserts 3 becomes [10,18].
		return new TrackedRange(this.start, changeOffset + insertedLength);
	}
}
