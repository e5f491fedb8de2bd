// Stands in for a real language server: the documents of the stand-in server and the answers it
// computes from their text (completion, inline completion).
package org.eclipse.lsp4e.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InlineCompletionItem;
import org.eclipse.lsp4j.InlineCompletionList;
import org.eclipse.lsp4j.InlineCompletionParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SelectedCompletionInfo;
import org.eclipse.lsp4j.StringValue;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.lsp4j.services.TextDocumentService;

/** Keeps the text of each open document and answers from it. */
final class StubTextDocumentService implements TextDocumentService {

	private static final Pattern WORD = Pattern.compile("\\w+", Pattern.UNICODE_CHARACTER_CLASS); //$NON-NLS-1$
	private static final int MAX_WORD_CANDIDATES = 5;

	private final StubLanguageServer server;
	private final Map<String, String> texts = new ConcurrentHashMap<>();

	StubTextDocumentService(final StubLanguageServer server) {
		this.server = server;
	}

	@Override
	public void didOpen(final DidOpenTextDocumentParams params) {
		final String text = params.getTextDocument().getText();
		texts.put(params.getTextDocument().getUri(), text);
		server.log(MessageType.Info, "Opened " + params.getTextDocument().getUri() + " (" + text.split("\n", -1).length + " lines)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Override
	public void didChange(final DidChangeTextDocumentParams params) {
		final String uri = params.getTextDocument().getUri();
		String text = texts.get(uri);
		if (text == null) {
			server.log(MessageType.Error, "didChange for a document that is not open: " + uri); //$NON-NLS-1$
			return;
		}
		for (final TextDocumentContentChangeEvent change : params.getContentChanges()) {
			text = change.getRange() == null ? change.getText()
					: text.substring(0, offset(text, change.getRange().getStart())) + change.getText() + text.substring(offset(text, change.getRange().getEnd()));
		}
		texts.put(uri, text);
	}

	@Override
	public void didClose(final DidCloseTextDocumentParams params) {
		texts.remove(params.getTextDocument().getUri());
		server.log(MessageType.Info, "Closed " + params.getTextDocument().getUri()); //$NON-NLS-1$
	}

	@Override
	public void didSave(final DidSaveTextDocumentParams params) {
		// the text is already known from didChange
	}

	@Override
	public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(final CompletionParams params) {
		return answer("completion", () -> { //$NON-NLS-1$
			final String text = text(params.getTextDocument().getUri());
			final int caret = offset(text, params.getPosition());
			final int start = wordStart(text, caret);
			final String prefix = text.substring(start, caret);
			final Range range = new Range(position(text, start), params.getPosition());
			final List<CompletionItem> items = new ArrayList<>();
			// Completion candidates come only from the document's own words that extend the typed
			// prefix, in order of first appearance and with no ranking. The kind is always Text,
			// so no answer depends on the language of the file.
			for (final String word : words(text)) {
				if (word.startsWith(prefix) && !word.equals(prefix)) {
					final CompletionItem item = new CompletionItem(word);
					item.setKind(CompletionItemKind.Text);
					item.setTextEdit(Either.forLeft(new TextEdit(range, word)));
					items.add(item);
				}
			}
			report("completion", items.size(), prefix); //$NON-NLS-1$
			return Either.forLeft(items);
		});
	}

	@Override
	public CompletableFuture<Either<List<InlineCompletionItem>, InlineCompletionList>> inlineCompletion(final InlineCompletionParams params) {
		return answer("inlineCompletion", () -> { //$NON-NLS-1$
			final String uri = params.getTextDocument().getUri();
			final String text = text(uri);
			final int caret = offset(text, params.getPosition());
			// With a completion item selected, candidates replace its range and extend its text (the
			// spec's rule); otherwise they replace the word before the caret.
			final SelectedCompletionInfo selected = params.getContext() == null ? null : params.getContext().getSelectedCompletionInfo();
			final int start = selected == null ? wordStart(text, caret) : offset(text, selected.getRange().getStart());
			final String stem = selected == null ? text.substring(start, caret) : selected.getText();
			final Range range = selected == null ? new Range(position(text, start), params.getPosition()) : selected.getRange();
			final List<InlineCompletionItem> items = new ArrayList<>();

			// Multi-line: the nearest earlier line that the line before the caret begins, and the line after it.
			final String[] lines = text.split("\r?\n", -1); //$NON-NLS-1$
			final int line = position(text, start).getLine();
			final String linePrefix = text.substring(text.lastIndexOf('\n', start - 1) + 1, start) + stem;
			for (int i = line - 1; i >= 0 && !linePrefix.isBlank(); i--) {
				if (lines[i].startsWith(linePrefix) && lines[i].length() > linePrefix.length()) {
					final String rest = stem + lines[i].substring(linePrefix.length());
					final String insert = i + 1 < line ? rest + (text.contains("\r\n") ? "\r\n" : "\n") + lines[i + 1] : rest; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					items.add(item(Either.forLeft(insert), range, null, accepted("line", insert))); //$NON-NLS-1$
					break;
				}
			}

			// The rest of longer words that start with the stem; then, as a snippet, the first such word
			// with what follows it on its line, the next word being the placeholder.
			if (!stem.isEmpty()) {
				// At most MAX_WORD_CANDIDATES (5) word candidates are offered, a fixed cap taken
				// from the first matches in the text, not a ranking of the best ones.
				final List<String> matching = words(text).stream().filter(w -> w.length() > stem.length() && w.startsWith(stem)).limit(MAX_WORD_CANDIDATES).toList();
				for (final String word : matching) {
					items.add(item(Either.forLeft(word), range, word, accepted("word", word))); //$NON-NLS-1$
				}
				for (final String word : matching) {
					// The snippet is built from the first place in the document where a matching
					// word is followed on its line by another word, not from any knowledge of the
					// language.
					final Matcher m = Pattern.compile("(?<!\\w)" + Pattern.quote(word) + "([^\\w\\r\\n]+)(\\w+)([^\\r\\n]*)", Pattern.UNICODE_CHARACTER_CLASS).matcher(text); //$NON-NLS-1$ //$NON-NLS-2$
					if (m.find()) {
						final String snippet = word + escape(m.group(1)) + "${1:" + escape(m.group(2)) + "}" + escape(m.group(3).stripTrailing()); //$NON-NLS-1$ //$NON-NLS-2$
						items.add(item(Either.forRight(new StringValue("snippet", snippet)), range, word, null)); //$NON-NLS-1$
						break;
					}
				}
			}
			report("inlineCompletion", items.size(), stem); //$NON-NLS-1$
			return Either.forLeft(items);
		});
	}

	private static InlineCompletionItem item(final Either<String, StringValue> insert, final Range range, final String filterText, final Command command) {
		final InlineCompletionItem item = new InlineCompletionItem(insert);
		item.setRange(range);
		item.setFilterText(filterText);
		item.setCommand(command);
		return item;
	}

	private static Command accepted(final String kind, final String insert) {
		return new Command("Candidate accepted", StubLanguageServer.ACCEPTED_COMMAND, List.of(kind, insert)); //$NON-NLS-1$
	}

	private static String escape(final String snippetText) {
		return snippetText.replaceAll("([\\\\$}])", "\\\\$1"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Answers at once (requests and document changes stay in order); a failure is logged as an error and answered as one. */
	private <T> CompletableFuture<T> answer(final String method, final Supplier<T> compute) {
		try {
			return CompletableFuture.completedFuture(compute.get());
		} catch (final RuntimeException e) {
			server.log(MessageType.Error, method + " failed: " + e.getMessage()); //$NON-NLS-1$
			return CompletableFuture.failedFuture(e instanceof ResponseErrorException ? e
					: new ResponseErrorException(new ResponseError(ResponseErrorCode.InvalidParams, String.valueOf(e.getMessage()), null)));
		}
	}

	private void report(final String method, final int count, final String prefix) {
		if (count == 0) {
			server.log(MessageType.Warning, method + ": nothing found for '" + prefix + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			server.log(MessageType.Log, method + ": " + count + " answered for '" + prefix + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private String text(final String uri) {
		final String text = texts.get(uri);
		if (text == null) {
			throw new ResponseErrorException(new ResponseError(ResponseErrorCode.InvalidParams, "Document not open: " + uri, null)); //$NON-NLS-1$
		}
		return text;
	}

	/** The distinct words of the text, in order of first appearance. */
	private static Set<String> words(final String text) {
		final Set<String> words = new LinkedHashSet<>();
		final Matcher m = WORD.matcher(text);
		while (m.find()) {
			words.add(m.group());
		}
		return words;
	}

	private static int wordStart(final String text, final int caret) {
		int start = caret;
		while (start > 0 && WORD.matcher(text.substring(start - 1, start)).matches()) {
			start--;
		}
		return start;
	}

	private static int offset(final String text, final Position position) {
		int lineStart = 0;
		for (int i = 0; i < position.getLine(); i++) {
			final int newline = text.indexOf('\n', lineStart);
			if (newline < 0) {
				throw new IllegalArgumentException("Line out of range: " + position.getLine()); //$NON-NLS-1$
			}
			lineStart = newline + 1;
		}
		final int lineEnd = text.indexOf('\n', lineStart);
		return Math.min(lineStart + position.getCharacter(), lineEnd < 0 ? text.length() : lineEnd);
	}

	private static Position position(final String text, final int offset) {
		final int lineStart = text.lastIndexOf('\n', offset - 1) + 1;
		return new Position((int) text.substring(0, lineStart).chars().filter(c -> c == '\n').count(), offset - lineStart);
	}
}
