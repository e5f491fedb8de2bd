/*
 * Holds the candidates returned for one inline completion request. Each candidate has a
 * TrackedRange that shifts as the document is edited, and the session keeps the index of the
 * candidate currently shown. current, cycle and position compute ghost text through
 * GhostTextComputer, skipping candidates whose range was dropped or whose result is null. The
 * candidates and ranges lists stay parallel, with the same length and indices.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.IDocument;
import org.eclipse.lsp4j.InlineCompletionTriggerKind;

public final class InlineCompletionSession {

	private final InlineCompletionTriggerKind triggerKind;
	private final boolean selectionBound;
	private final List<InlineCompletionCandidate> candidates = new ArrayList<>();
	private final List<@Nullable TrackedRange> ranges = new ArrayList<>();
	private int index;

	public InlineCompletionSession(final InlineCompletionTriggerKind triggerKind, final boolean selectionBound) {
		this.triggerKind = triggerKind;
		this.selectionBound = selectionBound;
	}

	public InlineCompletionTriggerKind getTriggerKind() {
		return triggerKind;
	}

	public boolean isSelectionBound() {
		return selectionBound;
	}

	/**
	 * CandidateNormalizer works on a copy, and only the tail past the old size is treated as new
	 * and appended to both lists, so existing indices remain valid.
	 */
	public void addCandidates(final List<InlineCompletionCandidate> toAdd) {
		final List<InlineCompletionCandidate> distinct = new ArrayList<>(candidates);
		CandidateNormalizer.addDistinct(distinct, toAdd);
		for (final InlineCompletionCandidate candidate : distinct.subList(candidates.size(), distinct.size())) {
			candidates.add(candidate);
			ranges.add(new TrackedRange(candidate.start(), candidate.end()));
		}
	}

	public int size() {
		return candidates.size();
	}

	/**
	 * An edit that starts before a range's start drops that range permanently by setting it to
	 * null; any other edit shifts it via apply. For example, with a range starting at 10, an edit
	 * at 8 drops it and an edit at 12 is applied.
	 */
	public void documentChanged(final int offset, final int deletedLength, final int insertedLength) {
		for (int i = 0; i < ranges.size(); i++) {
			final TrackedRange range = ranges.get(i);
			if (range != null) {
				ranges.set(i, offset < range.start() ? null : range.apply(offset, deletedLength, insertedLength));
			}
		}
	}

	public void keepCurrentMatching() {
		// Replaces the current candidate with a copy whose sixth component is its own text; an
		// empty session throws here.
		final InlineCompletionCandidate candidate = candidates.get(index);
		candidates.set(index, new InlineCompletionCandidate(candidate.source(), candidate.start(), candidate.end(),
				candidate.text(), candidate.snippet(), candidate.text(), candidate.command()));
	}

	/**
	 * Starts at the current index and wraps around, and the first displayable candidate becomes
	 * current; for example, with size 3 and index 2 it tries 2, 0, 1. An empty session returns
	 * null.
	 */
	public @Nullable GhostText current(final IDocument document, final int caretOffset) {
		for (int offset = 0; offset < candidates.size(); offset++) {
			final int candidateIndex = (index + offset) % candidates.size();
			final GhostText result = compute(document, caretOffset, candidateIndex);
			if (result != null) {
				index = candidateIndex;
				return result;
			}
		}
		return null;
	}

	public @Nullable String typedCompletion(final IDocument document, final int caretOffset) {
		// Looks only at the current candidate; an empty session throws at ranges.get.
		final TrackedRange range = ranges.get(index);
		return range == null ? null : GhostTextComputer.typedCompletion(document, caretOffset, range, candidates.get(index));
	}

	/**
	 * Tries offsets 1 through size, the last being the current index itself; floorMod keeps
	 * negative steps in range, so index 0 moving backward with size 3 gives 2. An empty session
	 * skips the loop and returns null.
	 */
	public @Nullable GhostText cycle(final IDocument document, final int caretOffset, final boolean forward) {
		final int size = candidates.size();
		for (int offset = 1; offset <= size; offset++) {
			final int candidateIndex = Math.floorMod(index + (forward ? offset : -offset), size);
			final GhostText result = compute(document, caretOffset, candidateIndex);
			if (result != null) {
				index = candidateIndex;
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the 1-based position of the current candidate among the displayable ones, then the
	 * displayable count. For example, if indices 0 and 2 are displayable and index is 2, the
	 * result is {2, 2}. The first value is 0 when the current candidate is not displayable.
	 */
	public int[] position(final IDocument document, final int caretOffset) {
		int result = 0;
		int shown = 0;
		for (int i = 0; i < candidates.size(); i++) {
			if (compute(document, caretOffset, i) != null) {
				shown++;
				if (i == index) {
					result = shown;
				}
			}
		}
		return new int[] { result, shown };
	}

	private @Nullable GhostText compute(final IDocument document, final int caretOffset, final int candidateIndex) {
		final TrackedRange range = ranges.get(candidateIndex);
		return range == null ? null : GhostTextComputer.compute(document, caretOffset, range, candidates.get(candidateIndex));
	}

}
