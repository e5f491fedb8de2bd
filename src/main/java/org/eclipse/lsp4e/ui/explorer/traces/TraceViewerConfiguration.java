/*
 * Sets up a source viewer that colours trace text by whole messages. The scanner finds the message
 * around each offset by walking back to the nearest header line and forward to the next one,
 * marking it as an error when the header starts with "[Error" or any of its lines starts with
 * "Error:". It then returns that message clipped to the range being repainted as a single token,
 * caching the message end so later tokens in the same message skip the search.
 */
package org.eclipse.lsp4e.ui.explorer.traces;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.swt.graphics.Color;

/**
 * Source-viewer configuration for trace text.
 * <p>
 * Installs a {@link TraceErrorScanner} that paints entire messages in the
 * error colour when they are error messages.
 */
class TraceViewerConfiguration extends SourceViewerConfiguration {

	@Override
	public IPresentationReconciler getPresentationReconciler(final ISourceViewer sourceViewer) {
		final var reconciler = new PresentationReconciler();
		// One scanner instance handles both damage and repair for the only content type the viewer
		// uses.
		final var damagerRepairer = new DefaultDamagerRepairer(new TraceErrorScanner());
		reconciler.setDamager(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
		return reconciler;
	}

	/**
	 * Token scanner that emits one token per message: {@code defaultToken} for
	 * regular content, or {@code errorToken} in the error colour when the
	 * message header starts with {@code "[Error"} or any of its lines starts
	 * with {@code "Error:"}.
	 * <p>
	 * A message starts at a line beginning with {@code [Trace}, {@code [Error},
	 * {@code [Info} or {@code [Warn} and runs up to the next such line.
	 */
	static final class TraceErrorScanner implements ITokenScanner {
		private static final String[] HEADER_PREFIXES = { "[Trace", "[Error", "[Info", "[Warn" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		private static final String ERROR_HEADER_PREFIX = "[Error"; //$NON-NLS-1$
		private static final String ERROR_LINE_PREFIX = "Error:"; //$NON-NLS-1$

		/**
		 * A token with null data leaves the text in the viewer's default style.
		 */
		private final IToken defaultToken = new Token(null);
		private IToken errorToken = new Token(null);

		private IDocument document;
		private int offset;
		private int rangeEnd;
		private int tokenOffset;
		private int tokenLength;
		/**
		 * -1 makes the first nextToken after setRange always look up the message, so no cached
		 * boundary carries over from an earlier range.
		 */
		private int messageEnd = -1;
		private boolean messageIsError;

		@Override
		public void setRange(final IDocument document, final int offset, final int length) {
			this.document = document;
			this.offset = offset;
			this.rangeEnd = offset + length;
			this.tokenOffset = offset;
			this.tokenLength = 0;
			this.messageEnd = -1;
			this.messageIsError = false;

			// The colour is looked up on every setRange, so the next repaint picks up changes to
			// the registry entry.
			final Color errorColor = JFaceResources.getColorRegistry().get("ERROR_COLOR"); //$NON-NLS-1$
			this.errorToken = new Token(new TextAttribute(errorColor));
		}

		@Override
		public IToken nextToken() {
			this.tokenOffset = this.offset;
			if (this.offset >= this.rangeEnd) {
				this.tokenLength = 0;
				return Token.EOF;
			}
			// While the offset is still inside the message found last, its end and error flag are
			// reused without rescanning lines.
			if (this.offset >= this.messageEnd) {
				locateMessage(this.offset);
			}
			// E.g. a message spanning 100 to 400 repainted for the range 150 to 300 yields one
			// token from 150 to 300, coloured by the state of the whole message, including a
			// header that lies before the range.
			final int end = Math.min(this.messageEnd, this.rangeEnd);
			this.tokenLength = end - this.offset;
			this.offset = end;
			return this.messageIsError ? this.errorToken : this.defaultToken;
		}

		@Override
		public int getTokenOffset() {
			return this.tokenOffset;
		}

		@Override
		public int getTokenLength() {
			return this.tokenLength;
		}

		private void locateMessage(final int at) {
			try {
				int startLine = this.document.getLineOfOffset(at);
				while (startLine > 0 && !isHeader(startLine)) {
					startLine--;
				}
				boolean error = startsWith(startLine, ERROR_HEADER_PREFIX);

				final int lineCount = this.document.getNumberOfLines();
				// Starts one line after the header, so the header's own line is checked only
				// against "[Error" and not against "Error:".
				int endLine = startLine + 1;
				while (endLine < lineCount && !isHeader(endLine)) {
					if (!error) {
						error = startsWith(endLine, ERROR_LINE_PREFIX);
					}
					endLine++;
				}
				// For lines "[Trace] Sending", "Params: {}", "[Info] done", an offset in the
				// second line gives a message that ends at the start of the third line and is not
				// an error.
				this.messageEnd = endLine < lineCount
						? this.document.getLineOffset(endLine)
						: this.document.getLength();
				this.messageIsError = error;
			} catch (final BadLocationException e) {
				LanguageServerPlugin.logError(e);
				// On failure the rest of the range becomes one token in the default style.
				this.messageEnd = this.rangeEnd;
				this.messageIsError = false;
			}
		}

		private boolean isHeader(final int line) throws BadLocationException {
			for (final String prefix : HEADER_PREFIXES) {
				if (startsWith(line, prefix)) {
					return true;
				}
			}
			return false;
		}

		private boolean startsWith(final int line, final String prefix) throws BadLocationException {
			final IRegion info = this.document.getLineInformation(line);
			// The length check keeps the read inside the line; line length excludes the delimiter,
			// so a prefix is never matched across a line break.
			return info.getLength() >= prefix.length()
					&& this.document.get(info.getOffset(), prefix.length()).equals(prefix);
		}
	}
}
