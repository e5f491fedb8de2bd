package org.eclipse.lsp4e.operations.completion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedModeUI;
import org.eclipse.jface.text.link.LinkedPosition;
import org.eclipse.jface.text.link.LinkedPositionGroup;
import org.eclipse.lsp4e.LSPEclipseUtils;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4e.internal.IdentifierUtil;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.InsertReplaceEdit;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.texteditor.link.EditorLinkedModeUI;

/** A completion item of a language server, applied as its edit, its snippet and its command say. */
public class LSCompletionProposal implements ICompletionProposal, ICompletionProposalExtension2 {

	/** A snippet as inserted: its text, and its tab stops as {number, offset in the text, length}. */
	private record Expansion(String text, List<int[]> stops) {
	}

	private final IDocument document;
	/** The offset the item was asked for. */
	private final int offset;
	private final CompletionItem item;
	private final LanguageServerWrapper wrapper;
	private @Nullable Point selection;

	public LSCompletionProposal(final IDocument document, final int offset, final CompletionItem item, final LanguageServerWrapper wrapper) {
		this.document = document;
		this.offset = offset;
		this.item = item;
		this.wrapper = wrapper;
	}

	/**
	 * The item's text edit (the insert range of an insert-replace edit), or its insert text
	 * replacing the word before {@code offset}. An edit ending where the item was asked for runs
	 * on to {@code offset}, over what was typed since.
	 */
	public TextEdit getEffectiveEdit(final ITextViewer viewer, final int offset) throws BadLocationException {
		return effectiveEdit(viewer.getDocument(), offset);
	}

	private TextEdit effectiveEdit(final IDocument doc, final int offset) throws BadLocationException {
		final Either<TextEdit, InsertReplaceEdit> textEdit = item.getTextEdit();
		if (textEdit != null) {
			final TextEdit edit = textEdit.isLeft() ? textEdit.getLeft() : new TextEdit(textEdit.getRight().getInsert(), textEdit.getRight().getNewText());
			final Range range = edit.getRange();
			if (offset > this.offset && LSPEclipseUtils.toOffset(range.getEnd(), doc) == this.offset) {
				return new TextEdit(new Range(range.getStart(), LSPEclipseUtils.toPosition(offset, doc)), edit.getNewText());
			}
			return edit;
		}
		int start = offset;
		while (start > 0 && IdentifierUtil.isIdentifierPart(doc.getChar(start - 1))) {
			start--;
		}
		final String text = item.getInsertText() != null ? item.getInsertText() : item.getLabel();
		return new TextEdit(LSPEclipseUtils.toRange(start, offset, doc), text);
	}

	/** The text the LSP {@code snippet} inserts at {@code offset}. */
	public String expandSnippet(final ITextViewer viewer, final String snippet, final int offset) {
		return expand(document, snippet, offset).text();
	}

	@Override
	public void apply(final ITextViewer viewer, final char trigger, final int stateMask, final int offset) {
		apply(viewer.getDocument(), viewer, offset);
	}

	@Override
	public void apply(final IDocument document) {
		apply(document, null, offset);
	}

	/** Replaces the edit's range; a snippet's tab stops become a linked mode in {@code viewer}. */
	private void apply(final IDocument doc, @Nullable final ITextViewer viewer, final int offset) {
		try {
			final TextEdit edit = effectiveEdit(doc, offset);
			final int start = LSPEclipseUtils.toOffset(edit.getRange().getStart(), doc);
			final int end = LSPEclipseUtils.toOffset(edit.getRange().getEnd(), doc);
			final Expansion expansion = item.getInsertTextFormat() == InsertTextFormat.Snippet ? expand(doc, edit.getNewText(), start)
					: new Expansion(edit.getNewText(), List.of());
			doc.replace(start, end - start, expansion.text());
			// The caret goes to the first tab stop, else to $0, else after the text.
			final Map<Integer, List<int[]>> groups = new TreeMap<>();
			int exit = start + expansion.text().length();
			for (final int[] stop : expansion.stops()) {
				if (stop[0] == 0) {
					exit = start + stop[1];
				} else {
					groups.computeIfAbsent(stop[0], n -> new ArrayList<>()).add(stop);
				}
			}
			selection = new Point(exit, 0);
			if (!groups.isEmpty()) {
				final int[] first = groups.values().iterator().next().get(0);
				selection = new Point(start + first[1], first[2]);
				if (viewer != null) {
					enterLinkedMode(doc, viewer, start, exit, groups);
				}
			}
			executeCommand();
		} catch (final BadLocationException e) {
			LanguageServerPlugin.logError(e);
		}
	}

	private void enterLinkedMode(final IDocument doc, final ITextViewer viewer, final int start, final int exit,
			final Map<Integer, List<int[]>> groups) throws BadLocationException {
		final LinkedModeModel model = new LinkedModeModel();
		int sequence = 0;
		boolean grouped = false;
		for (final List<int[]> stops : groups.values()) {
			final LinkedPositionGroup group = new LinkedPositionGroup();
			try {
				for (final int[] stop : stops) {
					// Only a tab stop's first position is visited; the others mirror it.
					group.addPosition(new LinkedPosition(doc, start + stop[1], stop[2], stop == stops.get(0) ? sequence++ : LinkedPositionGroup.NO_STOP));
				}
				model.addGroup(group);
				grouped = true;
			} catch (final BadLocationException e) {
				// Nested placeholders overlap, which linked mode refuses: such a tab stop is skipped.
			}
		}
		// The tab stop sequence is only filled by the install, so the groups added tell.
		if (!grouped) {
			return;
		}
		model.forceInstall();
		final LinkedModeUI ui = new EditorLinkedModeUI(model, viewer);
		ui.setExitPosition(viewer, exit, 0, Integer.MAX_VALUE);
		ui.setCyclingMode(LinkedModeUI.CYCLE_NEVER);
		ui.enter();
		final IRegion selected = ui.getSelectedRegion();
		selection = new Point(selected.getOffset(), selected.getLength());
	}

	/** Runs the item's command on its server. */
	private void executeCommand() {
		final Command command = item.getCommand();
		if (command == null) {
			return;
		}
		final ExecuteCommandParams params = new ExecuteCommandParams(command.getCommand(), command.getArguments());
		wrapper.getServer().thenCompose(server -> server.getWorkspaceService().executeCommand(params)).exceptionally(error -> {
			LanguageServerPlugin.logError(error);
			return null;
		});
	}

	/**
	 * Expands an LSP snippet: tab stops dropped, placeholders and first choices kept, variables
	 * replaced by their default, escapes undone, later lines indented like the line at
	 * {@code offset}.
	 */
	private static Expansion expand(final IDocument doc, final String snippet, final int offset) {
		String indent = ""; //$NON-NLS-1$
		try {
			final IRegion line = doc.getLineInformationOfOffset(offset);
			final String head = doc.get(line.getOffset(), offset - line.getOffset());
			indent = head.substring(0, head.length() - head.stripLeading().length());
		} catch (final BadLocationException e) {
			// no indentation
		}
		final SnippetParser parser = new SnippetParser(snippet, indent);
		parser.parse(""); //$NON-NLS-1$
		return new Expansion(parser.out.toString(), parser.stops);
	}

	/** Recursive descent over the LSP snippet grammar; what it cannot read stays literal. */
	private static final class SnippetParser {
		final String snippet;
		final String indent;
		final StringBuilder out = new StringBuilder();
		final List<int[]> stops = new ArrayList<>();
		/** Placeholder texts by tab stop, copied into later bare tab stops of the same number. */
		final Map<Integer, String> placeholders = new HashMap<>();
		int index;

		SnippetParser(final String snippet, final String indent) {
			this.snippet = snippet;
			this.indent = indent;
		}

		/** Reads text and constructs up to an unescaped character of {@code terminators}. */
		void parse(final String terminators) {
			while (index < snippet.length()) {
				final char c = snippet.charAt(index);
				if (terminators.indexOf(c) >= 0) {
					return;
				}
				if (c == '\\' && index + 1 < snippet.length() && "$}\\".indexOf(snippet.charAt(index + 1)) >= 0) { //$NON-NLS-1$
					append(snippet.charAt(index + 1));
					index += 2;
				} else if (c != '$' || !construct()) {
					append(c);
					index++;
				}
			}
		}

		private void append(final char c) {
			out.append(c);
			if (c == '\n') {
				out.append(indent);
			}
		}

		/** Reads the construct at the '$' at index; restores everything and answers false if there is none. */
		private boolean construct() {
			final int startIndex = index;
			final int startLength = out.length();
			final int startStops = stops.size();
			index++;
			final boolean braced = index < snippet.length() && snippet.charAt(index) == '{';
			if (braced) {
				index++;
			}
			final int nameStart = index;
			final boolean number = index < snippet.length() && Character.isDigit(snippet.charAt(index));
			while (index < snippet.length() && (number ? Character.isDigit(snippet.charAt(index)) : snippet.charAt(index) == '_' || Character.isLetterOrDigit(snippet.charAt(index)))) {
				index++;
			}
			final String name = snippet.substring(nameStart, index);
			boolean ok = !name.isEmpty() && (!number || name.length() < 10);
			if (ok && braced) {
				final char next = index < snippet.length() ? snippet.charAt(index) : 0;
				if (next == ':') {
					index++;
					parse("}"); //$NON-NLS-1$
				} else if (next == '|' && number) {
					ok = choice();
				}
				ok &= index < snippet.length() && snippet.charAt(index) == '}';
				index++;
			}
			if (!ok) {
				index = startIndex;
				out.setLength(startLength);
				stops.subList(startStops, stops.size()).clear();
				return false;
			}
			if (number) {
				final Integer key = Integer.valueOf(name);
				// A bare tab stop mirrors the placeholder given before for its number.
				if (out.length() == startLength) {
					out.append(placeholders.getOrDefault(key, "")); //$NON-NLS-1$
				} else {
					placeholders.putIfAbsent(key, out.substring(startLength));
				}
				stops.add(new int[] { key.intValue(), startLength, out.length() - startLength });
			}
			return true;
		}

		/** Reads {@code |one,two|}, keeping the first choice; index ends on the closing '}'. */
		private boolean choice() {
			index++;
			boolean first = true;
			while (index < snippet.length()) {
				final char c = snippet.charAt(index);
				if (c == '\\' && index + 1 < snippet.length() && ",|\\".indexOf(snippet.charAt(index + 1)) >= 0) { //$NON-NLS-1$
					if (first) {
						append(snippet.charAt(index + 1));
					}
					index += 2;
					continue;
				}
				index++;
				if (c == '|') {
					return true;
				} else if (c == ',') {
					first = false;
				} else if (first) {
					append(c);
				}
			}
			return false;
		}
	}

	@Override
	public @Nullable Point getSelection(final IDocument document) {
		return selection;
	}

	@Override
	public String getDisplayString() {
		return item.getLabel();
	}

	@Override
	public @Nullable String getAdditionalProposalInfo() {
		return null;
	}

	@Override
	public @Nullable Image getImage() {
		return null;
	}

	@Override
	public @Nullable IContextInformation getContextInformation() {
		return null;
	}

	@Override
	public void selected(final ITextViewer viewer, final boolean smartToggle) {
		// nothing is previewed
	}

	@Override
	public void unselected(final ITextViewer viewer) {
		// nothing is previewed
	}

	/** Whether the proposal still applies at {@code offset}: what was typed starts its filter text, case ignored. */
	@Override
	public boolean validate(final IDocument document, final int offset, @Nullable final DocumentEvent event) {
		try {
			final int start = LSPEclipseUtils.toOffset(effectiveEdit(document, offset).getRange().getStart(), document);
			final String typed = document.get(start, Math.max(0, offset - start));
			final String filter = item.getFilterText() != null ? item.getFilterText() : item.getLabel();
			return offset >= start && filter.regionMatches(true, 0, typed, 0, typed.length());
		} catch (final BadLocationException e) {
			return false;
		}
	}
}
