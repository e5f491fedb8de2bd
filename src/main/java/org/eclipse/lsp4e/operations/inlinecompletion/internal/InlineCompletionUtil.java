/*
 * Measures how many characters of a completion text form the next token or the next line.
 * getWordLength first asks the word detector, then tries a run of spaces, a complete quoted
 * string, a listed two-character token or a surrogate pair, and otherwise falls back to one
 * character. It returns 0 only when the offset is at or past the end. getLineLength counts up to
 * and including the first \n, \r or \r\n.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.rules.IWordDetector;

/**
 * Helpers for splitting inline completion text into words and lines.
 */
public final class InlineCompletionUtil {

    private static final List<String> TWO_CHAR_WORDS = List.of(":=", "=>", "!=", "--", "/*", "*/", "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    private static final int TWO_CHAR_LENGTH = 2;
    /**
     * Matches an opening quote, then plain characters excluding backslash, quote and line breaks,
     * then any backslash escapes, then the closing quote. Possessive quantifiers avoid
     * backtracking, and an unterminated string or one broken by a line break does not match.
     */
    private static final Pattern SINGLE_QUOTED_STRING = Pattern.compile("'[^'\\\\\\r\\n]*+(?:\\\\.[^'\\\\\\r\\n]*+)*+'");
    private static final Pattern DOUBLE_QUOTED_STRING = Pattern.compile("\"[^\"\\\\\\r\\n]*+(?:\\\\.[^\"\\\\\\r\\n]*+)*+\"");

    private InlineCompletionUtil() {
    }

    /**
     * Gets the code completion's word length using the value from {@link IWordDetector#isWordStart} or infers based on
     * surrounding whitespace and common 2-char words.
     */
    public static int getWordLength(String text, IWordDetector wordDetector) {
        return getWordLength(text, 0, wordDetector);
    }

    /** Offset-based variant of {@link #getWordLength(String, IWordDetector)}. */
    public static int getWordLength(String text, int offset, IWordDetector wordDetector) {
        if (text.length() <= offset) {
            return 0;
        }
        // The detector takes priority: with an identifier detector, "foo bar" yields 3 before any
        // other rule is tried.
        int detectedWordLength = getDetectedWordLength(text, offset, wordDetector);
        if (detectedWordLength > 0) {
            return detectedWordLength;
        }
        char ch = text.charAt(offset);
        if (ch == ' ') {
            // Example: "   x" yields 3.
            return countSpaces(text, offset);
        }
        if (ch == '\'' || ch == '"') {
            Pattern quoteRx = ch == '\'' ? SINGLE_QUOTED_STRING : DOUBLE_QUOTED_STRING;
            // region plus lookingAt anchors the match at offset without requiring the rest of the
            // text to match, so 'a\'b' c yields 6. A failed match falls through to 1.
            Matcher match = quoteRx.matcher(text).region(offset, text.length());
            if (match.lookingAt()) {
                return match.end() - offset;
            }
        } else if (offset + 1 < text.length()
                && (TWO_CHAR_WORDS.contains(text.substring(offset, offset + TWO_CHAR_LENGTH))
                || Character.isSurrogatePair(ch, text.charAt(offset + 1)))) {
            // Also consumes \r\n as one unit, and keeps a supplementary character's two UTF-16
            // halves together.
            return TWO_CHAR_LENGTH;
        }
        return 1;
    }

    /**
     * Gets the line text length, including the trailing EOL mark if present.
     */
    public static int getLineLength(String text) {
        int index = 0;
        for (; index < text.length(); ++index) {
            char ch = text.charAt(index);
            if (ch == '\n') {
                return index + 1;
            } else if (ch == '\r') {
                // Example: "ab\r\ncd" returns 4, "ab\rcd" returns 3 and "ab\ncd" returns 3.
                return index + 1 < text.length() && text.charAt(index + 1) == '\n' ? index + 2 : index + 1;
            }
        }
        // When the text has no line break, its whole length is returned, and an empty string gives
        // 0.
        return index;
    }

    private static int getDetectedWordLength(String text, int offset, IWordDetector wordDetector) {
        if (!wordDetector.isWordStart(text.charAt(offset))) {
            return 0;
        }
        // isWordStart has already passed, so the result is at least 1.
        int index = offset + 1;
        while (index < text.length() && wordDetector.isWordPart(text.charAt(index))) {
            ++index;
        }
        return index - offset;
    }

    private static int countSpaces(String text, int start) {
        int index = start;
        while (index < text.length() && text.charAt(index) == ' ') {
            ++index;
        }
        return index - start;
    }
}
