/*
 * Find bar for an ITextViewer that lives in a GridLayout parent, takes no space while hidden, and
 * selects matches in the viewer's document. recount() gathers every match offset and length into
 * two parallel sorted arrays. Typing, toggles and document edits only mark that cache dirty, and
 * navigate() recounts lazily before it binary-searches the arrays for the next or previous match
 * relative to the current selection. While the bar is visible, document edits are coalesced into
 * one delayed recount on the UI thread. updateLabel() builds the result text from the cached
 * count, the flags and the selection.
 */
package org.eclipse.lsp4e.ui.explorer.detail;

import java.util.Arrays;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.Region;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.ui.Messages;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/** Editor-style find bar for a text viewer that can be shown and hidden. */
public class FindReplaceOverlay extends Composite {

	/** Stop collecting match offsets past this many matches. */
	private static final int MAX_MATCHES = 10000;
	/** Delay between a document change and the recount. */
	private static final int RECOUNT_DELAY_MS = 250;

	private final ITextViewer viewer;
	private final Display display;
	/**
	 * Shared GridData whose exclude flag open() and close() toggle, so the hidden bar takes no
	 * room in the parent's GridLayout.
	 */
	private final GridData layoutData = GridDataFactory.fillDefaults().grab(true, false).create();

	private Text searchText;
	private Label resultLabel;
	private ToolItem caseButton;
	private ToolItem wordButton;
	private ToolItem regexButton;
	/**
	 * Only the first matchCount entries are valid; offsets ascend because each search starts past
	 * the previous match, which the binary searches depend on.
	 */
	private int[] matchOffsets = new int[0];
	private int[] matchLengths = new int[0];
	private int matchCount;
	/**
	 * Set when collection stopped at MAX_MATCHES, so the label shows a capped total instead of an
	 * exact one.
	 */
	private boolean countCapped;
	private boolean invalidPattern;
	/**
	 * True when the cached matches may be stale; it starts true so the first navigation counts.
	 */
	private boolean dirty = true;
	/**
	 * At most one timer is pending, so a burst of edits yields a single recount.
	 */
	private boolean recountScheduled;

	private final IDocumentListener documentListener = new IDocumentListener() {
		@Override
		public void documentAboutToBeChanged(DocumentEvent event) {
			// nothing to do
		}
		
		@Override
		public void documentChanged(DocumentEvent event) {
			// Edits only invalidate the cache; a hidden bar recounts on its next open or
			// navigation.
			dirty = true;
			if (isVisible()) {
				scheduleRecount();
			}
		}
	};

	public FindReplaceOverlay(Composite parent, ITextViewer viewer) {
		super(parent, SWT.NONE);
		this.viewer = viewer;
		this.display = parent.getDisplay();
		GridLayoutFactory.fillDefaults().numColumns(4).margins(6, 3).spacing(4, 0).applyTo(this);
		layoutData.exclude = true;
		setLayoutData(layoutData);
		setVisible(false);
		createSearchField();
		createResultLabel();
		createActionButtons();
		createCloseButton();

		// The listener goes on the document present at construction; the dispose listener removes
		// it from the viewer's document at that time.
		IDocument document = viewer.getDocument();
		if (document != null) {
			document.addDocumentListener(documentListener);
		}
		addDisposeListener(e -> {
			IDocument doc = viewer.getDocument();
			if (doc != null) {
				doc.removeDocumentListener(documentListener);
			}
		});
	}

	private void createSearchField() {
		searchText = new Text(this, SWT.SINGLE | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		GridDataFactory.fillDefaults().grab(true, false).hint(250, SWT.DEFAULT).applyTo(searchText);
		searchText.setMessage(Messages.explorer_find_placeholder);
		// Typing searches from the selection start, so a match already selected under the caret
		// stays selected while the query is extended.
		searchText.addModifyListener(e -> {
			dirty = true;
			navigate(true, true);
		});
		searchText.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
				// Enter steps forward and Shift+Enter steps backward; clearing doit keeps the key
				// from the field's default handling.
				navigate((e.stateMask & SWT.SHIFT) == 0, false);
				e.doit = false;
			} else if (e.keyCode == SWT.ESC) {
				close();
				e.doit = false;
			}
		});
	}

	private void createResultLabel() {
		resultLabel = new Label(this, SWT.NONE);
		GridDataFactory.fillDefaults().hint(90, SWT.DEFAULT).align(SWT.BEGINNING, SWT.CENTER).applyTo(resultLabel);
	}

	private void createActionButtons() {
		ToolBar toolbar = new ToolBar(this, SWT.FLAT);
		ToolItem previous = new ToolItem(toolbar, SWT.PUSH);
		previous.setText("\u2191"); //$NON-NLS-1$
		previous.setToolTipText(Messages.explorer_find_previousTooltip);
		previous.addListener(SWT.Selection, e -> navigate(false, false));
		ToolItem next = new ToolItem(toolbar, SWT.PUSH);
		next.setText("\u2193"); //$NON-NLS-1$
		next.setToolTipText(Messages.explorer_find_nextTooltip);
		next.addListener(SWT.Selection, e -> navigate(true, false));
		new ToolItem(toolbar, SWT.SEPARATOR);
		caseButton = createToggle(toolbar, "Aa", Messages.explorer_find_matchCase); //$NON-NLS-1$
		wordButton = createToggle(toolbar, "Ab", Messages.explorer_find_matchWholeWord); //$NON-NLS-1$
		regexButton = new ToolItem(toolbar, SWT.CHECK);
		regexButton.setText(".*"); //$NON-NLS-1$
		regexButton.setToolTipText(Messages.explorer_find_useRegex);
		regexButton.addListener(SWT.Selection, e -> {
			boolean useRegex = regexButton.getSelection();
			if (useRegex) {
				// whole-word matching is not offered together with regex search
				wordButton.setSelection(false);
			}
			// While regex is on, the word toggle stays disabled, and recount() ignores it anyway.
			wordButton.setEnabled(!useRegex);
			dirty = true;
			navigate(true, true);
		});
	}

	private ToolItem createToggle(ToolBar toolbar, String text, String tooltip) {
		ToolItem item = new ToolItem(toolbar, SWT.CHECK);
		item.setText(text);
		item.setToolTipText(tooltip);
		item.addListener(SWT.Selection, e -> {
			dirty = true;
			navigate(true, true);
		});
		return item;
	}

	private void createCloseButton() {
		ToolBar closeToolbar = new ToolBar(this, SWT.FLAT);
		ToolItem close = new ToolItem(closeToolbar, SWT.PUSH);
		close.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ELCL_REMOVE));
		close.setToolTipText(Messages.explorer_find_closeTooltip);
		close.addListener(SWT.Selection, e -> close());
	}

	/** Shows the overlay; prefills {@code initialText} when non-null. */
	public void open(String initialText) {
		// Un-exclude before laying out so the parent reserves space; setting the text fires the
		// modify listener, which already navigates.
		layoutData.exclude = false;
		setVisible(true);
		getParent().layout(true, true);
		if (initialText != null) {
			searchText.setText(initialText);
		}
		searchText.setFocus();
		searchText.selectAll();
		// Recount explicitly, because without initial text the modify listener does not fire.
		dirty = true;
		recount();
		updateLabel();
	}

	public void close() {
		setVisible(false);
		layoutData.exclude = true;
		getParent().layout(true, true);
		viewer.getTextWidget().setFocus();
	}

	private void scheduleRecount() {
		if (recountScheduled) {
			return;
		}
		recountScheduled = true;
		// Runs on the UI thread after the delay; if the bar was disposed or hidden meanwhile it
		// does nothing, and dirty stays set for the next navigation.
		display.timerExec(RECOUNT_DELAY_MS, () -> {
			recountScheduled = false;
			if (!isDisposed() && isVisible()) {
				recount();
				updateLabel();
			}
		});
	}

	private void recount() {
		// Flags reset first, so an empty query or a missing document leaves zero matches and no
		// error state.
		dirty = false;
		matchCount = 0;
		countCapped = false;
		invalidPattern = false;
		String query = searchText.getText();
		IDocument document = viewer.getDocument();
		if (query.isEmpty() || document == null) {
			return; // empty query / no document -> no matches
		}
		// The arrays start at 64 slots and double when full; for example, the 65th match grows
		// them to 128.
		int[] offsets = new int[64];
		int[] lengths = new int[64];
		boolean caseSensitive = caseButton.getSelection();
		boolean useRegex = regexButton.getSelection();
		boolean wholeWord = !useRegex && wordButton.getSelection();
		try {
			FindReplaceDocumentAdapter adapter = new FindReplaceDocumentAdapter(document);
			int offset = 0;
			while (offset < document.getLength()) {
				// Searches forward from offset; a null result means no further match.
				IRegion match = adapter.find(offset, query, true, caseSensitive, wholeWord, useRegex);
				if (match == null) {
					break;
				}
				if (matchCount == offsets.length) {
					offsets = Arrays.copyOf(offsets, matchCount * 2);
					lengths = Arrays.copyOf(lengths, matchCount * 2);
				}
				offsets[matchCount] = match.getOffset();
				lengths[matchCount] = match.getLength();
				matchCount++;
				// The 10000th match sets countCapped and stops, so no more than MAX_MATCHES
				// entries are kept.
				if (matchCount >= MAX_MATCHES) {
					countCapped = true;
					break;
				}
				// advance at least one character so empty matches do not repeat
				offset = match.getOffset() + Math.max(1, match.getLength());
			}
		} catch (PatternSyntaxException e) {
			// An invalid regex makes the label show the invalid-pattern message rather than no
			// results.
			invalidPattern = true;
			matchCount = 0;
		} catch (BadLocationException e) {
			// log it and show "no matches"
			LanguageServerPlugin.logError(e);
			matchCount = 0;
		}
		// Published even after a failure; matchCount 0 then leaves their contents unused.
		matchOffsets = offsets;
		matchLengths = lengths;
	}

	/** Navigates to the next ({@code forward}) or previous match. */
	private void navigate(boolean forward, boolean fromSelectionStart) {
		// An empty query clears the count but leaves dirty set, so the next non-empty query
		// recounts.
		if (searchText.getText().isEmpty()) {
			matchCount = 0;
			dirty = true;
			updateLabel();
			return;
		}
		if (dirty) {
			recount();
		}
		if (matchCount == 0) {
			updateLabel();
			return;
		}
		Point selection = viewer.getSelectedRange();
		int index;
		if (forward) {
			// with a selected match, search past its start so the next match is found
			int from = (fromSelectionStart || selection.y <= 0) ? selection.x : selection.x + 1;
			index = firstMatchAtOrAfter(from);
			if (index < 0) {
				index = 0;
			}
		} else {
			// Going backward from a selection at 20 lands on 10; if no match starts before the
			// selection, it wraps to the last match.
			index = lastMatchBefore(selection.x);
			if (index < 0) {
				index = matchCount - 1;
			}
		}
		reveal(index);
	}

	/** Exposes, selects and reveals the match at {@code index}. */
	private void reveal(int index) {
		int offset = matchOffsets[index];
		int length = matchLengths[index];
		if (viewer instanceof ITextViewerExtension5 extension) {
			// Asks the viewer to make the model range visible in its widget before selecting it.
			extension.exposeModelRange(new Region(offset, length));
		}
		viewer.setSelectedRange(offset, length);
		viewer.revealRange(offset, length);
		updateLabel();
	}

	/** Index of the first match starting at or after {@code offset}, or -1 if none. */
	private int firstMatchAtOrAfter(int offset) {
		// Lower-bound binary search, where the unsigned shift keeps low + high from overflowing.
		// For offsets 10, 20, 30, an offset of 15 returns 1 and 31 returns -1.
		int low = 0, high = matchCount;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (matchOffsets[mid] < offset) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low < matchCount ? low : -1;
	}

	/** Index of the last match starting strictly before {@code offset}, or -1 if none. */
	private int lastMatchBefore(int offset) {
		int first = firstMatchAtOrAfter(offset);
		// For offsets 10, 20, 30: offset 20 gives first 1 and so index 0; offset 5 gives first 0
		// and so -1; offset 40 gives first -1 and so index 2.
		int index = first < 0 ? matchCount - 1 : first - 1;
		return index >= 0 ? index : -1;
	}

	/** Index of the match covering the current selection, or -1. */
	private int currentIndex() {
		Point selection = viewer.getSelectedRange();
		// The selection must start exactly at a match offset and have that match's length;
		// otherwise the label shows only the total.
		int index = Arrays.binarySearch(matchOffsets, 0, matchCount, selection.x);
		return (index >= 0 && matchLengths[index] == selection.y) ? index : -1;
	}

	private void updateLabel() {
		if (isDisposed()) {
			return;
		}
		if (searchText.getText().isEmpty()) {
			resultLabel.setText(""); //$NON-NLS-1$
			resultLabel.setForeground(null);
			return;
		}
		if (invalidPattern || matchCount == 0) {
			resultLabel.setText(invalidPattern ? Messages.explorer_find_invalidPattern
					: Messages.explorer_find_noResults);
			resultLabel.setForeground(JFaceResources.getColorRegistry().get(JFacePreferences.ERROR_COLOR));
			return;
		}
		resultLabel.setForeground(null);
		// The capped text mirrors MAX_MATCHES.
		String total = countCapped ? "10000+" : Integer.toString(matchCount); //$NON-NLS-1$
		int current = currentIndex();
		// The position is 1-based, so index 2 displays as match 3 of the total.
		resultLabel.setText(current >= 0
				? NLS.bind(Messages.explorer_find_matchOf, Integer.valueOf(current + 1), total)
				: NLS.bind(Messages.explorer_find_matchResults, total));
	}
}
