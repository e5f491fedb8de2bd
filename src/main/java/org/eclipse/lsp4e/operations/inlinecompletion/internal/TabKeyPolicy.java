package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.swt.SWT;

/**
 * Pure key-acceptance policy. Decides whether a verified TAB keystroke accepts the painted inline completion and
 * computes what a TAB keystroke would insert.
 */
public final class TabKeyPolicy {

	private TabKeyPolicy() {
	}

	/**
	 * Returns whether a verified TAB keystroke should consume the inline completion instead of inserting a literal tab.
	 */
	public static boolean tabAccepts(char key, int stateMask, boolean ghostPainted, String linePrefix, String ghostText,
			String tabInsertion) {
		// Any modifier, such as Shift+TAB, keeps normal TAB behavior, as does having no painted
		// ghost text.
		if (key != '\t' || (stateMask & SWT.MODIFIER_MASK) != 0 || !ghostPainted) {
			return false;
		}
		// On a blank line prefix, TAB accepts only if the ghost text does not start with what TAB
		// would insert, so plain indenting still works there.
		return !linePrefix.isBlank() || tabInsertion.isEmpty() || !ghostText.startsWith(tabInsertion);
	}

	/**
	 * Computes what a TAB keystroke should insert at the current caret: the spaces needed to reach the next tab stop
	 * when spaces-for-tabs is on and the tab width is positive, otherwise a tab character.
	 *
	 * @param linePrefix
	 *            text of the current line up to the caret
	 * @param tabWidth
	 *            expanded width of a tab stop
	 * @param spacesForTabs
	 *            whether the buffer is configured to insert spaces for each tab keystroke
	 */
	public static String tabInsertion(String linePrefix, int tabWidth, boolean spacesForTabs) {
		if (spacesForTabs && tabWidth > 0) {
			int column = GhostTextLayout.visualColumn(linePrefix, tabWidth);
			// Example with width 4: column 6 needs 2 spaces, and column 8 needs a full 4.
			return " ".repeat(tabWidth - (column % tabWidth)); //$NON-NLS-1$
		}
		return "\t"; //$NON-NLS-1$
	}
}
