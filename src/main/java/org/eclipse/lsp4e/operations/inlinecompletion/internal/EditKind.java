package org.eclipse.lsp4e.operations.inlinecompletion.internal;

/** How a document edit relates to the caret, which decides whether a session survives it. */
public enum EditKind {
	/** Text inserted at the caret, replacing nothing. */
	TYPE_AT_CARET,
	/** Text removed up to the caret, as Backspace does. */
	DELETE_TO_CARET,
	/** Any other edit; it ends the session and cancels the request. */
	OTHER;

	public static EditKind classify(final int caretBefore, final int offset, final int replacedLength, final String text) {
		if (replacedLength == 0 && !text.isEmpty() && offset == caretBefore) {
			return TYPE_AT_CARET;
		}
		if (replacedLength > 0 && text.isEmpty() && offset + replacedLength == caretBefore) {
			return DELETE_TO_CARET;
		}
		return OTHER;
	}

	public boolean triggersAutomatically() {
		return this != OTHER;
	}
}
