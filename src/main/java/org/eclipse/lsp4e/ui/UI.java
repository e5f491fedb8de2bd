package org.eclipse.lsp4e.ui;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

public final class UI {

	private UI() {
	}

	/** The text viewer of the active editor of the workbench, or null when there is none. */
	public static @Nullable ITextViewer getActiveTextViewer() {
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		final IWorkbenchPage page = window == null ? null : window.getActivePage();
		final IEditorPart editor = page == null ? null : page.getActiveEditor();
		// Text editors hand out their viewer as an adapter; other editors have none.
		return editor instanceof ITextEditor ? editor.getAdapter(ITextViewer.class) : null;
	}
}
