/*
 * Shows a growing stream of trace entries, from a subclass's snapshot and from live pushes, in a
 * read-only text viewer. Producers on any thread add to a concurrent queue, and a single scheduled
 * drain on the UI thread polls it. The drain drops entries whose seq is not above lastSeq and
 * appends the rest in one document edit. Appending records per-entry lengths, fold regions and
 * level tint ranges, then trims the oldest entries once a cap plus its slack is exceeded, rebasing
 * stored offsets by the removed character count. Level tints are merged into each repaint by a
 * presentation listener, and loadHistory and drain both advance the shared lastSeq and count
 * before notifying the count listener.
 */
package org.eclipse.lsp4e.ui.explorer.detail;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.ui.Messages;
import org.eclipse.lsp4e.ui.explorer.traces.LSPTraceFoldingStrategy;
import org.eclipse.lsp4e.ui.explorer.traces.LogLevel;
import org.eclipse.lsp4e.ui.explorer.traces.TraceEntry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;

/**
 * A detail tab rendering append-only entries as a read-only text. Entries are pushed from any
 * thread via {@link #enqueue}, drained on the UI thread in batches on a short debounce, and
 * deduplicated by their sequence number so the history/live handoff does not duplicate a record.
 * Scrolling is pin-to-bottom by default: the view follows the newest entry only while it is
 * scrolled to the bottom.
 */
public abstract class AbstractEntryTab extends Composite implements IDetailTab {

	/**
	 * Sentinel entry enqueued by {@link #enqueueClear()} to reset the display in stream order.
	 */
	private static final TraceEntry CLEAR = new TraceEntry(-1L, ""); //$NON-NLS-1$

	/**
	 * Entries are appended to the document in batches on a short debounce so a high-rate stream
	 * costs one document/layout/repaint pass per batch instead of per entry.
	 */
	private static final int DRAIN_DELAY_MS = 50;
	/** Maximum number of entries kept after a trim. */
	private static final int MAX_ENTRIES = 2000;
	/** Maximum number of characters kept after a trim. */
	private static final long MAX_CHARACTERS = 4_000_000L;
	/** Amortized trim slack: the current content may exceed the caps by this much before a trim. */
	private static final int TRIM_SLACK_ENTRIES = 200;
	/**
	 * With these slacks the entry trim fires at 2,201 entries and cuts back to 2,000, so roughly
	 * every 201 further entries cost one trim. The character trim fires above 4,400,000
	 * characters.
	 */
	private static final int TRIM_SLACK_CHARS = 400_000;

	/**
	 * Stored for subclasses; this class never reads it.
	 */
	protected final String instanceKey;

	/**
	 * Captured once from the parent so that scheduleDrain, running on producer threads, can post
	 * work without touching this widget.
	 */
	private final Display display;
	/**
	 * The only text model: appends, trims and clears all edit it, and the viewer and the folding
	 * strategy both work on it.
	 */
	private final Document document = new Document();
	/**
	 * A ProjectionViewer when the tab is foldable, otherwise a plain SourceViewer.
	 */
	private final SourceViewer viewer;
	/** Ruler holding the line numbers, which can be switched off via its context menu. */
	private final CompositeRuler ruler = new CompositeRuler();
	/**
	 * Added to the ruler at index 0 in the constructor, removed and re-added by the ruler menu,
	 * and recolored by applyEditorStyle.
	 */
	private final LineNumberRulerColumn lineNumbers = new LineNumberRulerColumn();
	/**
	 * Created after the viewer and moved above its control so it paints over the text.
	 */
	private final FindReplaceOverlay findOverlay;
	/** Fold strategy for foldable tabs, or null for plain-text tabs. */
	private final LSPTraceFoldingStrategy folding;
	/** Folding support; null exactly when {@link #folding} is null. */
	private final ProjectionSupport projectionSupport;
	/** Current-line painter on the message/trace text. */
	private final SourceViewerDecorationSupport decorationSupport;
	/**
	 * Kept in a field so the dispose listener can remove the very same instance from both the
	 * preference store and the font registry.
	 */
	private final IPropertyChangeListener styleListener;

	/** Entries awaiting the next drain; may be added from any thread. */
	private final Queue<TraceEntry> pending = new ConcurrentLinkedQueue<>();
	/**
	 * True from the moment a drain is requested until drain starts, so a burst of enqueue calls
	 * posts only one asyncExec/timerExec chain.
	 */
	private final AtomicBoolean drainScheduled = new AtomicBoolean();

	/** Character lengths of the appended entries, oldest first, for O(removed) trimming. */
	private final ArrayDeque<Integer> entryLengths = new ArrayDeque<>();
	/**
	 * Level tints keyed by the style range's current start offset in the document. Level rows are
	 * colored through this presentation merge instead of {@code StyleRange}s baked into the text
	 * widget; after a trim the stored ranges are rebased by {@link #shiftLevelStyles(int)}.
	 */
	private final NavigableMap<Integer, StyleRange> levelStyles = new TreeMap<>();
	/**
	 * Highest seq rendered so far; both loadHistory and drain drop entries at or below it.
	 * Starting at -1 lets seq 0 through, and resetDisplay keeps it, so after a clear only higher
	 * seqs appear.
	 */
	private long lastSeq = -1;
	/**
	 * Entries added since the last reset; trim never lowers it, so it can exceed the number of
	 * entries still in the document.
	 */
	private int count;
	/**
	 * Single listener; a later setCountListener call replaces the earlier one.
	 */
	private @Nullable IntConsumer countListener;

	/**
	 * The foldable flag picks the viewer type and decides whether folding and projection support
	 * exist; both stay null for plain tabs.
	 */
	protected AbstractEntryTab(final Composite parent, final String instanceKey, final boolean foldable) {
		super(parent, SWT.NONE);
		this.instanceKey = instanceKey;
		this.display = parent.getDisplay();
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(this);

		// Line numbers sit in a composite ruler; foldable tabs use a projection viewer.
		this.ruler.addDecorator(0, this.lineNumbers);
		final SourceViewer created;
		final ProjectionViewer projectable;
		final int styles = SWT.V_SCROLL | SWT.H_SCROLL;
		// The projection viewer gets the shared ruler but no overview ruler.
		if (foldable) {
			projectable = new ProjectionViewer(this, this.ruler, null, false, styles);
			created = projectable;
		} else {
			projectable = null;
			created = new SourceViewer(this, this.ruler, styles);
		}
		this.viewer = created;
		this.viewer.configure(createViewerConfiguration());
		this.viewer.setEditable(false);
		// Every presentation update passes through applyLevelColors, which is how level tints
		// reach the screen.
		this.viewer.addTextPresentationListener(this::applyLevelColors);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this.viewer.getControl());

		final var annotationAccess = new DefaultMarkerAnnotationAccess();
		if (projectable != null) {
			// Foldable tabs set the document together with an annotation model; the folding
			// strategy below is built on the viewer's projection annotation model.
			projectable.setDocument(this.document, new AnnotationModel());
			this.projectionSupport = new ProjectionSupport(projectable, annotationAccess, EditorsUI.getSharedTextColors());
			this.projectionSupport.install();
			projectable.enableProjection();
			// Built only after projection support is installed and projection is enabled.
			this.folding = new LSPTraceFoldingStrategy(projectable.getProjectionAnnotationModel(), this.document);
		} else {
			this.viewer.setDocument(this.document);
			this.projectionSupport = null;
			this.folding = null;
		}
		// The "highlight current line" painter, following the editor preferences.
		this.decorationSupport = new SourceViewerDecorationSupport(this.viewer, null, annotationAccess, EditorsUI.getSharedTextColors());
		// No overview ruler is passed; only the current-line painter is configured, keyed to the
		// editor preferences.
		this.decorationSupport.setCursorLinePainterPreferenceKeys(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE, AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE_COLOR);
		this.decorationSupport.install(EditorsUI.getPreferenceStore());

		this.findOverlay = new FindReplaceOverlay(this, this.viewer);
		this.findOverlay.moveAbove(this.viewer.getControl());
		createRulerContextMenu();
		// First application of the style; the listener below repeats it on later changes.
		applyEditorStyle();

		// Re-applies the general text editor style when the editor preferences or fonts change.
		this.styleListener = event -> this.display.asyncExec(() -> {
			// The listener may fire on any thread, so the work hops to the UI thread, and the tab
			// may already be disposed by the time the runnable runs.
			if (!isDisposed()) {
				applyEditorStyle();
			}
		});
		EditorsUI.getPreferenceStore().addPropertyChangeListener(this.styleListener);
		JFaceResources.getFontRegistry().addListener(this.styleListener);

		// Unregisters the global listeners and disposes the decoration and projection supports
		// together with this composite.
		addDisposeListener(event -> {
			EditorsUI.getPreferenceStore().removePropertyChangeListener(this.styleListener);
			JFaceResources.getFontRegistry().removeListener(this.styleListener);
			this.decorationSupport.dispose();
			if (this.projectionSupport != null) {
				this.projectionSupport.dispose();
			}
		});
	}

	/**
	 * @return the source-viewer configuration for this tab's text area; subclasses may override
	 */
	protected SourceViewerConfiguration createViewerConfiguration() {
		// A default configuration with no custom behavior.
		return new SourceViewerConfiguration();
	}

	/**
	 * Copies the general text-editor properties (font, colors, line-number color) from the shared
	 * preference store into the message/trace text.
	 */
	private void applyEditorStyle() {
		final IPreferenceStore store = EditorsUI.getPreferenceStore();
		final StyledText text = this.viewer.getTextWidget();
		text.setFont(JFaceResources.getTextFont());
		text.setForeground(color(store, AbstractTextEditor.PREFERENCE_COLOR_FOREGROUND, AbstractTextEditor.PREFERENCE_COLOR_FOREGROUND_SYSTEM_DEFAULT));
		text.setBackground(color(store, AbstractTextEditor.PREFERENCE_COLOR_BACKGROUND, AbstractTextEditor.PREFERENCE_COLOR_BACKGROUND_SYSTEM_DEFAULT));
		text.setSelectionForeground(color(store, AbstractTextEditor.PREFERENCE_COLOR_SELECTION_FOREGROUND, AbstractTextEditor.PREFERENCE_COLOR_SELECTION_FOREGROUND_SYSTEM_DEFAULT));
		text.setSelectionBackground(color(store, AbstractTextEditor.PREFERENCE_COLOR_SELECTION_BACKGROUND, AbstractTextEditor.PREFERENCE_COLOR_SELECTION_BACKGROUND_SYSTEM_DEFAULT));
		this.lineNumbers.setForeground(EditorsUI.getSharedTextColors().getColor(PreferenceConverter.getColor(store, AbstractDecoratedTextEditorPreferenceConstants.EDITOR_LINE_NUMBER_RULER_COLOR)));
		// The ruler takes the text background so the line numbers blend with the text area.
		this.lineNumbers.setBackground(text.getBackground());
		// Forces a fresh presentation pass so applyLevelColors re-merges the tints under the new
		// colors.
		this.viewer.invalidateTextPresentation();
		this.viewer.getControl().redraw();
	}

	/**
	 * @return the editor color for the (custom, system default) preference pair: {@code null} (the
	 *         widget default) when the system default flag is set
	 */
	private static @Nullable Color color(final IPreferenceStore store, final String key, final String systemDefaultKey) {
		// Returning null hands the choice back to the widget's own default color.
		if (store.getBoolean(systemDefaultKey)) {
			return null;
		}
		return EditorsUI.getSharedTextColors().getColor(PreferenceConverter.getColor(store, key));
	}

	private void createRulerContextMenu() {
		// The check item starts selected because the constructor already added the line numbers;
		// re-adding at index 0 keeps them in the first column.
		final Menu menu = new Menu(this.ruler.getControl());
		final MenuItem showLineNumbers = new MenuItem(menu, SWT.CHECK);
		showLineNumbers.setText(Messages.explorer_showLineNumbers);
		showLineNumbers.setSelection(true);
		showLineNumbers.addListener(SWT.Selection, event -> {
			if (showLineNumbers.getSelection()) {
				this.ruler.addDecorator(0, this.lineNumbers);
			} else {
				this.ruler.removeDecorator(this.lineNumbers);
			}
		});
		this.ruler.getControl().setMenu(menu);
	}

	/** Opens the find overlay, seeded with the selection when it is a single line of at most 200 characters. */
	@Override
	public void openFind() {
		// For example, the selection "foo\nbar" is rejected and the overlay opens with null, as
		// does an empty or 201-character selection.
		final String selected = this.viewer.getTextWidget().getSelectionText();
		final boolean usable = !selected.isEmpty() && selected.length() <= 200 && selected.indexOf('\n') < 0 && selected.indexOf('\r') < 0;
		this.findOverlay.open(usable ? selected : null);
	}

	@Override
	public boolean supportsFolding() {
		// Plain tabs have no folding strategy, so the fold operations below do nothing for them.
		return this.folding != null;
	}

	@Override
	public void collapseAll() {
		if (this.folding != null) {
			this.folding.collapseAll();
		}
	}

	@Override
	public void expandAll() {
		if (this.folding != null) {
			this.folding.expandAll();
		}
	}

	/**
	 * @return whether the folding strategy currently collapses new regions, i.e. collapse-all is
	 *         in effect
	 */
	@Override
	public boolean isAllCollapsed() {
		// Plain tabs always report false.
		return this.folding != null && this.folding.isCollapseNewRegions();
	}

	@Override
	public void scrollToEnd() {
		revealEnd();
	}

	/** @return history entries, oldest first */
	protected abstract List<TraceEntry> snapshot();

	/** Renders the history entries not shown yet and scrolls to the end. */
	public void loadHistory() {
		// Assumes snapshot is ordered by seq: with lastSeq 5 and seqs 3..8, only 6, 7 and 8 are
		// appended. A lower seq appearing after a higher one is dropped. Passing forceFollow true
		// always scrolls to the end.
		final List<TraceEntry> initial = new ArrayList<>();
		for (final TraceEntry entry : snapshot()) {
			if (entry.seq() > this.lastSeq) {
				this.lastSeq = entry.seq();
				initial.add(entry);
			}
		}
		this.count += initial.size();
		append(initial, true);
		notifyCount();
	}

	/**
	 * Registers a listener for the entry count: it is called right away with the current count,
	 * then after each history load or drain.
	 */
	public void setCountListener(final IntConsumer listener) {
		// Calls back at once so the caller's display is correct even before the next load or
		// drain.
		this.countListener = listener;
		listener.accept(this.count);
	}

	private void notifyCount() {
		final IntConsumer listener = this.countListener;
		if (listener != null) {
			listener.accept(this.count);
		}
	}

	/** Appends a live record; safe to call from any thread. The append is debounced. */
	public void enqueue(final TraceEntry entry) {
		// Adding to the concurrent queue needs no lock; ordering and seq deduplication happen
		// later in drain.
		this.pending.add(entry);
		scheduleDrain();
	}

	/** Enqueues a display reset; live entries arriving after it start a fresh buffer. */
	public void enqueueClear() {
		// drain recognises the sentinel by identity, not by its seq.
		this.pending.add(CLEAR);
		scheduleDrain();
	}

	private void scheduleDrain() {
		// Only the caller that flips the flag from false to true posts a drain. If the display is
		// already gone, the flag is cleared and the entries stay queued.
		if (this.drainScheduled.compareAndSet(false, true)) {
			if (this.display.isDisposed()) {
				this.drainScheduled.set(false);
				return;
			}
			// timerExec must be called on the UI thread, so asyncExec first moves there and then
			// waits DRAIN_DELAY_MS, letting more entries pile up for the same batch.
			this.display.asyncExec(() -> {
				if (!isDisposed()) {
					this.display.timerExec(DRAIN_DELAY_MS, this::drain);
				}
			});
		}
	}

	private void drain() {
		// Cleared before polling, so an entry enqueued during this drain schedules a fresh one
		// instead of being stranded.
		this.drainScheduled.set(false);
		if (isDisposed()) {
			return;
		}
		final List<TraceEntry> batch = new ArrayList<>();
		TraceEntry entry;
		while ((entry = this.pending.poll()) != null) {
			// A clear drops whatever was batched before it and empties the display immediately.
			// The queue [a(seq 5), CLEAR, b(seq 6)] shows only b, with count 1.
			if (entry == CLEAR) {
				batch.clear();
				resetDisplay();
			} else if (entry.seq() > this.lastSeq) {
				this.lastSeq = entry.seq();
				batch.add(entry);
			}
		}
		// Added after any reset, so the count covers only entries since the last clear.
		this.count += batch.size();
		// Live batches follow the view only when the user is already at the bottom.
		append(batch, false);
		notifyCount();
	}

	private void resetDisplay() {
		// Folds are cleared before the text they cover is removed; lastSeq is deliberately left as
		// is.
		if (this.folding != null) {
			this.folding.clear();
		}
		this.document.set(""); //$NON-NLS-1$
		this.entryLengths.clear();
		this.levelStyles.clear();
		this.count = 0;
	}

	/**
	 * Appends all entries as one document edit, then trims to the caps while preserving collapsed
	 * folds and level styles. Unless {@code forceFollow}, the view only follows the new entries
	 * when it was scrolled to the bottom before the append.
	 */
	private void append(final List<TraceEntry> batch, final boolean forceFollow) {
		// An empty batch leaves document, scroll and folds untouched.
		if (batch.isEmpty()) {
			return;
		}
		final StyledText text = this.viewer.getTextWidget();
		// Measured before the edit, because after the new text is added the view would no longer
		// count as at the bottom.
		final boolean follow = forceFollow || isAtBottom();
		final var content = new StringBuilder();
		final List<Position> regions = new ArrayList<>();
		final List<StyleRange> levelRanges = new ArrayList<>();
		// New entries go at the current end, so every recorded offset is base plus the text built
		// so far.
		final int base = this.document.getLength();
		for (final TraceEntry entry : batch) {
			String entryText = entry.text();
			// Each entry is forced onto whole lines, and the stored length includes the added
			// newline, so trim cuts exactly at entry boundaries.
			if (!entryText.endsWith("\n")) { //$NON-NLS-1$
				entryText += '\n';
			}
			if (this.folding != null) {
				final int foldLength = foldableLength(entryText);
				if (foldLength > 0) {
					// A fold spans the whole entry, starting at its first character.
					regions.add(new Position(base + content.length(), foldLength));
				}
			}
			if (entry.level() != null) {
				// The tint is a foreground color with no background; LOG entries still get a range
				// with a null color.
				levelRanges.add(new StyleRange(base + content.length(), entryText.length(), levelColor(entry.level()), null));
			}
			this.entryLengths.addLast(entryText.length());
			content.append(entryText);
		}
		// Folds collapsed before the edit; they are re-asserted after the trim.
		final var collapsed = this.folding != null ? this.folding.collapsedFolds() : Set.<ProjectionAnnotation> of();
		// Redraw is suspended so the replace and the trim produce one repaint rather than two.
		text.setRedraw(false);
		try {
			this.document.replace(base, 0, content.toString());
			int removed;
			if (this.folding != null) {
				// Regions are registered before trim so that trim's removeRegionsBefore also sees
				// them. Collapsed state is re-asserted only after the trim has shifted everything.
				this.folding.restoreLastRegion();
				this.folding.addRegions(regions);
				removed = trim();
				this.folding.reassertCollapsed(collapsed);
			} else {
				removed = trim();
			}
			// Existing styles are rebased first. This batch's ranges still carry pre-trim offsets
			// and are rebased separately below, so adding them earlier would shift them twice.
			shiftLevelStyles(removed);
			// Register this batch's ranges at their post-trim offsets; they are applied per repaint.
			for (final StyleRange range : levelRanges) {
				// For example, a start of 4,300,050 with 400,000 removed becomes 3,900,050. Trim
				// removes whole entries, so a range either survives completely or goes negative.
				final int modelStart = range.start - removed;
				if (modelStart < 0) {
					continue; // trimmed off in this append
				}
				range.start = modelStart;
				this.levelStyles.put(modelStart, range);
				this.viewer.invalidateTextPresentation(modelStart, range.length);
			}
		} catch (final BadLocationException e) {
			// A failing edit is only logged, and the finally block still turns redraw back on.
			LanguageServerPlugin.logError(e);
		} finally {
			text.setRedraw(true);
		}
		// Scrolls after redraw is re-enabled so the jump lands on the final layout.
		if (follow) {
			revealEnd();
		}
	}

	/** @return the foreground color for the level, null for none */
	private Color levelColor(final LogLevel level) {
		// The switch covers every level, so it has no default branch.
		return switch (level) {
		case ERROR -> JFaceResources.getColorRegistry().get(org.eclipse.jface.preference.JFacePreferences.ERROR_COLOR);
		case WARNING -> this.display.getSystemColor(SWT.COLOR_DARK_YELLOW);
		case INFO -> this.display.getSystemColor(SWT.COLOR_DARK_BLUE);
		case LOG -> null;
		};
	}

	/** Rebases the level styles after the trim removed {@code removed} leading characters. */
	private void shiftLevelStyles(final int removed) {
		// Styles starting before removed belonged to dropped entries; tailMap keeps the rest. Keys
		// 0, 120 and 300 with 120 removed become 0 and 180.
		if (removed <= 0) {
			return;
		}
		final NavigableMap<Integer, StyleRange> shifted = new TreeMap<>();
		for (final Map.Entry<Integer, StyleRange> entry : this.levelStyles.tailMap(removed).entrySet()) {
			final StyleRange style = entry.getValue();
			style.start -= removed;
			// Key and style.start move together, so applyLevelColors can rely on them being equal.
			shifted.put(entry.getKey() - removed, style);
		}
		this.levelStyles.clear();
		this.levelStyles.putAll(shifted);
	}

	/** Merges the level tints overlapping the repainted region into the text presentation. */
	private void applyLevelColors(final TextPresentation presentation) {
		// Entries never overlap, so the floor key is the only range starting before the repaint
		// region that can reach into it. A range at 100 of length 50, under coverage 120..200, is
		// clipped to 120..150. Without a floor key the scan starts at coverageStart.
		if (this.levelStyles.isEmpty()) {
			return;
		}
		final IRegion coverage = presentation.getCoverage();
		if (coverage == null) {
			return;
		}
		final int coverageStart = coverage.getOffset();
		final int coverageEnd = coverageStart + coverage.getLength();
		final Integer floorKey = this.levelStyles.floorKey(coverageStart);
		final int fromKey = floorKey != null ? floorKey : coverageStart;
		for (final Map.Entry<Integer, StyleRange> entry : this.levelStyles.tailMap(fromKey).entrySet()) {
			final int start = entry.getKey();
			// Keys are sorted, so nothing past the region's end can overlap it.
			if (start >= coverageEnd) {
				break;
			}
			final StyleRange style = entry.getValue();
			final int end = start + style.length;
			final int clippedStart = Math.max(start, coverageStart);
			final int clippedEnd = Math.min(end, coverageEnd);
			// Skips a floor range that ends before the region starts.
			if (clippedEnd <= clippedStart) {
				continue;
			}
			// Clone so the stored range keeps its full extent.
			final StyleRange clipped = (StyleRange) style.clone();
			clipped.start = clippedStart;
			clipped.length = clippedEnd - clippedStart;
			presentation.mergeStyleRange(clipped);
		}
	}

	/**
	 * @return the entry's full length when it has a line break before its trailing line breaks,
	 *         otherwise 0 (one-line entries are not foldable)
	 */
	private static int foldableLength(final String entryText) {
		// Trailing line breaks are ignored: "a\nb\n" trims end to 3, its break at 1 is before
		// that, so it returns 4. "a\n" and "a\r\n" return 0.
		int end = entryText.length();
		while (end > 0 && (entryText.charAt(end - 1) == '\n' || entryText.charAt(end - 1) == '\r')) {
			end--;
		}
		final int firstLineBreak = entryText.indexOf('\n');
		final boolean hasBody = firstLineBreak >= 0 && firstLineBreak < end;
		return hasBody ? entryText.length() : 0;
	}

	/**
	 * Once the content exceeds a cap plus its slack, drops the oldest entries (always keeping at
	 * least one) until both the entry cap and the character cap hold, removing them from the
	 * document and folding model in one document edit. Returns the removed character length
	 * (0 for no trim).
	 */
	private int trim() throws BadLocationException {
		// Nothing is trimmed until one cap is exceeded by more than its slack; then both caps are
		// enforced.
		final int length = this.document.getLength();
		if (this.entryLengths.size() <= MAX_ENTRIES + TRIM_SLACK_ENTRIES && length <= MAX_CHARACTERS + TRIM_SLACK_CHARS) {
			return 0;
		}
		int remove = 0;
		// Whole entries are removed, oldest first. The last entry always remains, even when it
		// alone exceeds MAX_CHARACTERS.
		while (this.entryLengths.size() > 1 && (this.entryLengths.size() > MAX_ENTRIES || length - remove > MAX_CHARACTERS)) {
			remove += this.entryLengths.removeFirst();
		}
		if (remove > 0) {
			if (this.folding != null) {
				// Fold regions are dropped before the text they cover disappears.
				this.folding.removeRegionsBefore(remove);
			}
			this.document.replace(0, remove, ""); //$NON-NLS-1$
		}
		return remove;
	}

	/** @return whether the view is pinned to the newest entry, with one line of slack. */
	private boolean isAtBottom() {
		final StyledText text = this.viewer.getTextWidget();
		// The Math.max keeps at least one visible line even when the client area is shorter than a
		// line. Because entries always end with a newline, the last widget line is empty, which is
		// the one line of slack: with 100 lines, 20 visible and top index 79, 99 >= 99 holds.
		final int visibleLines = Math.max(1, text.getClientArea().height / text.getLineHeight());
		return text.getTopIndex() + visibleLines >= text.getLineCount() - 1;
	}

	private void revealEnd() {
		final StyledText text = this.viewer.getTextWidget();
		// Math.max keeps the index at 0 for an empty widget.
		text.setTopIndex(Math.max(0, text.getLineCount() - 1));
	}
}
