package org.eclipse.lsp4e.operations.inlinecompletion;

/**
 * Receives the {@link InlineCompletionEvent}s, off the UI thread; contributed with an
 * {@code eventListener} element of the {@code org.eclipse.lsp4e.inlineCompletion} extension point.
 */
public interface InlineCompletionEventListener {

	void handle(InlineCompletionEvent event);
}
