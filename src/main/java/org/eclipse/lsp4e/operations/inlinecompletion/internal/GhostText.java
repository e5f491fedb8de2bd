package org.eclipse.lsp4e.operations.inlinecompletion.internal;

/**
 * What a candidate shows at the caret.
 *
 * @param anchor the offset the text is drawn at, the caret
 * @param text the text drawn, never empty
 * @param replaceStart start of the range an accept replaces
 * @param replaceEnd end of the range an accept replaces
 */
public record GhostText(InlineCompletionCandidate candidate, int anchor, String text, int replaceStart, int replaceEnd) {
}
