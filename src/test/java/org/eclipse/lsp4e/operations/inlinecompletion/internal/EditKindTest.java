// Which edits keep a suggestion session: typing at the caret and deleting up to it; anything else ends it.
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class EditKindTest {

	@Test
	void classify() {
		assertEquals(EditKind.TYPE_AT_CARET, EditKind.classify(5, 5, 0, "ab")); //$NON-NLS-1$
		// Backspace
		assertEquals(EditKind.DELETE_TO_CARET, EditKind.classify(5, 4, 1, "")); //$NON-NLS-1$
		// typing elsewhere, typing over a selection, Delete after the caret, a no-op
		assertEquals(EditKind.OTHER, EditKind.classify(5, 3, 0, "a")); //$NON-NLS-1$
		assertEquals(EditKind.OTHER, EditKind.classify(5, 5, 2, "a")); //$NON-NLS-1$
		assertEquals(EditKind.OTHER, EditKind.classify(5, 5, 1, "")); //$NON-NLS-1$
		assertEquals(EditKind.OTHER, EditKind.classify(5, 5, 0, "")); //$NON-NLS-1$
		assertTrue(EditKind.TYPE_AT_CARET.triggersAutomatically());
		assertTrue(EditKind.DELETE_TO_CARET.triggersAutomatically());
		assertFalse(EditKind.OTHER.triggersAutomatically());
	}
}
