/*
 * Builds one textDocument/completion request for the caret, sends it to the document's servers
 * filtered on the completion provider capability, and turns each server's sorted items into
 * proposals tied to that server's wrapper. The answers are then gathered in server order under one
 * shared deadline, so a slow or failing server loses only its own items.
 */
package org.eclipse.lsp4e.operations.completion;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.lsp4e.LSPEclipseUtils;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.LanguageServers;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.ServerCapabilities;

/** Lists the {@code textDocument/completion} items of the document's servers as {@link LSCompletionProposal}s. */
public class LSContentAssistProcessor implements IContentAssistProcessor {

	/** How long the popup waits for the servers, all together. */
	private static final long TIMEOUT_MILLIS = 3000;

	@Override
	public ICompletionProposal[] computeCompletionProposals(final ITextViewer viewer, final int offset) {
		final IDocument document = viewer.getDocument();
		// A viewer without a document, or a document with no URI, yields no proposals and sends no
		// request.
		final URI uri = document == null ? null : LSPEclipseUtils.toUri(document);
		if (uri == null) {
			return new ICompletionProposal[0];
		}
		final CompletionParams params;
		try {
			// The offset becomes an LSP line and character; an offset off the document throws here
			// and ends with an empty list.
			params = new CompletionParams(LSPEclipseUtils.toTextDocumentIdentifier(uri), LSPEclipseUtils.toPosition(offset, document));
		} catch (final BadLocationException e) {
			LanguageServerPlugin.logError(e);
			return new ICompletionProposal[0];
		}
		final List<CompletableFuture<@Nullable List<LSCompletionProposal>>> answers = LanguageServers.forDocument(document)
				.withCapability(ServerCapabilities::getCompletionProvider)
				.computeAll((wrapper, server) -> server.getTextDocumentService().completion(params).thenApply(answer -> {
					// A null answer counts as no items, else the items come from the bare list or
					// from the completion list. Sorting is per server and case-sensitive: sort
					// texts "b" and "a" put the second item first, and a label "Zed" sorts before
					// "apple".
					final List<CompletionItem> items = answer == null ? List.of() : answer.isLeft() ? answer.getLeft() : answer.getRight().getItems();
					// Servers order their items by sort text, falling back to the label.
					return items.stream().sorted(Comparator.comparing(item -> item.getSortText() != null ? item.getSortText() : item.getLabel()))
							.map(item -> new LSCompletionProposal(document, offset, item, wrapper)).toList();
				}));
		// Servers that have not answered in time are left out.
		final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TIMEOUT_MILLIS);
		final List<ICompletionProposal> proposals = new ArrayList<>();
		// The deadline is shared: if the first server takes 2500 ms, the next is waited on for at
		// most 500 ms, and once it has passed, a zero wait takes only answers already in.
		for (final CompletableFuture<@Nullable List<LSCompletionProposal>> answer : answers) {
			try {
				// null: the server did not start or lacks the capability
				final List<LSCompletionProposal> answered = answer.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
				if (answered != null) {
					proposals.addAll(answered);
				}
			} catch (final TimeoutException e) {
				// A late answer is cancelled and only its items are lost; the loop goes on to the
				// next server.
				answer.cancel(true);
			} catch (final ExecutionException e) {
				// A failing server is logged with its own cause, and the other servers' items
				// still count.
				LanguageServerPlugin.logError(e.getCause() != null ? e.getCause() : e);
			} catch (final InterruptedException e) {
				// The interrupt flag is restored and the proposals gathered so far are returned.
				Thread.currentThread().interrupt();
				break;
			}
		}
		return proposals.toArray(ICompletionProposal[]::new);
	}

	/**
	 * Context information, auto-activation characters, error messages and validators are not
	 * offered; each of these returns null.
	 */
	@Override
	public IContextInformation @Nullable [] computeContextInformation(final ITextViewer viewer, final int offset) {
		return null;
	}

	@Override
	public char @Nullable [] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	@Override
	public char @Nullable [] getContextInformationAutoActivationCharacters() {
		return null;
	}

	@Override
	public @Nullable String getErrorMessage() {
		return null;
	}

	@Override
	public @Nullable IContextInformationValidator getContextInformationValidator() {
		return null;
	}
}
