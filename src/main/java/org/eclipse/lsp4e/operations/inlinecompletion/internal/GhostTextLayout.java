package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.lsp4e.ui.Messages;
import org.eclipse.osgi.util.NLS;

/**
 * Computes how ghost completion text is drawn on screen.
 *
 * <p>{@link #layout} turns a {@link GhostText} into positioned {@link MiningSpec}s, wrapping at
 * the break offsets supplied by an optional {@link LineBreaker} -- this layer never measures
 * pixels itself.</p>
 *
 * <p>The first row is drawn at the cursor column, continuation rows below the cursor line are
 * not indented. Text to the right of the cursor is displaced and appended to the last row.
 * When no line below the cursor is visible, the rows are drawn after the document's end.
 * All text is tab-expanded to the editor's tab stops and control characters are made visible.</p>
 */
public final class GhostTextLayout {

	/** Maximum length of the first row and of the moved text. */
	public static final int MAX_FIRST_ROW_LENGTH = 2000;
	/** Maximum number of continuation rows, including the summary row. */
	public static final int MAX_ROWS = 30;

	/** A piece of ghost text to paint, resolved from its anchor offset. */
	public record MiningSpec(Kind kind, int offset, int length, String firstRow, List<String> rows, int moved,
			int movedColumn) {

		public MiningSpec(Kind kind, int offset, int length, String firstRow, List<String> rows) {
			this(kind, offset, length, firstRow, rows, 0, 0);
		}
	}

	/** Visual break offsets the text surface computed for {@code text}. */
	public interface LineBreaker {
		int[] breaks(String text);
	}

	public enum Kind {
		/** The first row, drawn inline at the cursor or after the moved text. */
		CONTENT,
		/** The continuation rows, drawn above the next visible line. */
		HEADER,
		/** Rows drawn at the end of the document, where no line below is available. */
		END_OF_DOCUMENT
	}

	/**
	 * "\r\n" is tried before "\r", so a CRLF pair counts as one line break, not two.
	 */
	private static final Pattern LINE_DELIMITER = Pattern.compile("\r\n|\r|\n");

	private GhostTextLayout() {
	}

	/**
	 * Lays out {@code ghost}: the first row is drawn at the cursor, the remaining lines below it,
	 * and any remaining text to the end of the line is displaced onto the last row.
	 *
	 * @param isLineVisible tells whether a document line is visible
	 * @throws BadLocationException when the ghost text sticks out of the document.
	 */
	public static List<MiningSpec> layout(IDocument document, GhostText ghost, int tabWidth,
			IntPredicate isLineVisible, boolean firstRowOnly, @Nullable LineBreaker breaker)
			throws BadLocationException {
		// The -1 limit keeps trailing empty strings, so "a\n" yields ["a", ""] and the trailing
		// break becomes an empty continuation row.
		String[] lines = LINE_DELIMITER.split(ghost.text(), -1);
		int anchor = ghost.anchor();
		int anchorLineNumber = document.getLineOfOffset(anchor);
		IRegion anchorLine = document.getLineInformation(anchorLineNumber);
		// The ghost's first row is drawn at the cursor column, tab-expanded the way the
		// editor renders the cursor line
		String indent = expandTabs(document.get(anchorLine.getOffset(), anchor - anchorLine.getOffset()), 0, tabWidth);
		// Expanding from the cursor column keeps tab stops aligned with the editor: with a
		// 3-column indent and tab width 4, a leading tab becomes one space.
		String firstRow = sanitize(expandTabs(lines[0], indent.length(), tabWidth));
		if (firstRow.length() > MAX_FIRST_ROW_LENGTH) {
			// The capped row is MAX_FIRST_ROW_LENGTH + 1 characters long, the ellipsis included.
			firstRow = firstRow.substring(0, MAX_FIRST_ROW_LENGTH) + '\u2026';
		}
		IRegion restOfLine = restOfLine(document, anchor);
		// rest is null when the cursor sits at the end of its line, and nothing is displaced then.
		String rest = restOfLine == null ? null : document.get(restOfLine.getOffset(), restOfLine.getLength());
		// split the first row where the widget would wrap it
		List<String> rows = new ArrayList<>();
		if (!firstRowOnly && breaker != null) {
			// the breaks are computed for the whole visual line, including the rest of the line
			// when it stays on that line
			int fits = firstBreak(breaker, indent + firstRow
					+ (lines.length <= 1 && rest != null ? expandTabs(rest, indent.length() + firstRow.length(), tabWidth) : ""), indent.length(), firstRow.length());
			// The part after the first break becomes the first continuation row, ahead of the
			// ghost's remaining lines.
			if (fits < firstRow.length()) {
				rows.add(firstRow.substring(fits));
				firstRow = firstRow.substring(0, fits);
			}
		}
		int moved = 0;
		int movedColumn = 0;
		// A single-line ghost that does not wrap leaves the rest of the line in place, so moved
		// stays 0.
		if (!firstRowOnly && (lines.length > 1 || !rows.isEmpty())) {
			addRows(lines, tabWidth, rest != null, rows);
			// the moved rest is appended to the last logical row
			if (rest != null) {
				// The moved text starts at the last row's expanded column, so its tabs are
				// expanded from there.
				movedColumn = rows.get(rows.size() - 1).length();
				String movedText = movedRow(rest, movedColumn, tabWidth);
				rows.set(rows.size() - 1, rows.get(rows.size() - 1) + movedText);
				moved = movedText.length();
			}
			// a blank row would shrink to invisible height and mis-count the lines
			rows.replaceAll(row -> row.isEmpty() ? " " : row);
		}
		// With firstRowOnly, rows is empty and so is the result of breakLines.
		List<String> visualRows = breaker == null ? rows : breakLines(breaker, rows);
		List<MiningSpec> result = new ArrayList<>(2);
		int documentLength = document.getLength();
		// with displaced text, the first row is drawn after the end of the line
		int headerOffset = restOfLine == null || moved == 0 ? anchor :
				restOfLine.getOffset() + restOfLine.getLength();
		// at the document's end, the whole ghost is drawn by a single mining
		if (headerOffset == documentLength) {
			result.add(new MiningSpec(Kind.END_OF_DOCUMENT, documentLength, 0, firstRow, visualRows, moved, movedColumn));
			return result;
		}
		if (!firstRow.isEmpty()) {
			result.add(new MiningSpec(Kind.CONTENT, headerOffset, 1, firstRow, List.of()));
		}
		if (!visualRows.isEmpty()) {
			// the header goes above the next visible line
			int nextLine = anchorLineNumber + 1;
			// Invisible lines are skipped so the header lands above a line that is actually drawn.
			while (nextLine < document.getNumberOfLines() && !isLineVisible.test(nextLine)) {
				nextLine++;
			}
			int headerLineOffset = nextLine < document.getNumberOfLines() ? document.getLineOffset(nextLine) : documentLength;
			// This is also true when the next visible line is an empty last line starting at the
			// document's end.
			if (headerLineOffset == documentLength) {
				// no visible line below: draw the rows after the document's end
				result.add(new MiningSpec(Kind.END_OF_DOCUMENT, documentLength, 0, "", visualRows, moved, movedColumn));
				return result;
			}
			result.add(new MiningSpec(Kind.HEADER, headerLineOffset, 1, "", visualRows, moved, movedColumn));
		}
		return result;
	}

	/**
	 * Maps the break offsets of the whole line to the first break inside the ghost, as a cut
	 * index of the ghost's first row.
	 */
	private static int firstBreak(LineBreaker breaker, String line, int ghostStart, int ghostLength) {
		for (int offset : breaker.breaks(line)) {
			// Breaks at or before the ghost start, or at or after its end, don't cut the first
			// row. With indent 4, a first row of 10 and breaks {8}, the cut is at 4.
			if (offset > ghostStart && offset < ghostStart + ghostLength) {
				return offset - ghostStart;
			}
			// a break right at the ghost start moves the whole first row down
			if (offset == ghostStart && ghostStart > 0) {
				return 0;
			}
		}
		// There is no break inside the ghost, so the whole first row fits.
		return ghostLength;
	}

	/** Splits the final rows into the visual rows the break offsets place. */
	private static List<String> breakLines(LineBreaker breaker, List<String> rows) {
		List<String> visual = new ArrayList<>(rows.size());
		for (String row : rows) {
			int start = 0;
			for (int offset : breaker.breaks(row)) {
				// Only offsets strictly between the last cut and the row's end split it, so zero,
				// repeated and out-of-range offsets are ignored. "abcdefghij" with breaks {4, 8}
				// gives "abcd", "efgh", "ij".
				if (offset > start && offset < row.length()) {
					visual.add(row.substring(start, offset));
					start = offset;
				}
			}
			// Each row yields at least one piece, so an empty row stays one visual row.
			visual.add(row.substring(start));
		}
		return visual;
	}

	/** The text that was displaced from the cursor's line, or {@code null}. */
	public static @Nullable IRegion movedText(IDocument document, GhostText ghost, List<MiningSpec> layout)
			throws BadLocationException {
		return layout.stream().anyMatch(spec -> spec.moved() > 0) ? restOfLine(document, ghost.anchor()) : null;
	}

	private static @Nullable IRegion restOfLine(IDocument document, int offset) throws BadLocationException {
		IRegion line = document.getLineInformationOfOffset(offset);
		int lineEnd = line.getOffset() + line.getLength();
		// The line region excludes the delimiter, so a cursor at the line end gives null, not the
		// line break.
		return lineEnd > offset ? new Region(offset, lineEnd - offset) : null;
	}

	private static void addRows(String[] lines, int tabWidth, boolean movedFollows, List<String> rows) {
		int continuationLines = lines.length - 1;
		// At most MAX_ROWS rows result. 40 continuation lines show 29 plus a summary for 11;
		// exactly 30 show all 30 with no summary.
		int shown = continuationLines > MAX_ROWS ? MAX_ROWS - 1 : continuationLines;
		for (int i = 1; i <= shown; i++) {
			rows.add(sanitize(expandTabs(lines[i], 0, tabWidth)));
		}
		if (shown < continuationLines) {
			String more = NLS.bind(Messages.InlineCompletion_moreLines, continuationLines - shown);
			// separate the summary from the moved text that follows it
			rows.add(movedFollows ? more + ' ' : more);
		}
	}

	/**
	 * The displaced rest as drawn: expanded from {@code startColumn} and capped at
	 * {@link #MAX_FIRST_ROW_LENGTH} columns.
	 */
	private static String movedRow(String rest, int startColumn, int tabWidth) {
		// sanitize replaces characters one for one, so before capping the length equals the
		// tab-expanded length.
		String row = sanitize(expandTabs(rest, startColumn, tabWidth));
		return row.length() > MAX_FIRST_ROW_LENGTH ? row.substring(0, MAX_FIRST_ROW_LENGTH) + '\u2026' : row;
	}

	/**
	 * For each drawn cell of {@link #movedRow}: the source offset within {@code rest} it is
	 * expanded from, {@code -1} for the ellipsis. A tab that had only part of its range drawn
	 * before the cap keeps that source.
	 */
	public static int[] movedRowSources(String rest, int startColumn, int tabWidth) {
		// This has the same length as movedRow's result, the ellipsis included.
		int[] sources = new int[movedRow(rest, startColumn, tabWidth).length()];
		int column = startColumn;
		int capped = expandTabs(rest, startColumn, tabWidth).length();
		if (capped > MAX_FIRST_ROW_LENGTH) {
			capped = MAX_FIRST_ROW_LENGTH;
		}
		int drawn = 0;
		// Each source character fills the cells up to its target column. Rest "a\tb" from column 2
		// with tab width 4 gives sources {0, 1, 2}.
		for (int i = 0; i < rest.length() && drawn < capped; i++) {
			int target = rest.charAt(i) == '\t' ? nextTabStop(column, tabWidth) : column + 1;
			while (column < target && drawn < capped) {
				sources[drawn++] = i;
				column++;
			}
		}
		// the ellipsis behind the cap
		while (drawn < sources.length) {
			// This only runs for a capped row, the one case where the result is longer than the
			// drawn cells.
			sources[drawn++] = -1;
		}
		return sources;
	}

	/** Visual column width of {@code text} in a layout whose tabs advance by {@code tabWidth}. */
	public static int visualColumn(String text, int tabWidth) {
		int column = 0;
		for (int i = 0; i < text.length(); i++) {
			column = text.charAt(i) == '\t' ? nextTabStop(column, tabWidth) : column + 1;
		}
		return column;
	}

	/** Expands tabs to the spaces that reach the next tab stop, assuming tabs at multiples of {@code tabWidth}. */
	public static String expandTabs(String text, int indent, int tabWidth) {
		// The same string is returned when there is nothing to expand.
		if (text.indexOf('\t') < 0) {
			return text;
		}
		StringBuilder expanded = new StringBuilder(text.length() + 8);
		int column = indent;
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			if (character == '\t') {
				int next = nextTabStop(column, tabWidth);
				expanded.repeat(' ', next - column);
				column = next;
			} else {
				expanded.append(character);
				column++;
			}
		}
		return expanded.toString();
	}

	private static int nextTabStop(int column, int tabWidth) {
		// A non-positive tab width treats a tab as one column; otherwise column 5 with width 4
		// goes to 8.
		return tabWidth <= 0 ? column + 1 : (column / tabWidth + 1) * tabWidth;
	}

	/**
	 * Makes control characters visible (U+2400 block) and neutralizes bidirectional formatting
	 * controls, which would otherwise reverse-draw whatever follows in the line.
	 */
	public static String sanitize(String text) {
		StringBuilder sanitized = null;
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			char replacement;
			// U+0000 to U+001F map to the Control Pictures U+2400 to U+241F. Each replacement is
			// one char, so lengths and column positions are kept.
			if (character < 0x20) {
				replacement = (char) (0x2400 + character);
			} else if (character == 0x7f) {
				// DEL has its control picture at U+2421.
				replacement = 0x2421;
			} else if (character >= 0x202a && character <= 0x202e || character >= 0x2066 && character <= 0x2069) {
				replacement = 0xfffd; // bidi formatting controls would reverse the drawn text
			} else if (sanitized != null) {
				sanitized.append(character);
				continue;
			} else {
				continue;
			}
			// The builder is created only on the first replacement; text with nothing to replace
			// is returned as is.
			if (sanitized == null) {
				sanitized = new StringBuilder(text.length()).append(text, 0, i);
			}
			sanitized.append(replacement);
		}
		return sanitized != null ? sanitized.toString() : text;
	}
}
