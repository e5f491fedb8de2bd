package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.ToIntFunction;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.filebuffers.IFileBufferListener;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IBlockTextSelection;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IMultiTextSelection;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextPresentationListener;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.ITextViewerExtension2;
import org.eclipse.jface.text.ITextViewerExtension4;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionListenerExtension2;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.source.ContentAssistantFacade;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.ISourceViewerExtension4;
import org.eclipse.jface.text.source.ISourceViewerExtension5;
import org.eclipse.lsp4e.LSPEclipseUtils;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4e.LanguageServers;
import org.eclipse.lsp4e.internal.CancellationSupport;
import org.eclipse.lsp4e.internal.CancellationUtil;
import org.eclipse.lsp4e.internal.FileBufferListenerAdapter;
import org.eclipse.lsp4e.internal.GhostTextRegistry;
import org.eclipse.lsp4e.internal.NullSafetyHelper;
import org.eclipse.lsp4e.operations.completion.LSCompletionProposal;
import org.eclipse.lsp4e.operations.inlinecompletion.CurrentCompletionInfo;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEvent;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventKind;
import org.eclipse.lsp4e.ui.Messages;
import org.eclipse.lsp4e.ui.UI;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.InlineCompletionContext;
import org.eclipse.lsp4j.InlineCompletionItem;
import org.eclipse.lsp4j.InlineCompletionList;
import org.eclipse.lsp4j.InlineCompletionParams;
import org.eclipse.lsp4j.InlineCompletionTriggerKind;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.InsertTextMode;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SelectedCompletionInfo;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.IME;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension2;

/** Per-editor controller: trigger decisions, fan-out, debounce and cancellation. */
public final class InlineCompletionController {

	private static final String VISIBLE_CONTEXT_ID = "org.eclipse.lsp4e.inlineCompletion.visible"; //$NON-NLS-1$

	/** What is currently painted. */
	private record Snapshot(GhostText ghost, int caret, List<GhostTextLayout.MiningSpec> specs, @Nullable IRegion moved) {
	}

	/** One server's answer to a request. */
	private record ServerResponse(LanguageServerWrapper wrapper,
			@Nullable Either<List<InlineCompletionItem>, InlineCompletionList> response, @Nullable Throwable error) {
	}

	/** The completion proposal the user's ghost text extends, at request time. */
	private record SelectedCompletion(int start, int end, String text) {
	}

	/**
	 * Everything in a {@link GhostTextLayout} that depends on the widget rather than the document
	 * or the session. A change in any of these re-lays out the shown snapshot.
	 */
	private record Geometry(int tabs, boolean wordWrap, int wrapWidth, @Nullable Font font) {
	}

	/**
	 * One entry per installed viewer, added by install() and removed by uninstall().
	 */
	private static final Map<ISourceViewer, InlineCompletionController> CONTROLLERS = new HashMap<>();

	/**
	 * Identifies a suggestion session, which may span several requests, and tracks when its ghost
	 * text was viewed.
	 */
	private static final class RequestInfo {
		final UUID uuid = UUID.randomUUID();
		final URI uri;
		/** Send time of the request whose candidates await their first paint; consumed when painted. */
		@Nullable
		Long viewDueSince;
		/** Set when the ghost text is painted; consumed by the next event that measures the time since. */
		@Nullable
		Long viewedAt;

		RequestInfo(final URI uri) {
			this.uri = uri;
		}

		/**
		 * Every event of the session carries its id and document URI.
		 */
		void fire(final InlineCompletionEventKind kind, @Nullable final String text, @Nullable final Long elapsedMillis) {
			InlineCompletionExtensions.getInstance().fireEvent(new InlineCompletionEvent(this.uuid, kind, this.uri, text, elapsedMillis));
		}

		/** Milliseconds since the ghost text was painted. @return {@code null} if not painted or already taken */
		@Nullable
		Long takeTimeSinceView() {
			// The time is handed out once: a second call returns null until the next paint. For
			// example, painted at t and taken 250 ms later gives 250.
			final Long since = this.viewedAt;
			this.viewedAt = null;
			return since == null ? null : Long.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - since.longValue()));
		}
	}

	/** A request awaiting responses; {@code edits} tracks how the document moved while it flew. */
	private static final class PendingRequest {
		final RequestInfo info;
		final String text;
		final int caret;
		final InlineCompletionTriggerKind triggerKind;
		final @Nullable SelectedCompletion selected;
		final CancellationSupport cancellation = new CancellationSupport();
		final long sentAt = System.nanoTime();
		/**
		 * Each entry is {offset, replaced length, inserted length} of an edit made while the
		 * request was in flight.
		 */
		final List<int[]> edits = new ArrayList<>();
		int remainingResponses;
		boolean cancelled;
		boolean viewScheduled;
		boolean reachedServer;
		boolean failed;
		boolean followUp;
		/** The document text at send time, built on first use. */
		private @Nullable Document sentDocument;

		PendingRequest(final RequestInfo info, final String text, final int caret, final InlineCompletionTriggerKind triggerKind, @Nullable final SelectedCompletion selected) {
			this.info = info;
			this.text = text;
			this.caret = caret;
			this.triggerKind = triggerKind;
			this.selected = selected;
		}

		/**
		 * The document is built only when a response with content arrives, and at most once per
		 * request.
		 */
		Document sentDocument() {
			Document document = this.sentDocument;
			if (document == null) {
				document = new Document(this.text);
				this.sentDocument = document;
			}
			return document;
		}
	}

	public static CurrentCompletionInfo getCurrentCompletionInfo() {
		// The answer needs the UI thread to find the active viewer; other threads get NONE.
		if (Display.getCurrent() == null) {
			return CurrentCompletionInfo.NONE;
		}
		final InlineCompletionController active;
		if (UI.getActiveTextViewer() instanceof final ISourceViewer activeViewer) {
			active = get(activeViewer);
		} else {
			active = null;
		}
		final Snapshot shown = active == null ? null : active.snapshot;
		final RequestInfo info = active == null ? null : active.sessionInfo;
		if (shown == null || info == null) {
			return CurrentCompletionInfo.NONE;
		}
		return new CurrentCompletionInfo(info.uuid, shown.ghost().candidate().text());
	}

	/**
	 * Re-publishes the status of the active editor's controller, or the initializing state when
	 * the active editor has none.
	 */
	public static void publishActiveEditorStatus() {
		final InlineCompletionController active;
		if (PlatformUI.isWorkbenchRunning() && UI.getActiveTextViewer() instanceof final ISourceViewer activeViewer) {
			active = get(activeViewer);
		} else {
			active = null;
		}
		if (active == null) {
			InlineCompletionStatus.getInstance().setState(InlineCompletionStatus.State.INITIALIZING);
		} else {
			active.refreshServerCapable();
			active.publishStatus();
		}
	}

	/** The controller registered for a source viewer, if any. */
	public static @Nullable InlineCompletionController get(@Nullable final ISourceViewer viewer) {
		return viewer == null ? null : CONTROLLERS.get(viewer);
	}

	private final ISourceViewer viewer;
	private final StyledText textWidget;
	private final Display display;
	private final @Nullable ITextEditor editor;

	private @Nullable IDocument document;
	private @Nullable InlineCompletionSession session;
	private @Nullable RequestInfo sessionInfo;
	private @Nullable Snapshot snapshot;
	/** The minings currently shown, and those they replaced; both are updated in place while the layout keeps its shape. */
	private List<GhostTextMinings.GhostMining> shownMinings = List.of();
	private List<GhostTextMinings.GhostMining> replacedMinings = List.of();
	private final List<Position> trackedPositions = new ArrayList<>();
	private @Nullable PendingRequest pending;
	/** Servers known to fail; their errors are logged once until a request succeeds again. */
	private final Set<LanguageServerWrapper> failingServers = new HashSet<>();
	/** Whether the last request that reached a language server failed. */
	private boolean lastRequestFailed;
	/** Whether some server of the document supports inline completion. */
	private boolean serverCapable;
	/** Whether cycling already asked the servers for more candidates in this session. */
	private boolean requestedAlternatives;
	private int caretBeforeChange;
	private boolean changeInProgress;
	/** Set while this controller itself applies a change, whose move, hide or event must not be acted upon. */
	private boolean applying;
	private boolean undoRedoInProgress; // an undo or redo is being performed
	private volatile boolean saving; // a save is in progress
	private boolean painted;
	private boolean refreshScheduled;
	private boolean disposed;
	/** Whether the widget last lost focus; the session ends and nothing is re-requested until it returns. */
	private boolean focusLost;
	private boolean noSuggestionsShown;
	/** Whether a completion proposal popup is open. */
	private boolean contentAssistActive;
	/** Whether the open completion session ended with a proposal being applied; read by the session-ended callback. */
	private boolean proposalApplied;
	/** The proposal selected in the open completion popup. */
	private @Nullable SelectedCompletion selectedCompletion;
	/** The selection and the candidates to continue with once the selected proposal is applied. */
	private @Nullable SelectedCompletion appliedSelection;
	private List<InlineCompletionCandidate> selectionCandidates = List.of();
	private @Nullable RequestInfo selectionInfo;

	/** The bottom margin before it was enlarged for end-of-document rows; {@code -1} when unchanged. */
	private int originalBottomMargin = -1;
	private @Nullable IContextActivation contextActivation;

	/** The debounced automatic request. */
	private final Runnable automaticTrigger = () -> request(InlineCompletionTriggerKind.Automatic, false);

	private final IDocumentListener documentListener = new IDocumentListener() {
		@Override
		public void documentAboutToBeChanged(final DocumentEvent event) {
			// caretBeforeChange is what EditKind.classify compares the edit offset against.
			if (Display.getCurrent() != display) {
				return; // only edits on the UI thread are tracked against the caret
			}
			caretBeforeChange = caretOffset();
			changeInProgress = true; // reset once afterDocumentChanged runs
		}

		@Override
		public void documentChanged(final DocumentEvent event) {
			if (Display.getCurrent() == display) {
				onDocumentChanged(event);
			} else if (!display.isDisposed()) {
				// A change from another thread cannot be related to the caret, so the session ends.
				display.asyncExec(() -> { if (!disposed) {
						clear();
					} });
			}
		}
	};

	private final ITextInputListener inputListener = new ITextInputListener() {
		@Override
		public void inputDocumentAboutToBeChanged(final @Nullable IDocument oldInput, final @Nullable IDocument newInput) {
			setDocument(null);
		}

		@Override
		public void inputDocumentChanged(final @Nullable IDocument oldInput, final @Nullable IDocument newInput) {
			setDocument(newInput);
		}
	};

	private final CaretListener caretListener = event -> onCaretMoved();

	private final FocusListener focusListener = new FocusAdapter() {
		@Override
		public void focusGained(final FocusEvent e) {
			focusLost = false;
			refreshServerCapable(); // the server may have started while the widget was unfocused
			publishStatus();
		}

		@Override
		public void focusLost(final FocusEvent e) {
			// Losing the focus to the completion popup keeps the suggestion. Its end is judged
			// when the assist session ends.
			if (contentAssistActive) {
				return; // the completion popup takes the focus while it is open
			}
			// DISABLED is fired before clear(), while the snapshot it reports still exists.
			focusLost = true;
			fireDisabled();
			clear();
		}
	};

	private final VerifyKeyListener verifyKeyListener = this::onVerifyKey;

	private final IFileBufferListener saveListener = new FileBufferListenerAdapter() {
		@Override
		public void stateChanging(final IFileBuffer buffer) {
			// Only a save of this viewer's document counts, and only when there is something to
			// save. Edits during the save then do not trigger automatic requests.
			if (buffer.isDirty() && buffer instanceof ITextFileBuffer textBuffer && textBuffer.getDocument() == document) {
				saving = true;
				// The save's own edits arrive synchronously; reset once they are done.
				display.asyncExec(() -> saving = false);
			}
		}

		@Override
		public void stateValidationChanged(final IFileBuffer buffer, final boolean isStateValidated) {
			saving = false;
		}
	};

	private final ICompletionListener completionListener = new CompletionListener();

	private final Listener disposeListener = event -> uninstall();

	InlineCompletionController(final ISourceViewer viewer, @Nullable final ITextEditor editor) {
		this.viewer = viewer;
		this.textWidget = viewer.getTextWidget();
		this.display = this.textWidget.getDisplay();
		this.editor = editor;
	}

	void install() {
		CONTROLLERS.put(viewer, this);
		viewer.addTextInputListener(inputListener);
		setDocument(viewer.getDocument());
		textWidget.addCaretListener(caretListener);
		textWidget.addPaintListener(geometryListener);
		textWidget.addFocusListener(focusListener);
		textWidget.addListener(SWT.Dispose, disposeListener);
		FileBuffers.getTextFileBufferManager().addFileBufferListener(saveListener);
		if (viewer instanceof final ITextViewerExtension extension) {
			extension.prependVerifyKeyListener(verifyKeyListener);
		}
		if (viewer instanceof final ITextViewerExtension4 extension) {
			extension.addTextPresentationListener(presentationListener);
		}
		final ContentAssistantFacade facade = contentAssistantFacade();
		if (facade != null) {
			facade.addCompletionListener(completionListener);
		}
		final IOperationHistory history = operationHistory();
		if (history != null) {
			history.addOperationHistoryListener(historyListener);
		}
		refreshServerCapable();
	}

	void uninstall() {
		// Both the widget's dispose event and an explicit call may arrive, so the second one
		// returns here.
		if (disposed) {
			return;
		}
		disposed = true;
		CONTROLLERS.remove(viewer);
		// Reported before the snapshot is dropped, since fireDisabled() needs it.
		fireDisabled();
		cancelPending();
		session = null;
		final Snapshot shown = snapshot;
		snapshot = null;
		if (shown != null) {
			InlineCompletionPopup.hidePopup();
			// The hidden ghost text would otherwise linger on screen until the next refresh.
			invalidatePresentation(shown.moved());
		}
		if (shown != null || noSuggestionsShown) {
			setStatusMessage(null);
		}
		if (viewer instanceof final ITextViewerExtension4 extension) {
			extension.removeTextPresentationListener(presentationListener);
		}
		final IDocument current = document;
		if (current != null) {
			GhostTextRegistry.clear(current);
		}
		setDocument(null);
		FileBuffers.getTextFileBufferManager().removeFileBufferListener(saveListener);
		viewer.removeTextInputListener(inputListener);
		disposeStyledFonts();
		if (!textWidget.isDisposed()) {
			restoreBottomMargin();
			textWidget.removeCaretListener(caretListener);
			textWidget.removePaintListener(geometryListener);
			textWidget.removeFocusListener(focusListener);
			textWidget.removeListener(SWT.Dispose, disposeListener);
		}
		if (viewer instanceof final ITextViewerExtension extension) {
			extension.removeVerifyKeyListener(verifyKeyListener);
		}
		final ContentAssistantFacade facade = contentAssistantFacade();
		if (facade != null) {
			facade.removeCompletionListener(completionListener);
		}
		final IOperationHistory history = operationHistory();
		if (history != null) {
			history.removeOperationHistoryListener(historyListener);
		}
		setVisibleContext(false);
		if (!display.isDisposed()) {
			// Deferred so that the next active editor, which no longer finds this controller,
			// publishes its own status.
			display.asyncExec(InlineCompletionController::publishActiveEditorStatus);
		}
	}

	private void setDocument(@Nullable final IDocument newDocument) {
		final IDocument old = document;
		if (old == newDocument) {
			return;
		}
		if (old != null) {
			// Done before the listener goes, so that no answer lands after the document is
			// swapped.
			cancelPending(); // an in-flight request must not write responses to the detached document
			old.removeDocumentListener(documentListener);
			removeTrackedPositions(old);
			GhostTextRegistry.clear(old);
			endSession();
		}
		document = newDocument;
		if (newDocument != null) {
			newDocument.addDocumentListener(documentListener);
		}
	}

	/** Requests a completion suggestion explicitly (the "Inline Completion" command). */
	public void trigger() {
		request(InlineCompletionTriggerKind.Invoked, false);
	}

	/** Steps the active suggestion to its next or previous alternative. */
	public void cycle(final boolean forward) {
		final InlineCompletionSession current = session;
		final IDocument doc = document;
		if (current == null || doc == null) {
			return;
		}
		final int caret = caretOffset();
		// An automatic session with a single candidate asks the servers once for alternatives.
		if (!requestedAlternatives && current.getTriggerKind() == InlineCompletionTriggerKind.Automatic && current.position(doc, caret)[1] <= 1) {
			requestedAlternatives = true;
			request(InlineCompletionTriggerKind.Invoked, true);
		}
		final GhostText ghost = current.cycle(doc, caret, forward);
		if (ghost != null && display(ghost, caret)) {
			final int[] position = current.position(doc, caret);
			InlineCompletionPopup.showPopup(viewer, NLS.bind(Messages.InlineCompletion_position, Integer.valueOf(position[0]), Integer.valueOf(position[1])), caret);
		}
	}

	/** Dismisses the active suggestion (and any in-flight request) without modifying the document. */
	public void dismiss() {
		final Snapshot shown = snapshot;
		final RequestInfo info = sessionInfo;
		clear();
		if (shown != null && info != null) {
			info.fire(InlineCompletionEventKind.DISMISS, shown.ghost().candidate().text(), info.takeTimeSinceView());
		}
	}

	/** Cancels any in-flight request and ends the session. */
	private void clear() {
		cancelPending();
		endSession();
	}

	/** Reports that the visible suggestion vanished while nothing accepted it. No-op without a suggestion. */
	private void fireDisabled() {
		final RequestInfo info = sessionInfo;
		if (snapshot != null && info != null) {
			info.fire(InlineCompletionEventKind.DISABLED, null, info.takeTimeSinceView());
		}
	}

	/** Drops the suggestion, but not the state that outlives a session. */
	private void endSession() {
		session = null;
		sessionInfo = null;
		requestedAlternatives = false;
		hide();
	}

	/** Accepts the full visible ghost text. */
	public void accept() {
		accept(InlineCompletionEventKind.ACCEPT_FULL);
	}

	/** Accepts the next word or symbol of the ghost text, advancing the suggestion to the rest. */
	public void acceptNextWord() {
		final IDocument doc = document;
		if (doc == null) {
			return;
		}
		final IWordDetector detector = InlineCompletionExtensions.getInstance().getWordDetector(doc);
		acceptNextPart(text -> InlineCompletionUtil.getWordLength(text, detector), InlineCompletionEventKind.ACCEPT_WORD);
	}

	/** Accepts the next line of the ghost text, advancing the suggestion to the rest. */
	public void acceptNextLine() {
		acceptNextPart(InlineCompletionUtil::getLineLength, InlineCompletionEventKind.ACCEPT_LINE);
	}

	/** Inserts {@code partLength} characters of the visible ghost text at the anchor and advances the suggestion. */
	private void acceptNextPart(final ToIntFunction<String> partLength, final InlineCompletionEventKind kind) {
		// The editor input may not be modifiable.
		if (editor instanceof final ITextEditorExtension2 extension && !extension.validateEditorInputState()) {
			return;
		}
		final Snapshot current = upToDateSnapshot();
		final IDocument doc = document;
		final InlineCompletionSession currentSession = session;
		final RequestInfo info = sessionInfo;
		if (current == null || doc == null || currentSession == null || info == null) {
			return;
		}
		final GhostText ghost = current.ghost();
		final int length = partLength.applyAsInt(ghost.text());
		// A part covering all of the ghost text is a full accept of the given kind, with its
		// follow-up request.
		if (length >= ghost.text().length()) {
			accept(kind); // the rest is one part anyway
			return;
		}
		final String part = ghost.text().substring(0, length);
		final int anchor = ghost.anchor();

		// keepCurrentMatching() makes the session follow the inserted part instead of re-matching
		// candidates.
		currentSession.keepCurrentMatching(); // the insert advances the document along the suggestion
		// Set before moving the selection, so that onCaretMoved() treats these caret moves as part
		// of the edit. afterDocumentChanged() resets it.
		changeInProgress = true;
		try {
			// The caret is put at the anchor before the insert, so the insert is classified as
			// typing at the caret.
			viewer.setSelectedRange(anchor, 0);
			doc.replace(anchor, 0, part);
			viewer.setSelectedRange(anchor + length, 0);
			viewer.revealRange(anchor + length, 0);
			info.fire(kind, part, info.takeTimeSinceView());
		} catch (final BadLocationException e) {
			changeInProgress = false; // nothing was changed, so no document event will reset it
			LanguageServerPlugin.logError(e);
		}
	}

	/** Applies the whole visible candidate as one undo step. */
	private void accept(final InlineCompletionEventKind kind) {
		// The editor input may not be modifiable.
		if (editor instanceof final ITextEditorExtension2 extension && !extension.validateEditorInputState()) {
			return;
		}
		final Snapshot current = upToDateSnapshot();
		final IDocument doc = document;
		if (current == null || doc == null) {
			return;
		}
		final GhostText ghost = current.ghost();
		final InlineCompletionCandidate candidate = ghost.candidate();
		final RequestInfo info = sessionInfo;
		// The session ends before the edit, so the insertion is not matched against its own
		// suggestion.
		clear();
		// The replaced range may no longer fit the document.
		if (ghost.replaceStart() < 0 || ghost.replaceStart() > ghost.replaceEnd() || ghost.replaceEnd() > doc.getLength()) {
			return;
		}
		final IRewriteTarget rewriteTarget = editor == null ? null : editor.getAdapter(IRewriteTarget.class);
		boolean accepted = false;
		// Cleared in the finally block whether the apply succeeds or fails.
		applying = true; // the caret moves while the proposal is applied; that move must not end anything
		if (rewriteTarget != null) {
			rewriteTarget.beginCompoundChange();
		}
		try {
			final LanguageServerWrapper wrapper = NullSafetyHelper.castNonNull(candidate.source());
			final String snippet = candidate.snippet();
			// The candidate goes through a completion proposal, so it gets the same snippet and
			// linked-mode handling as a normal completion. The item's label is not used for that.
			final CompletionItem item = new CompletionItem("");
			item.setTextEdit(Either.forLeft(new TextEdit(LSPEclipseUtils.toRange(ghost.replaceStart(), ghost.replaceEnd(), doc), snippet != null ? snippet : candidate.text())));
			item.setInsertTextFormat(snippet != null ? InsertTextFormat.Snippet : InsertTextFormat.PlainText);
			item.setInsertTextMode(InsertTextMode.AsIs); // the candidate text is inserted verbatim
			// The command is attached only while its server is still active.
			if (candidate.command() != null && wrapper.isActive()) {
				item.setCommand(candidate.command());
			}
			final int caret = caretOffset();
			final LSCompletionProposal proposal = new LSCompletionProposal(doc, caret, item, wrapper);
			proposal.apply(viewer, (char) 0, 0, caret);
			final Point selection = proposal.getSelection(doc);
			// The caret is placed by the proposal's selection only when no linked mode model is
			// installed on the document.
			if (selection != null && !LinkedModeModel.hasInstalledModel(doc)) {
				viewer.setSelectedRange(selection.x, selection.y);
				viewer.revealRange(selection.x, selection.y);
			}
			if (info != null) {
				info.fire(kind, ghost.text(), info.takeTimeSinceView());
			}
			accepted = true;
		} catch (final BadLocationException e) {
			LanguageServerPlugin.logError(e);
		} finally {
			if (rewriteTarget != null) {
				rewriteTarget.endCompoundChange();
			}
			applying = false;
		}
		// The follow-up runs after the compound change has closed and applying is false. Its edits
		// are then not part of this accept.
		if (accepted) {
			requestFollowUp(InlineCompletionTriggerKind.Invoked);
		}
	}

	/** Requests a fresh suggestion after an accept, if follow-ups are enabled. @return whether a follow-up was requested */
	private boolean requestFollowUp(final InlineCompletionTriggerKind triggerKind) {
		final IPreferenceStore store = LanguageServerPlugin.getDefault().getPreferenceStore();
		// Only an automatic follow-up depends on the focus and on automatic triggering being enabled.
		if (!store.getBoolean("inlineCompletion.followUp") //$NON-NLS-1$
				|| triggerKind == InlineCompletionTriggerKind.Automatic && (focusLost || !store.getBoolean("inlineCompletion.automatic")) ) { //$NON-NLS-1$
			return false;
		}
		request(triggerKind, false);
		// Only the request that request() left pending is marked; with no capable server there is
		// none to mark.
		final PendingRequest sent = pending;
		if (sent != null) {
			sent.followUp = true;
		}
		return true;
	}

	private void request(final InlineCompletionTriggerKind triggerKind, final boolean appendToSession) {
		// A negative delay cancels the scheduled automatic trigger, so an explicit request is
		// never followed by a debounced duplicate.
		display.timerExec(-1, automaticTrigger);
		final IDocument doc = document;
		if (disposed || doc == null || !canRequest(doc)) {
			return;
		}
		final URI uri = LSPEclipseUtils.toUri(doc);
		if (uri == null) {
			return;
		}

		final PendingRequest inFlight = pending;
		if (inFlight != null) {
			// An automatic request waits for the one in flight unless that one has gone stale.
			final boolean stale = System.nanoTime() - inFlight.sentAt > staleRequestNanos;
			if (triggerKind == InlineCompletionTriggerKind.Automatic && !appendToSession && !stale) {
				return;
			}
			cancelPending();
		}

		// A selected proposal is sent only while the popup is open; otherwise the context carries
		// none.
		final SelectedCompletion selected = contentAssistActive ? selectedCompletion : null;
		final int caret = caretOffset();
		final InlineCompletionParams params;
		try {
			final SelectedCompletionInfo selectedInfo = selected == null ? null
					: new SelectedCompletionInfo(LSPEclipseUtils.toRange(selected.start(), selected.end(), doc), selected.text());
			params = new InlineCompletionParams(LSPEclipseUtils.toTextDocumentIdentifier(uri), LSPEclipseUtils.toPosition(caret, doc), new InlineCompletionContext(triggerKind, selectedInfo));
		} catch (final BadLocationException e) {
			LanguageServerPlugin.logError(e);
			return;
		}
		final RequestInfo sessionRequest = sessionInfo;
		// Appending reuses the session's info, so the request reports FETCH_ADDITIONAL under the
		// same id. Otherwise a new id starts with FETCH_FIRST.
		final RequestInfo info = appendToSession && sessionRequest != null ? sessionRequest : new RequestInfo(uri);
		final PendingRequest request = new PendingRequest(info, doc.get(), caret, triggerKind, selected);
		final InlineCompletionEventKind fetchKind = info == sessionRequest ? InlineCompletionEventKind.FETCH_ADDITIONAL : InlineCompletionEventKind.FETCH_FIRST;

		// computeAll runs this lambda once per capable server, possibly off the UI thread. The
		// flag makes the fetch event and the status update happen once per request.
		final AtomicBoolean fetchReported = new AtomicBoolean();
		final List<CompletableFuture<@Nullable ServerResponse>> responses = LanguageServers.forDocument(doc)
				.withCapability(ServerCapabilities::getInlineCompletionProvider)
				.computeAll((wrapper, server) -> {
			// Servers reached after cancellation get no request at all.
			if (request.cancellation.isCanceled()) {
				return CompletableFuture.completedFuture(null);
			}
			// Reported once, when the first server is reached.
			if (fetchReported.compareAndSet(false, true)) {
				info.fire(fetchKind, null, null);
				display.asyncExec(() -> requestReachedServer(request));
			}
			return request.cancellation.execute(server.getTextDocumentService().inlineCompletion(params))
					.handle((response, error) -> new ServerResponse(wrapper, response, error));
		});
		// With no capable server nothing is pending, and the status stays unchanged.
		if (responses.isEmpty()) {
			return;
		}
		pending = request;
		request.remainingResponses = responses.size();
		for (final CompletableFuture<@Nullable ServerResponse> response : responses) {
			// Every answer, including a failure, is handed to the UI thread. The count of
			// remaining responses is therefore only touched there.
			response.whenComplete((result, error) -> display.asyncExec(() -> onResponse(request, result, error)));
		}
	}

	private void cancelPending() {
		display.timerExec(-1, automaticTrigger);
		final PendingRequest inFlight = pending;
		pending = null;
		if (inFlight != null) {
			inFlight.cancelled = true;
			inFlight.cancellation.cancel();
			publishStatus();
		}
	}

	/** Marks the request as having reached a server, which also proves that one is capable. */
	private void requestReachedServer(final PendingRequest request) {
		serverCapable = true;
		request.reachedServer = true;
		publishStatus();
	}

	/** One server answered (or failed): apply it, then publish the status. */
	private void onResponse(final PendingRequest request, @Nullable final ServerResponse result, @Nullable final Throwable error) {
		handleResponse(request, result, error);
		publishStatus();
	}

	/** {@link #onResponse}'s body; kept separate so every exit reaches the status update. */
	private void handleResponse(final PendingRequest request, @Nullable final ServerResponse result, @Nullable final Throwable error) {
		// Every answer counts down, even for a cancelled request or a disposed controller. This
		// keeps the "last" test right for a request that is no longer current.
		request.remainingResponses--;
		final boolean last = request.remainingResponses == 0;
		// A newer request may already be pending; only the request's own entry is cleared.
		if (last && pending == request) {
			pending = null;
		}
		final IDocument doc = document;
		if (disposed || doc == null || request.cancelled) {
			return;
		}
		if (error != null) {
			request.failed |= logFailure(null, error);
		} else if (result != null && result.error() != null) {
			request.failed |= logFailure(result.wrapper(), NullSafetyHelper.castNonNull(result.error()));
		} else if (result != null) {
			// A good answer re-arms logging for this server's next failure.
			failingServers.remove(result.wrapper());
			final Document sent = request.sentDocument();
			final List<InlineCompletionCandidate> candidates = new ArrayList<>();
			// Candidates are normalized against the text and caret as they were at send time.
			// Snippets are expanded against the live document at the current caret.
			for (final InlineCompletionCandidate candidate : CandidateNormalizer.normalize(result.response(), sent, request.caret, result.wrapper(), snippet -> expandSnippet(result.wrapper(), doc, snippet, caretOffset()))) {
				// Candidates must extend the proposal selected when the request was sent.
				final SelectedCompletion selected = request.selected;
				if (selected != null && !GhostTextComputer.extendsSelectedCompletion(candidate, selected.start(), selected.end(), selected.text())) {
					continue;
				}
				final InlineCompletionCandidate current = replay(candidate, request.edits);
				if (current != null) {
					candidates.add(current);
				}
			}
			if (!candidates.isEmpty()) {
				InlineCompletionSession current = session;
				// A response opens a new session when there is none, or when the shown session
				// came from another request. Additional fetches share the request info, so they
				// append to the session.
				if (current == null || sessionInfo != request.info) {
					current = new InlineCompletionSession(request.triggerKind, request.selected != null);
					session = current;
					sessionInfo = request.info;
					requestedAlternatives = false;
					selectionCandidates = List.of();
				}
				final int candidatesBefore = current.size();
				current.addCandidates(candidates);
				// The view delay is measured from the send time, and it is armed at most once per
				// request, on the first answer that adds candidates.
				if (current.size() > candidatesBefore && !request.viewScheduled) {
					request.viewScheduled = true;
					request.info.viewDueSince = Long.valueOf(request.sentAt);
				}
				// Candidates for a selected proposal are collected across all servers, so that
				// applied() can continue with them after the proposal is inserted.
				if (request.selected != null) {
					final var all = new ArrayList<>(selectionCandidates);
					all.addAll(candidates);
					selectionCandidates = List.copyOf(all);
					selectionInfo = request.info;
				}
				show();
			}
		}
		if (!last) {
			return; // the rest waits until every server has answered
		}
		// A request cancelled before any server saw it leaves the previous error state as it was.
		if (request.reachedServer) {
			lastRequestFailed = request.failed;
		}
		// With nothing painted, the session has no use and ends. While the popup is open it is
		// kept, because the popup disables wrapping and the suggestion may become showable again.
		if (snapshot == null && session != null && !contentAssistActive) {
			endSession();
		}
		// A follow-up is retried as an automatic request, so the automatic preference then applies
		// to it. The retry is deferred, and it is dropped if a request or a suggestion has
		// appeared in the meantime.
		if (snapshot == null && !request.edits.isEmpty()) {
			// The document changed while the request was in flight: ask again for the current state.
			final InlineCompletionTriggerKind triggerKind = request.followUp ? InlineCompletionTriggerKind.Automatic : request.triggerKind;
			if (triggerKind == InlineCompletionTriggerKind.Invoked
					|| LanguageServerPlugin.getDefault().getPreferenceStore().getBoolean("inlineCompletion.automatic")) { //$NON-NLS-1$
				display.asyncExec(() -> { if (!disposed && pending == null && snapshot == null) {
							request(triggerKind, false);
						} });
			}
		} else if (request.triggerKind == InlineCompletionTriggerKind.Invoked && session == null && !request.followUp) {
			setStatusMessage(Messages.InlineCompletion_noSuggestions);
			noSuggestionsShown = true;
		}
	}

	/**
	 * Replays the edits made while the request was in flight onto a candidate's range.
	 *
	 * @return the candidate against the current document, or {@code null} if an edit invalidated it
	 */
	private static @Nullable InlineCompletionCandidate replay(final InlineCompletionCandidate candidate, final List<int[]> edits) {
		// The candidate's range is in send-time offsets. An edit at or after its start moves or
		// resizes it. An edit before its start makes it unusable, and so does a null range from
		// apply().
		TrackedRange range = new TrackedRange(candidate.start(), candidate.end());
		for (final int[] edit : edits) {
			if (edit[0] < range.start()) {
				return null; // an edit before the candidate invalidates it
			}
			range = range.apply(edit[0], edit[1], edit[2]);
			if (range == null) {
				return null;
			}
		}
		return new InlineCompletionCandidate(candidate.source(), range.start(), range.end(), candidate.text(), candidate.snippet(), candidate.filterText(), candidate.command());
	}

	/**
	 * Logs a request failure, ignoring cancellations and content-modified errors.
	 *
	 * @return whether the error counts as a failure
	 */
	private boolean logFailure(@Nullable final LanguageServerWrapper wrapper, final Throwable error) {
		Throwable cause = error;
		// Futures wrap the real cause in CompletionException, possibly several times.
		while (cause instanceof CompletionException && cause.getCause() != null) {
			cause = NullSafetyHelper.castNonNull(cause.getCause());
		}
		if (cause instanceof CancellationException
				|| CancellationUtil.isRequestCancelledException(cause)
				|| isContentModified(cause)) {
			return false;
		}
		// Log a server's first failure only, until it answers again.
		if (wrapper == null || failingServers.add(wrapper)) {
			LanguageServerPlugin.logError(cause);
		}
		return true;
	}

	/** Whether the server reports changed content, which it signals as an error response. */
	private static boolean isContentModified(final Throwable error) {
		// A content-modified error is not a failure; a request for the changed content follows.
		return error instanceof ResponseErrorException responseError
				&& responseError.getResponseError() != null
				&& responseError.getResponseError().getCode() == ResponseErrorCode.ContentModified.getValue();
	}

	/** Expands a snippet the way a completion proposal would. */
	private String expandSnippet(final LanguageServerWrapper wrapper, final IDocument doc, final String snippet, final int offset) {
		return new LSCompletionProposal(doc, offset, new CompletionItem(""), wrapper).expandSnippet(viewer, snippet, offset);
	}

	private boolean canRequest(final IDocument doc) {
		return viewer.isEditable()
				&& !textWidget.isDisposed()
				&& textWidget.getSelectionCount() <= 0
				&& !textWidget.getBlockSelection()
				&& !LinkedModeModel.hasInstalledModel(doc)
				&& !isComposing()
				&& !saving
				&& InlineCompletionExtensions.getInstance().isEnabled()
				&& !(viewer.getSelectionProvider().getSelection() instanceof IBlockTextSelection)
				&& !(viewer.getSelectionProvider().getSelection() instanceof IMultiTextSelection multi && multi.getRegions().length > 1);
	}

	private void scheduleAutomaticRequest() {
		final IPreferenceStore store = LanguageServerPlugin.getDefault().getPreferenceStore();
		if (disposed || focusLost || !store.getBoolean("inlineCompletion.automatic")) { //$NON-NLS-1$
			return;
		}
		// A negative delay preference is treated as zero.
		display.timerExec(Math.max(0, store.getInt("inlineCompletion.delay")), automaticTrigger); //$NON-NLS-1$
	}

	/** Asks whether a server supporting inline completion is available, and publishes the answer. */
	private void refreshServerCapable() {
		final IDocument doc = document;
		if (doc == null) {
			return;
		}
		LanguageServers.forDocument(doc).withCapability(ServerCapabilities::getInlineCompletionProvider)
				.collectAll((wrapper, server) -> CompletableFuture.completedFuture(Boolean.TRUE))
				.thenAccept(servers -> display.asyncExec(() -> { if (!disposed && document == doc) {
							serverCapable = !servers.isEmpty();
							publishStatus();
						} }));
	}

	/** Publishes the status, only while this viewer is the active one. */
	private void publishStatus() {
		// The status is shared by all editors, so only the active viewer publishes it.
		if (disposed || UI.getActiveTextViewer() != viewer) {
			return;
		}
		final PendingRequest inFlight = pending;
		final InlineCompletionStatus.State state;
		// FETCHING is shown only once a server was actually reached, not while no server has the
		// request yet.
		if (inFlight != null && inFlight.reachedServer) {
			state = InlineCompletionStatus.State.FETCHING;
		} else if (lastRequestFailed) {
			state = InlineCompletionStatus.State.ERROR;
		} else {
			state = serverCapable
					? InlineCompletionStatus.State.ready()
					: InlineCompletionStatus.State.INITIALIZING;
		}
		InlineCompletionStatus.getInstance().setState(state);
	}

	private void onCaretMoved() {
		clearNoSuggestions();
		// Caret moves caused by an edit or an accept belong to that change, which decides the
		// session's fate.
		if (changeInProgress || applying) {
			return; // the document change handles this move
		}
		// Any other caret move cancels the in-flight request immediately.
		cancelPending();
		// The move is judged later. If a document change or an accept has started by then, the
		// move belongs to it.
		display.asyncExec(() -> {
			if (disposed || applying || changeInProgress) {
				return;
			}
			final Snapshot current = snapshot;
			if (current == null) {
				return;
			}
			// The session survives only if the caret came back to where the suggestion was shown,
			// with no selection.
			if (caretOffset() != current.caret() || textWidget.getSelectionCount() > 0) {
				endSession();
			}
		});
	}

	private void onVerifyKey(final VerifyEvent event) {
		if (!event.doit) {
			return;
		}
		// Escape without modifiers dismisses the suggestion but still reaches the editor.
		if (event.character == SWT.ESC && (event.stateMask & SWT.MODIFIER_MASK) == 0) {
			dismiss();
			return; // doit stays, so escape keeps its other meanings
		}
		if (event.character != '\t') {
			return;
		}
		final Snapshot current = upToDateSnapshot();
		if (current == null) {
			return;
		}
		final String linePrefix = linePrefix(current.caret());
		// Tab is taken only when the policy says it accepts. The policy weighs the painted state
		// and the indentation Tab would insert. Otherwise Tab edits as usual.
		if (TabKeyPolicy.tabAccepts(event.character, event.stateMask, painted, linePrefix, current.ghost().text(), TabKeyPolicy.tabInsertion(linePrefix, textWidget.getTabs(), EditorsUI.getPreferenceStore().getBoolean("spacesForTabs")))) { //$NON-NLS-1$
			event.doit = false;
			accept();
		}
	}

	/**
	 * The visible suggestion if the caret still sits where it was computed; otherwise the suggestion
	 * refreshed for where it is.
	 *
	 * @return the up-to-date suggestion, or {@code null} if there is no suggestion
	 */
	private @Nullable Snapshot upToDateSnapshot() {
		final Snapshot current = snapshot;
		// The snapshot holds only while no change is in progress and the caret has not moved;
		// otherwise it is recomputed for the current caret.
		if (current == null || (!changeInProgress && current.caret() == caretOffset())) {
			return current;
		}
		return show() ? snapshot : null;
	}

	/** The document text from the line start up to {@code offset}. */
	private String linePrefix(final int offset) {
		final IDocument doc = document;
		if (doc == null) {
			return ""; //$NON-NLS-1$
		}
		try {
			final IRegion line = doc.getLineInformationOfOffset(offset);
			return doc.get(line.getOffset(), offset - line.getOffset());
		} catch (final BadLocationException e) {
			return ""; //$NON-NLS-1$
		}
	}

	private void onDocumentChanged(final DocumentEvent event) {
		// An accept's own insertion only resets the flag. It is neither classified nor tracked,
		// and it triggers nothing.
		if (applying) {
			changeInProgress = false;
			return; // our own insertion
		}
		clearNoSuggestions();
		final String text = event.getText() == null ? "" : event.getText(); //$NON-NLS-1$
		final EditKind kind = EditKind.classify(caretBeforeChange, event.getOffset(), event.getLength(), text);
		// Text typed at the caret that nearly matches the shown ghost text is reported once the change settles.
		final InlineCompletionSession current = session;
		final Snapshot shown = snapshot;
		// A near match is taken from the state before the session sees the edit. It applies only
		// to typing at the shown caret and anchor, and never to a selection-bound session.
		final String nearMatch = kind == EditKind.TYPE_AT_CARET && current != null && !current.isSelectionBound()
				&& shown != null && shown.caret() == caretBeforeChange && shown.ghost().anchor() == event.getOffset()
				&& GhostTextComputer.isNearMatch(text, shown.ghost().text())
				? text : null;

		if (current != null) {
			// applied() prefers this selection to the one current when it runs.
			if (current.isSelectionBound()) {
				appliedSelection = selectedCompletion;
			}
			if (kind == EditKind.OTHER) {
				endSession();
			} else {
				// Typing and deletions that keep the session are passed on for it to track.
				current.documentChanged(event.getOffset(), event.getLength(), text.length());
			}
		}

		display.timerExec(-1, automaticTrigger);
		final PendingRequest inFlight = pending;
		// A compatible edit keeps the request alive; an edit classed OTHER cancels it.
		if (inFlight != null) {
			// The request stays alive: its candidates are replayed against the tracked edits.
			if (kind == EditKind.OTHER) {
				cancelPending();
			} else {
				// Each edit is recorded as offset, replaced length and inserted length, in arrival
				// order; replay() applies them in that order to the candidates that answer later.
				inFlight.edits.add(new int[] { event.getOffset(), event.getLength(), text.length() });
			}
		}

		// Undo, redo and save edits never trigger automatic requests.
		final boolean userEdit = kind.triggersAutomatically() && !undoRedoInProgress && !saving;
		// Deferred so that all listeners of this change have run. changeInProgress is cleared
		// there, whether or not the controller is disposed.
		display.asyncExec(() -> afterDocumentChanged(userEdit, nearMatch));
	}

	private void afterDocumentChanged(final boolean userEdit, @Nullable final String nearMatch) {
		changeInProgress = false;
		if (disposed) {
			return;
		}
		// Taken before endSession() below clears it, so the ACCEPT_EDIT report still has a session
		// id.
		final RequestInfo info = sessionInfo;
		// Checked before show(), which may replace the snapshot the typed text is measured
		// against.
		final boolean typedCompletion = userEdit && fireIfTypedCompletion();
		// A suggestion that is still showable after the edit is kept, and no new request is made.
		if (session != null && show()) {
			return;
		}
		endSession();
		if (userEdit && nearMatch != null && info != null && !typedCompletion) {
			info.fire(InlineCompletionEventKind.ACCEPT_EDIT, nearMatch, info.takeTimeSinceView());
		}
		// After typing out a whole completion, a follow-up request replaces the debounced one.
		// Without one, or when follow-ups are off, the automatic request is scheduled as usual.
		if (userEdit && (!typedCompletion || !requestFollowUp(InlineCompletionTriggerKind.Automatic))) {
			scheduleAutomaticRequest();
		}
	}

	/** Reports a completion the user typed out in full. @return whether a report went out */
	private boolean fireIfTypedCompletion() {
		final InlineCompletionSession current = session;
		final RequestInfo info = sessionInfo;
		final IDocument doc = document;
		if (current == null || info == null || doc == null) {
			return false;
		}
		final String typed = current.typedCompletion(doc, caretOffset());
		if (typed == null) {
			return false;
		}
		info.fire(InlineCompletionEventKind.ACCEPT_EDIT, typed, info.takeTimeSinceView());
		return true;
	}

	/**
	 * Shows the session's suggestion for the current caret, or hides it.
	 *
	 * @return whether a suggestion is shown
	 */
	private boolean show() {
		final InlineCompletionSession current = session;
		final IDocument doc = document;
		if (current == null || doc == null) {
			hide();
			return false;
		}
		final int caret = caretOffset();
		final GhostText ghost = current.current(doc, caret);
		if (ghost == null) {
			hide();
			return false;
		}
		return display(ghost, caret);
	}

	/**
	 * Paints {@code ghost}, updating the shown minings in place when the new layout has the same
	 * structure.
	 */
	private boolean display(final GhostText ghost, final int caret) {
		final IDocument doc = document;
		if (doc == null) {
			return false;
		}
		final Geometry geometry = geometry();
		final List<GhostTextLayout.MiningSpec> specs;
		final IRegion moved;
		try {
			// Wrapped lines are split only when wrapping is on and no popup is open; geometry()
			// makes the same choice.
			specs = GhostTextLayout.layout(doc, ghost, textWidget.getTabs(), this::isLineVisible, contentAssistActive, geometry.wordWrap() ? this::lineBreaks : null);
			moved = GhostTextLayout.movedText(doc, ghost, specs);
		} catch (final BadLocationException e) {
			LanguageServerPlugin.logError(e);
			hide();
			return false;
		}
		final Snapshot old = snapshot;
		snapshot = new Snapshot(ghost, caret, specs, moved);
		// The geometry listener compares against this to detect resizes, font changes and tab
		// changes.
		laidOutFor = geometry;
		// Both the old and the new moved text need their presentation refreshed.
		final IRegion oldMoved = old == null ? null : old.moved();
		// When the moved region changes, the old text must show again and the new text must hide.
		if (!Objects.equals(oldMoved, moved)) {
			invalidatePresentation(oldMoved);
			invalidatePresentation(moved);
		}
		registerOccupied(doc, specs, moved);
		updateBottomMargin(specs);
		setVisibleContext(true);
		updateStatus(doc, caret);
		// With the same mining structure, the existing minings take the new specs in place and a
		// redraw is enough. This avoids recreating the code minings and the flicker that comes
		// with it.
		if (old != null && hasSameStructure(shownMinings, specs)) {
			for (int i = 0; i < specs.size(); i++) {
				shownMinings.get(i).update(specs.get(i));
			}
			if (hasSameStructure(replacedMinings, specs)) {
				for (int i = 0; i < specs.size(); i++) {
					replacedMinings.get(i).update(specs.get(i));
				}
			}
			textWidget.redraw();
			return true;
		}
		// A full mining refresh; painted stays false until the new ghost text actually paints.
		painted = false;
		refreshCodeMinings();
		return true;
	}

	/** The widget state a layout depends on beyond the suggestion. */
	private Geometry geometry() {
		// A non-wrapping geometry leaves out width and font, so resizes do not re-lay out a
		// suggestion without wrapping.
		final boolean wordWrap = textWidget.getWordWrap() && !contentAssistActive;
		return wordWrap ? new Geometry(textWidget.getTabs(), true, wrapWidth(), textWidget.getFont()) : new Geometry(textWidget.getTabs(), false, 0, null);
	}

	private int wrapWidth() {
		return textWidget.getClientArea().width - textWidget.getLeftMargin() - textWidget.getRightMargin();
	}

	/** The offsets at which {@code line} wraps in the widget, without its start and end. */
	private int[] lineBreaks(final String line) {
		final TextLayout layout = new TextLayout(display);
		try {
			layout.setFont(textWidget.getFont());
			// The width is kept at least 1, so an empty client area still lays out.
			layout.setWidth(Math.max(1, wrapWidth()));
			layout.setText(line);
			final int[] offsets = layout.getLineOffsets();
			// getLineOffsets() includes the start and the end. For example, a 100-character line
			// wrapping at 40 and 80 gives {0, 40, 80, 100}, and this returns {40, 80}.
			return offsets.length <= 2 ? new int[0] : Arrays.copyOfRange(offsets, 1, offsets.length - 1);
		} finally {
			layout.dispose();
		}
	}

	private void hide() {
		final IDocument doc = document;
		final Snapshot shown = snapshot;
		if (shown == null) {
			return;
		}
		// Cleared first, so the presentation listener no longer hides the moved text when it is
		// invalidated.
		snapshot = null;
		InlineCompletionPopup.hidePopup();
		invalidatePresentation(shown.moved());
		if (doc != null) {
			GhostTextRegistry.clear(doc);
		}
		restoreBottomMargin();
		setVisibleContext(false);
		setStatusMessage(null);
		refreshCodeMinings();
	}

	private static boolean hasSameStructure(final List<GhostTextMinings.GhostMining> minings, final List<GhostTextLayout.MiningSpec> specs) {
		if (minings.size() != specs.size()) {
			return false;
		}
		for (int i = 0; i < specs.size(); i++) {
			final GhostTextLayout.MiningSpec spec = specs.get(i);
			final GhostTextMinings.GhostMining mining = minings.get(i);
			final Position position = mining.getPosition();
			// A tracked position that was deleted, or moved by edits, forces new minings.
			if (position.isDeleted() || position.getOffset() != spec.offset() || position.getLength() != spec.length() || kindOf(mining) != spec.kind()) {
				return false;
			}
		}
		return true;
	}

	private static GhostTextLayout.Kind kindOf(final GhostTextMinings.GhostMining mining) {
		if (mining instanceof GhostTextMinings.Header) {
			return GhostTextLayout.Kind.HEADER;
		}
		return mining instanceof GhostTextMinings.EndOfDocument ? GhostTextLayout.Kind.END_OF_DOCUMENT : GhostTextLayout.Kind.CONTENT;
	}

	/**
	 * Creates the minings for the current snapshot, tracking their positions in the document and
	 * dropping the positions of the previous ones.
	 */
	List<GhostTextMinings.GhostMining> createMinings(final InlineCompletionProvider provider) {
		final IDocument doc = document;
		// The previous minings become the replaced ones, and their document positions are dropped.
		removeTrackedPositions(doc);
		replacedMinings = shownMinings;
		final Snapshot current = snapshot;
		if (current == null || doc == null) {
			return shownMinings = List.of();
		}
		final var minings = new ArrayList<GhostTextMinings.GhostMining>(current.specs().size());
		try {
			for (final GhostTextLayout.MiningSpec spec : current.specs()) {
				final Position position = new Position(spec.offset(), spec.length());
				doc.addPosition(position);
				trackedPositions.add(position);
				minings.add(GhostTextMinings.create(spec, position, provider, this));
			}
		} catch (final BadLocationException e) {
			LanguageServerPlugin.logError(e);
			// A mining that cannot be placed drops all of them, so no partial layout is shown.
			removeTrackedPositions(doc);
			minings.clear();
		}
		return shownMinings = List.copyOf(minings);
	}

	/** Asks the viewer to recompute the text presentation of the given model range. */
	private void invalidatePresentation(@Nullable final IRegion region) {
		final IDocument doc = document;
		if (region == null || doc == null || textWidget.isDisposed() || !(viewer instanceof final ITextViewerExtension2 extension)) {
			return;
		}
		// The range is clipped to the document.
		final int start = Math.min(region.getOffset(), doc.getLength());
		final int end = Math.min(region.getOffset() + region.getLength(), doc.getLength());
		if (start < end) {
			extension.invalidateTextPresentation(start, end - start);
		}
	}

	private void removeTrackedPositions(@Nullable final IDocument doc) {
		if (doc != null) {
			trackedPositions.forEach(doc::removePosition);
		}
		trackedPositions.clear();
	}

	private void refreshCodeMinings() {
		if (refreshScheduled || disposed) {
			return;
		}
		// Many refreshes in one event collapse into one update on the next turn of the event loop.
		refreshScheduled = true;
		display.asyncExec(() -> {
			refreshScheduled = false;
			if (disposed || textWidget.isDisposed()) {
				return;
			}
			final ISourceViewerExtension5 extension = (ISourceViewerExtension5) viewer;
			final IDocument doc = document;
			if (doc == null) {
				extension.updateCodeMinings();
			} else {
				GhostTextRegistry.refreshForGhostText(doc, extension::updateCodeMinings);
			}
		});
	}

	/**
	 * Registers in {@link GhostTextRegistry} where the ghost text sits: the offset of its content,
	 * the line of its header and the moved text.
	 */
	private void registerOccupied(final IDocument doc, final List<GhostTextLayout.MiningSpec> specs, @Nullable final IRegion moved) {
		// -1 means "none" to the registry. The last content spec's offset wins; another non-header
		// spec counts only when none was seen before.
		int offset = -1;
		int line = -1;
		for (final GhostTextLayout.MiningSpec spec : specs) {
			if (spec.kind() == GhostTextLayout.Kind.HEADER) {
				try {
					line = doc.getLineOfOffset(spec.offset());
				} catch (final BadLocationException e) {
					// no header line is registered
				}
			} else if (spec.kind() == GhostTextLayout.Kind.CONTENT || offset < 0) {
				offset = spec.offset();
			}
		}
		// Without moved text, the region is registered as offset -1 and length 0.
		GhostTextRegistry.set(doc, offset, line, moved == null ? -1 : moved.getOffset(), moved == null ? 0 : moved.getLength());
	}

	/** Reserves room below the document for the end-of-document rows. */
	private void updateBottomMargin(final List<GhostTextLayout.MiningSpec> specs) {
		// Each end-of-document row adds one line height plus spacing. For example, 2 rows at
		// height 16 and spacing 2 add 36 pixels to the original margin.
		final int rows = specs.stream().filter(spec -> spec.kind() == GhostTextLayout.Kind.END_OF_DOCUMENT).mapToInt(spec -> spec.rows().size()).sum();
		if (rows == 0) {
			restoreBottomMargin();
			return;
		}
		// The original is captured once, so repeated layouts do not stack their additions.
		if (originalBottomMargin < 0) {
			originalBottomMargin = textWidget.getBottomMargin();
		}
		textWidget.setBottomMargin(originalBottomMargin + rows * (textWidget.getLineHeight() + textWidget.getLineSpacing()));
	}

	private void restoreBottomMargin() {
		if (originalBottomMargin >= 0 && !textWidget.isDisposed()) {
			textWidget.setBottomMargin(originalBottomMargin);
			textWidget.redraw();
		}
		originalBottomMargin = -1;
	}

	private @Nullable IContextService contextService() {
		return editor == null ? null : editor.getSite().getService(IContextService.class);
	}

	/** Activates the context for a visible suggestion, or deactivates it. */
	private void setVisibleContext(final boolean visible) {
		final IContextService contextService = contextService();
		// At most one activation is held, and it is dropped whenever the suggestion is hidden.
		if (visible && contextActivation == null && contextService != null) {
			contextActivation = contextService.activateContext(VISIBLE_CONTEXT_ID);
		} else if (!visible && contextActivation != null) {
			if (contextService != null) {
				contextService.deactivateContext(contextActivation);
			}
			contextActivation = null;
		}
	}

	private void updateStatus(final IDocument doc, final int caret) {
		final InlineCompletionSession current = session;
		if (current != null) {
			final int[] position = current.position(doc, caret);
			setStatusMessage(NLS.bind(Messages.InlineCompletion_status, Integer.valueOf(position[0]), Integer.valueOf(position[1])));
		}
	}

	/** Clears the "no suggestions" message. */
	private void clearNoSuggestions() {
		if (noSuggestionsShown) {
			noSuggestionsShown = false;
			setStatusMessage(null);
		}
	}

	private void setStatusMessage(@Nullable final String message) {
		final IEditorSite site = editor == null ? null : editor.getEditorSite();
		if (site == null) {
			// Viewers without an editor have no status line, and the message is skipped.
			return; // no editor site, no status line
		}
		final IStatusLineManager statusLine = site.getActionBars().getStatusLineManager();
		if (statusLine != null) {
			statusLine.setMessage(message);
		}
	}

	/**
	 * Hides the moved text in the presentation by giving it zero-width glyph metrics, so that it
	 * can be painted elsewhere by the minings.
	 */
	private final ITextPresentationListener presentationListener = presentation -> {
		final Snapshot current = snapshot;
		final IRegion moved = current == null ? null : current.moved();
		if (moved == null) {
			return;
		}
		final IRegion extent = presentation.getExtent();
		final int start = Math.max(moved.getOffset(), extent.getOffset());
		final int end = Math.min(moved.getOffset() + moved.getLength(), extent.getOffset() + extent.getLength());
		if (start < end) {
			final StyleRange style = new StyleRange(start, end - start, null, null);
			// Zero-width glyphs keep the moved text in the document but take no room on screen;
			// the minings paint it elsewhere.
			style.metrics = new GlyphMetrics(0, 0, 0);
			presentation.mergeStyleRange(style);
		}
	};

	/** Whether {@code widget} is this controller's text widget. */
	boolean isOwnWidget(final StyledText widget) {
		return widget == textWidget;
	}

	/**
	 * The editor's styles for the {@code movedLength} cells of the moved text, taken from the widget
	 * style ranges at the source offset of each cell; cells without a source get the default style.
	 */
	List<TextStyle> movedTextStyles(final int movedLength, final int startColumn) {
		final Snapshot current = snapshot;
		final IDocument doc = document;
		final IRegion moved = current == null ? null : current.moved();
		final var styles = new ArrayList<TextStyle>(movedLength);
		String movedText = ""; //$NON-NLS-1$
		StyleRange[] ranges = {};
		if (moved != null && doc != null) {
			try {
				movedText = doc.get(moved.getOffset(), moved.getLength());
				final IRegion widgetRange = viewer instanceof final ITextViewerExtension5 extension ? extension.modelRange2WidgetRange(moved) : moved;
				// Styles are read only when the moved text maps to a widget range of equal length,
				// for example not when it is partly folded.
				if (widgetRange != null && widgetRange.getLength() == moved.getLength()) {
					ranges = textWidget.getStyleRanges(widgetRange.getOffset(), widgetRange.getLength(), true);
					for (final StyleRange range : ranges) {
						// The ranges become relative to the moved text, which is what the row
						// sources index.
						range.start -= widgetRange.getOffset(); // relative to the moved text
					}
				}
			} catch (final BadLocationException e) {
				// The text is gone before its styles could be read; the cells get default styles.
				movedText = "";
			}
		}
		final int[] sources = GhostTextLayout.movedRowSources(movedText, startColumn, textWidget.getTabs());
		// Sources and ranges both ascend, so one forward walk finds each cell's covering range. A
		// cell inside a gap between ranges gets the default style.
		int next = 0; // both sources and ranges ascend
		for (int cell = 0; cell < movedLength; cell++) {
			final int source = cell < sources.length ? sources[cell] : -1;
			StyleRange range = null;
			if (source >= 0) {
				while (next < ranges.length && ranges[next].start + ranges[next].length <= source) {
					next++;
				}
				if (next < ranges.length && ranges[next].start <= source) {
					range = ranges[next];
				}
			}
			styles.add(editorStyle(range));
		}
		return styles;
	}

	/**
	 * The editor's style without background, metrics and border, with the widget's foreground and
	 * font filled in where the style has none.
	 */
	private TextStyle editorStyle(@Nullable final StyleRange range) {
		final TextStyle style = range == null ? new TextStyle() : new TextStyle(range);
		style.background = null;
		// Metrics are dropped, or the zero-width hiding would be copied into the ghost rows.
		// Background and border are also dropped.
		style.metrics = null;
		style.borderStyle = SWT.NONE;
		if (style.foreground == null) {
			style.foreground = textWidget.getForeground();
		}
		if (style.font == null) {
			style.font = styledFont(range == null ? SWT.NORMAL : range.fontStyle);
		}
		return style;
	}

	private Font styledFont(final int fontStyle) {
		final Font base = textWidget.getFont();
		// BOLD and ITALIC are bits 1 and 2, so the index is 1 to 3. Index 0 is never cached,
		// because plain text uses the widget font.
		final int style = fontStyle & (SWT.BOLD | SWT.ITALIC);
		if (style == SWT.NORMAL) {
			return base;
		}
		// A new widget font disposes the variants built from the old one.
		if (base != styledFontsBase) {
			disposeStyledFonts();
			styledFontsBase = base;
		}
		Font font = styledFonts[style];
		if (font == null) {
			final FontData[] data = base.getFontData();
			for (final FontData fontData : data) {
				fontData.setStyle(fontData.getStyle() | style);
			}
			font = new Font(display, data);
			styledFonts[style] = font;
		}
		return font;
	}

	private void disposeStyledFonts() {
		for (int i = 0; i < styledFonts.length; i++) {
			final Font font = styledFonts[i];
			if (font != null) {
				font.dispose();
				styledFonts[i] = null;
			}
		}
		styledFontsBase = null;
	}

	/** The geometry of the suggestion last laid out. */
	private @Nullable Geometry laidOutFor;

	/** The font the styled variants derive from. */
	private @Nullable Font styledFontsBase;

	/** Indexed by the {@link SWT#BOLD} and {@link SWT#ITALIC} bits; {@code null} until the variant exists. */
	private final @Nullable Font[] styledFonts = new @Nullable Font[4];

	/** Called by the ghost text's rendering when it actually paints. */
	void ghostPainted() {
		painted = true;
		final Snapshot current = snapshot;
		final RequestInfo info = sessionInfo;
		// The view is reported once per request whose candidates were added.
		final Long viewDueSince = info == null ? null : info.viewDueSince;
		if (info != null && viewDueSince != null && current != null) {
			final long now = System.nanoTime();
			info.viewDueSince = null;
			info.viewedAt = now;
			info.fire(InlineCompletionEventKind.VIEW, null, TimeUnit.NANOSECONDS.toMillis(now - viewDueSince));
		}
		final IRegion moved = current == null ? null : current.moved();
		// The presentation of the moved text may be reset after it was hidden; it is hidden again a bounded number of times per snapshot.
		if (current != rehiddenFor) {
			rehiddenFor = current;
			rehidden = 0;
		}
		// The presentation may keep resetting the hiding styles. Three re-hides per snapshot stop
		// an endless invalidate-and-repaint cycle.
		if (moved != null && rehidden < MAX_REHIDDEN && wasReset(moved)) {
			rehidden++;
			display.asyncExec(() -> { if (!disposed && snapshot == current) {
					invalidatePresentation(moved);
				} });
		}
	}

	private static final int MAX_REHIDDEN = 3;

	private int rehidden;

	private @Nullable Snapshot rehiddenFor;

	/** Whether part of the moved text is no longer covered by hiding style ranges. */
	private boolean wasReset(final IRegion moved) {
		final IRegion widgetRange = viewer instanceof final ITextViewerExtension5 extension ? extension.modelRange2WidgetRange(moved) : moved;
		if (widgetRange == null) {
			return false;
		}
		int styledUpTo = widgetRange.getOffset();
		for (final StyleRange range : textWidget.getStyleRanges(widgetRange.getOffset(), widgetRange.getLength(), true)) {
			// A gap between ranges, or a range without metrics, means some moved text shows at
			// full width.
			if (range.start > styledUpTo || range.metrics == null) {
				return true;
			}
			styledUpTo = Math.max(styledUpTo, range.start + range.length);
		}
		return styledUpTo < widgetRange.getOffset() + widgetRange.getLength();
	}

	/** Repaints the suggestion once its geometry no longer matches the one it was laid out for. */
	private final PaintListener geometryListener = event -> {
		// Paint events are frequent; the check is cheap, and the re-layout is deferred and checked
		// again.
		if (snapshot != null && !geometry().equals(laidOutFor)) {
			event.display.asyncExec(() -> {
				final Snapshot shown = snapshot;
				if (!disposed && shown != null && !geometry().equals(laidOutFor)) {
					display(shown.ghost(), shown.caret());
				}
			});
		}
	};

	private boolean isLineVisible(final int modelLine) {
		return !(viewer instanceof final ITextViewerExtension5 extension)
				|| extension.modelLine2WidgetLine(modelLine) >= 0;
	}

	private boolean isComposing() {
		final IME ime = textWidget.getIME();
		// A non-empty IME composition counts as typing still in progress.
		return ime != null && ime.getText() != null && !ime.getText().isEmpty();
	}

	private @Nullable ContentAssistantFacade contentAssistantFacade() {
		return viewer instanceof final ISourceViewerExtension4 extension ? extension.getContentAssistantFacade() : null;
	}

	private static @Nullable IOperationHistory operationHistory() {
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getOperationSupport().getOperationHistory() : null;
	}

	/** The ghost text currently shown, if any. */
	public @Nullable GhostText getShownGhostText() {
		final Snapshot current = snapshot;
		return current == null ? null : current.ghost();
	}

	/** The layout of the shown suggestion. */
	public List<GhostTextLayout.MiningSpec> getShownLayout() {
		final Snapshot current = snapshot;
		return current == null ? List.of() : current.specs();
	}

	/** The current session, if any. */
	public @Nullable InlineCompletionSession getSession() {
		return session;
	}

	/** The styles of the moved text of the shown suggestion. */
	public List<TextStyle> getMovedTextStyles() {
		for (final GhostTextLayout.MiningSpec spec : getShownLayout()) {
			if (spec.moved() > 0) {
				return movedTextStyles(spec.moved(), spec.movedColumn());
			}
		}
		return List.of();
	}

	/** Whether the "no suggestions" message is shown. */
	public boolean isNoSuggestionsShown() {
		return noSuggestionsShown;
	}

	/** Whether the shown suggestion has been painted. */
	public boolean isGhostPainted() {
		return painted;
	}

	/** The age after which an in-flight request no longer holds back automatic requests. */
	private long staleRequestNanos = TimeUnit.SECONDS.toNanos(10);

	public void setStaleRequestTimeout(final long millis) {
		staleRequestNanos = TimeUnit.MILLISECONDS.toNanos(millis);
	}

	private final IOperationHistoryListener historyListener = event -> {
		switch (event.getEventType()) {
		// Undo and redo edits arrive between these events. Everything typed in between is a user
		// edit again once they end.
		case OperationHistoryEvent.ABOUT_TO_REDO, OperationHistoryEvent.ABOUT_TO_UNDO:
			undoRedoInProgress = true;
			break;
		case OperationHistoryEvent.OPERATION_NOT_OK, OperationHistoryEvent.REDONE, OperationHistoryEvent.UNDONE:
			undoRedoInProgress = false;
			break;
		default:
		}
	};

	private final class CompletionListener implements ICompletionListener, ICompletionListenerExtension2 {
		@Override
		public void assistSessionStarted(final ContentAssistEvent event) {
			contentAssistActive = true;
			proposalApplied = false;
			selectedCompletion = null;
			appliedSelection = null;
			selectionCandidates = List.of();
			if (session != null) {
				show();
			}
		}

		@Override
		public void assistSessionEnded(final ContentAssistEvent event) {
			// Deferred until after the proposal has been applied and the focus has settled.
			display.asyncExec(() -> {
				contentAssistActive = false;
				selectedCompletion = null;
				if (disposed) {
					return;
				}
				// The popup closed without the focus returning to the editor, so this counts as
				// losing the focus.
				if (!textWidget.isFocusControl()) {
					focusLost = true;
					fireDisabled();
					clear();
					return;
				}
				final InlineCompletionSession current = session;
				final PendingRequest inFlight = pending;
				// Without an applied proposal, anything bound to the selection is obsolete.
				if (!proposalApplied && (current != null && current.isSelectionBound() || inFlight != null && inFlight.selected != null)) {
					clear();
					scheduleAutomaticRequest();
				} else if (current != null) {
					show();
				}
			});
		}

		@Override
		public void selectionChanged(@Nullable final ICompletionProposal proposal, final boolean smartToggle) {
			final SelectedCompletion selected = toSelectedCompletion(proposal);
			// Two null selections also count as unchanged.
			if (selected == null ? selectedCompletion == null : selected.equals(selectedCompletion)) {
				return;
			}
			final SelectedCompletion previous = selectedCompletion;
			// Same start and text: only the replaced range changed, so the candidates still apply.
			if (selected != null && previous != null && selected.start() == previous.start() && selected.text().equals(previous.text())) {
				selectedCompletion = selected;
				return;
			}
			selectedCompletion = selected;
			selectionCandidates = List.of();
			cancelPending();
			if (selected != null) {
				// A new selected proposal restarts the request with the new selection in its
				// context.
				endSession();
				scheduleAutomaticRequest();
			} else if (session != null && session.isSelectionBound()) {
				endSession();
			}
		}

		@Override
		public void applied(@Nullable final ICompletionProposal proposal) {
			proposalApplied = true;
			final SelectedCompletion selected = appliedSelection != null ? appliedSelection : selectedCompletion;
			final List<InlineCompletionCandidate> candidates = selectionCandidates;
			appliedSelection = null;
			selectionCandidates = List.of();
			final IDocument doc = document;
			final RequestInfo info = selectionInfo;
			if (selected == null || candidates.isEmpty() || doc == null || info == null) {
				return;
			}
			// Continue with the candidates collected for the applied proposal, anchored at its inserted text.
			final int end = selected.start() + selected.text().length();
			final List<InlineCompletionCandidate> moved = candidates.stream().map(candidate -> new InlineCompletionCandidate(candidate.source(), selected.start(), end, candidate.text(), candidate.snippet(), candidate.filterText(), candidate.command())).toList();
			// The continuation is an automatic session no longer bound to a selection, so the
			// popup closing does not end it.
			final InlineCompletionSession current = new InlineCompletionSession(InlineCompletionTriggerKind.Automatic, false);
			current.addCandidates(moved);
			session = current;
			sessionInfo = info;
			// Shown later, after the insert has settled; it is skipped if another session has
			// replaced it by then.
			display.asyncExec(() -> { if (!disposed && session == current) {
					show();
				} });
		}
	}

	/** Converts a proposal into its replaced range and text, or {@code null} if it has none on a single line. */
	private @Nullable SelectedCompletion toSelectedCompletion(@Nullable final ICompletionProposal proposal) {
		final IDocument doc = document;
		if (!(proposal instanceof final LSCompletionProposal lsProposal) || doc == null) {
			return null;
		}
		try {
			final TextEdit edit = lsProposal.getEffectiveEdit(viewer, caretOffset());
			final Range range = edit.getRange();
			// Only single-line edits can be described as a selected completion range; others yield
			// null.
			if (range.getStart().getLine() != range.getEnd().getLine()) {
				return null;
			}
			final int start = LSPEclipseUtils.toOffset(range.getStart(), doc);
			final int end = LSPEclipseUtils.toOffset(range.getEnd(), doc);
			return new SelectedCompletion(start, end, edit.getNewText());
		} catch (final BadLocationException e) {
			return null;
		} catch (final RuntimeException e) {
			LanguageServerPlugin.logError(e);
			return null;
		}
	}

	private int caretOffset() {
		// The offset of the viewer's selection start, which is the caret when nothing is selected.
		return viewer.getSelectedRange().x;
	}
}
