package org.eclipse.lsp4e.internal;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.codemining.ICodeMining;
import org.eclipse.jface.text.codemining.LineHeaderCodeMining;

/**
 * Keeps track, per document, of the regions occupied by ghost text and filters out code minings that
 * would collide with them.
 */
public final class GhostTextRegistry {

	/**
	 * A negative value in any field turns that check off; movedLength is only read when
	 * movedOffset is non-negative.
	 */
	private record Occupied(int contentOffset, int headerLine, int movedOffset, int movedLength) {
	}

	/**
	 * Weak keys drop an entry once its document is otherwise unreferenced, even without clear; the
	 * wrapper guards each single call across threads.
	 */
	private static final Map<IDocument, Occupied> OCCUPIED = Collections.synchronizedMap(new WeakHashMap<>());
	private static final ThreadLocal<IDocument> GHOST_TEXT_REFRESH = new ThreadLocal<>();

	private GhostTextRegistry() {
	}

	/**
	 * Marks {@code document} as being in a ghost text refresh on the current thread while
	 * {@code refresh} runs.
	 *
	 * @param document the document being refreshed
	 * @param refresh the refresh to run
	 */
	public static void refreshForGhostText(IDocument document, Runnable refresh) {
		GHOST_TEXT_REFRESH.set(document);
		try {
			refresh.run();
		} finally {
			// Removed in finally so a refresh that throws does not leave the thread marked.
			GHOST_TEXT_REFRESH.remove();
		}
	}

	/**
	 * Returns {@code true} if {@code document} is in a ghost text refresh on the current thread
	 * (see {@link #refreshForGhostText}).
	 */
	public static boolean isRefreshForGhostText(IDocument document) {
		return GHOST_TEXT_REFRESH.get() == document;
	}

	/**
	 * Records the occupied regions for {@code document}.
	 *
	 * @param contentOffset the ghost text content offset; negative if not used
	 * @param headerLine the line whose line header code minings are suppressed; negative if none
	 * @param movedOffset the start of the occupied range; negative if none
	 * @param movedLength the length of the occupied range
	 */
	public static void set(IDocument document, int contentOffset, int headerLine, int movedOffset, int movedLength) {
		OCCUPIED.put(document, new Occupied(contentOffset, headerLine, movedOffset, movedLength));
	}

	/**
	 * Clears the occupied regions saved for {@code document}.
	 */
	public static void clear(IDocument document) {
		OCCUPIED.remove(document);
	}

	/**
	 * Filters {@code minings} of {@code document}, dropping the ones that collide with the
	 * occupied regions recorded for it.
	 *
	 * @param document the document the minings should be filtered for
	 * @param minings minings to be filtered
	 * @return the filtered code minings, or {@code minings} itself if nothing is recorded
	 */
	public static List<? extends ICodeMining> filter(IDocument document, List<? extends ICodeMining> minings) {
		Occupied occupied = OCCUPIED.get(document);
		if (occupied == null) {
			// The list is handed back as is; otherwise the result is a new unmodifiable list.
			return minings;
		}
		return minings.stream() //
				.filter(mining -> !collides(document, occupied, mining)) //
				.toList();
	}

	private static boolean collides(IDocument document, Occupied occupied, ICodeMining mining) {
		int offset = mining.getPosition().getOffset();
		if (mining instanceof LineHeaderCodeMining) {
			try {
				// Header minings are matched by line rather than offset; an offset the document
				// cannot map counts as no collision.
				return occupied.headerLine >= 0 && document.getLineOfOffset(offset) == occupied.headerLine;
			} catch (BadLocationException e) {
				return false;
			}
		}
		// other code minings: suppress the ones whose offset is in the occupied range, both ends inclusive
		if (occupied.movedOffset >= 0 && offset >= occupied.movedOffset
				&& offset <= (occupied.movedOffset + occupied.movedLength)) {
			return true;
		}
		// Example: movedOffset 10 with movedLength 5 drops offsets 10 through 15; contentOffset 20
		// drops minings at 20 and 21.
		return occupied.contentOffset >= 0
				&& (offset == occupied.contentOffset || offset == (occupied.contentOffset + 1));
	}

}
