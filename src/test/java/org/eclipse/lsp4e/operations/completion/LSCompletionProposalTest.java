// What a completion item inserts: its snippet's text and the edit it makes at the offset.
package org.eclipse.lsp4e.operations.completion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.InsertReplaceEdit;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class LSCompletionProposalTest {

	private final Shell shell = new Shell(Display.getCurrent());
	private final TextViewer viewer = new TextViewer(shell, SWT.NONE);

	@AfterEach
	void dispose() {
		shell.dispose();
	}

	private static Range range(final int start, final int end) {
		return new Range(new Position(0, start), new Position(0, end));
	}

	@Test
	void expandSnippet() {
		final IDocument document = new Document("  foo"); //$NON-NLS-1$
		viewer.setDocument(document);
		final LSCompletionProposal proposal = new LSCompletionProposal(document, 5, new CompletionItem(""), null); //$NON-NLS-1$
		assertEquals("f(a, )", proposal.expandSnippet(viewer, "f(${1:a}, $2)$0", 5)); //$NON-NLS-1$ //$NON-NLS-2$
		// a bare tab stop repeats the placeholder of its number; a choice shows its first option
		assertEquals("one one", proposal.expandSnippet(viewer, "${1|one,two|} ${1}", 5)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("abc", proposal.expandSnippet(viewer, "${1:a${2:b}c}", 5)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("$1 } \\", proposal.expandSnippet(viewer, "\\$1 \\} \\\\", 5)); //$NON-NLS-1$ //$NON-NLS-2$
		// what is no construct stays literal
		assertEquals("cost $ 5 a${1:b", proposal.expandSnippet(viewer, "cost $ 5 a${1:b", 5)); //$NON-NLS-1$ //$NON-NLS-2$
		// later lines take the indentation of the line the snippet goes into
		assertEquals("a\n  b", proposal.expandSnippet(viewer, "a\n$1b", 5)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void getEffectiveEdit() throws Exception {
		final IDocument document = new Document("x alp"); //$NON-NLS-1$
		viewer.setDocument(document);
		final CompletionItem edited = new CompletionItem("alpha"); //$NON-NLS-1$
		edited.setTextEdit(Either.forLeft(new TextEdit(range(2, 5), "alpha"))); //$NON-NLS-1$
		final CompletionItem insertReplace = new CompletionItem("alpha"); //$NON-NLS-1$
		insertReplace.setTextEdit(Either.forRight(new InsertReplaceEdit("alpha", range(2, 5), range(2, 7)))); //$NON-NLS-1$
		final CompletionItem inserted = new CompletionItem("label"); //$NON-NLS-1$
		inserted.setInsertText("alpha"); //$NON-NLS-1$
		final CompletionItem labelled = new CompletionItem("alpha"); //$NON-NLS-1$
		assertEquals(new TextEdit(range(2, 5), "alpha"), new LSCompletionProposal(document, 5, edited, null).getEffectiveEdit(viewer, 5)); //$NON-NLS-1$
		assertEquals(new TextEdit(range(2, 5), "alpha"), new LSCompletionProposal(document, 5, insertReplace, null).getEffectiveEdit(viewer, 5)); //$NON-NLS-1$
		// without an edit: the insert text, else the label, over the word before the offset
		assertEquals(new TextEdit(range(2, 5), "alpha"), new LSCompletionProposal(document, 5, inserted, null).getEffectiveEdit(viewer, 5)); //$NON-NLS-1$
		assertEquals(new TextEdit(range(2, 5), "alpha"), new LSCompletionProposal(document, 5, labelled, null).getEffectiveEdit(viewer, 5)); //$NON-NLS-1$
		// typed on since the item was asked for: the edit runs on over it
		document.replace(5, 0, "h"); //$NON-NLS-1$
		assertEquals(new TextEdit(range(2, 6), "alpha"), new LSCompletionProposal(document, 5, edited, null).getEffectiveEdit(viewer, 6)); //$NON-NLS-1$
	}
}
