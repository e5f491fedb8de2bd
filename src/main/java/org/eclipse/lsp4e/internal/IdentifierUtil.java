package org.eclipse.lsp4e.internal;

public final class IdentifierUtil {

	private IdentifierUtil() {
	}

	/** Whether the character may stand in an identifier: the default word of accept-next-word. */
	public static boolean isIdentifierPart(final char character) {
		return Character.isJavaIdentifierPart(character);
	}
}
