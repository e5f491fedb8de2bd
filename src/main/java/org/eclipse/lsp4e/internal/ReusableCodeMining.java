package org.eclipse.lsp4e.internal;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.codemining.ICodeMining;

/**
 * Code mining that can produce a copy of itself.
 */
public interface ReusableCodeMining extends ICodeMining {
	/**
	 * Returns a new copy of this code mining.
	 */
	ICodeMining copy() throws BadLocationException;
}
