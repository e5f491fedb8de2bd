package org.eclipse.lsp4e.operations.inlinecompletion;

import java.util.UUID;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The inline completion shown in the active editor: the id of its session and the text of its
 * candidate. {@link #NONE} when nothing is shown.
 */
public record CurrentCompletionInfo(@Nullable UUID uuid, @Nullable String text) {

	public static final CurrentCompletionInfo NONE = new CurrentCompletionInfo(null, null);
}
