package org.eclipse.lsp4e.operations.inlinecompletion;

/**
 * Decides whether inline completion is on; contributed with an {@code enablement} element of the
 * {@code org.eclipse.lsp4e.inlineCompletion} extension point.
 */
public interface InlineCompletionEnablement {

	boolean isEnabled();
}
