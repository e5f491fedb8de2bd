package org.eclipse.lsp4e.operations.inlinecompletion;

import java.net.URI;
import java.util.UUID;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Something that happened to an inline completion session.
 *
 * @param uuid the session's id, shared by all its events
 * @param uri the document the session runs in
 * @param text the text the event is about (the accepted or dismissed text), if any
 * @param elapsedMillis the time the event measures (since the request or since the view), if any
 */
public record InlineCompletionEvent(UUID uuid, InlineCompletionEventKind kind, URI uri, @Nullable String text,
		@Nullable Long elapsedMillis) {
}
