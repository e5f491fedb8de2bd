/*
 * Conversions between documents of the IDE and LSP's URIs, positions and ranges. Positions count
 * UTF-16 code units, as Java strings do, so a character index is a char offset in its line.
 */
package org.eclipse.lsp4e;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentIdentifier;

public final class LSPEclipseUtils {

	private LSPEclipseUtils() {
	}

	static @Nullable ITextFileBuffer getBuffer(final IDocument document) {
		return FileBuffers.getTextFileBufferManager().getTextFileBuffer(document);
	}

	/** The workspace file behind the document, or null for a file outside the workspace. */
	static @Nullable IFile getFile(final IDocument document) {
		final ITextFileBuffer buffer = getBuffer(document);
		return buffer == null || buffer.getLocation() == null ? null : FileBuffers.getWorkspaceFileAtLocation(buffer.getLocation());
	}

	/** The file behind the document's file buffer, in the workspace or not; null when there is none. */
	public static @Nullable URI toUri(final IDocument document) {
		final ITextFileBuffer buffer = getBuffer(document);
		return buffer == null ? null : toUri(buffer);
	}

	/** Buffers of files outside the workspace have a file store but no location, so the store is asked. */
	static @Nullable URI toUri(final IFileBuffer buffer) {
		final IFileStore store = buffer.getFileStore();
		return store == null ? null : store.toURI();
	}

	public static TextDocumentIdentifier toTextDocumentIdentifier(final URI uri) {
		return new TextDocumentIdentifier(uri.toString());
	}

	public static Position toPosition(final int offset, final IDocument document) throws BadLocationException {
		final int line = document.getLineOfOffset(offset);
		return new Position(line, offset - document.getLineOffset(line));
	}

	public static Range toRange(final int start, final int end, final IDocument document) throws BadLocationException {
		return new Range(toPosition(start, document), toPosition(end, document));
	}

	/** A character past the end of its line means the line's end, as LSP says. */
	public static int toOffset(final Position position, final IDocument document) throws BadLocationException {
		if (position.getCharacter() < 0) {
			throw new BadLocationException("Negative character in " + position); //$NON-NLS-1$
		}
		final var line = document.getLineInformation(position.getLine());
		return line.getOffset() + Math.min(position.getCharacter(), line.getLength());
	}

	/** The content types of the document's file, the most specific first. */
	public static List<IContentType> getDocumentContentTypes(final IDocument document) {
		final List<IContentType> types = new ArrayList<>();
		final ITextFileBuffer buffer = getBuffer(document);
		if (buffer == null || buffer.getFileStore() == null) {
			return types;
		}
		try {
			final IContentType type = buffer.getContentType();
			if (type != null) {
				types.add(type);
			}
		} catch (final CoreException e) {
			LanguageServerPlugin.logError(e);
		}
		for (final IContentType type : Platform.getContentTypeManager().findContentTypesFor(buffer.getFileStore().getName())) {
			if (!types.contains(type)) {
				types.add(type);
			}
		}
		return types;
	}
}
