package org.eclipse.lsp4e.operations.inlinecompletion;

/** The kinds of {@link InlineCompletionEvent}. */
public enum InlineCompletionEventKind {
	/** The first request of a session reached a server. */
	FETCH_FIRST,
	/** A further request of the same session (more candidates) reached a server. */
	FETCH_ADDITIONAL,
	/** The ghost text was painted. */
	VIEW,
	ACCEPT_FULL,
	ACCEPT_WORD,
	ACCEPT_LINE,
	/** The user typed the suggestion, or nearly, instead of accepting it. */
	ACCEPT_EDIT,
	DISMISS,
	/** The shown suggestion vanished without being accepted, as when the editor lost the focus. */
	DISABLED
}
