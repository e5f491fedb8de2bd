/*
 * Code mining provider that lazily creates and installs one InlineCompletionController for its
 * viewer, then lets that controller produce the minings. Requests arriving off the UI thread are
 * rerouted with asyncExec to the widget's display, where the controller is created and used.
 * dispose uninstalls the controller and sets a flag that pending rerouted requests check.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.codemining.AbstractCodeMiningProvider;
import org.eclipse.jface.text.codemining.ICodeMining;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.ISourceViewerExtension5;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.ITextEditor;

public class InlineCompletionProvider extends AbstractCodeMiningProvider {

	private @Nullable InlineCompletionController controller;
	private volatile boolean disposed;

	@Override
	public @Nullable CompletableFuture<List<? extends ICodeMining>> provideCodeMinings(final ITextViewer viewer, final IProgressMonitor monitor) {
		// Only source viewers that also implement ISourceViewerExtension5 get minings; any other
		// viewer gets an empty list.
		if (viewer instanceof final ISourceViewer sourceViewer && viewer instanceof ISourceViewerExtension5) {
			// A null current display means the caller is not on a UI thread.
			if (Display.getCurrent() == null) {
				final CompletableFuture<List<? extends ICodeMining>> processing = new CompletableFuture<>();
				viewer.getTextWidget().getDisplay().asyncExec(() -> {
					try {
						// If the provider or widget was disposed before the queued runnable ran,
						// it completes with an empty list; any RuntimeException reaches callers
						// through completeExceptionally.
						processing.complete(disposed || viewer.getTextWidget().isDisposed() ? List.of()
								: getController(sourceViewer).createMinings(this));
					} catch (final RuntimeException e) {
						processing.completeExceptionally(e);
					}
				});
				return processing;
			}

			return CompletableFuture.completedFuture(getController(sourceViewer).createMinings(this));
		}
		return CompletableFuture.completedFuture(List.of());
	}

	/**
	 * Not synchronized; both callers run it on the display thread. The controller is installed
	 * before it is cached.
	 */
	private InlineCompletionController getController(final ISourceViewer viewer) {
		InlineCompletionController controller = this.controller;
		if (controller == null) {
			controller = new InlineCompletionController(viewer, getAdapter(ITextEditor.class));
			controller.install();
			this.controller = controller;
		}
		return controller;
	}

	@Override
	public void dispose() {
		// The flag is set first so that requests already queued return empty lists.
		disposed = true;
		final InlineCompletionController controller = this.controller;
		this.controller = null;
		if (controller != null) {
			controller.uninstall();
		}
		super.dispose();
	}

}
