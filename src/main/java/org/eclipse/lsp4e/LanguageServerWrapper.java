/*
 * One language server instance: its process, the LSP4J connection to it, the documents routed to
 * it, and its state, which every state listener hears. The documents stay connected across stop
 * and start, so a restart opens them again; only a disposed file buffer disconnects one.
 */
package org.eclipse.lsp4e;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.lsp4e.LanguageServersRegistry.LanguageServerDefinition;
import org.eclipse.lsp4e.ui.explorer.traces.LogLevel;
import org.eclipse.lsp4e.ui.explorer.traces.TraceManager;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.InlineCompletionCapabilities;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.ServerInfo;
import org.eclipse.lsp4j.SetTraceParams;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.Message;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageServer;

public class LanguageServerWrapper {

	private static final List<LanguageServerStateListener> LISTENERS = new CopyOnWriteArrayList<>();
	/** How long shutdown and exit, and then the process's end, may take before it is killed. */
	private static final long STOP_TIMEOUT_SECONDS = 3;

	public final LanguageServerDefinition serverDefinition;
	/** The project served; null for a singleton or a file outside the workspace. */
	public final @Nullable IProject initialProject;

	private volatile LanguageServerState state = LanguageServerState.STOPPED;
	private volatile ServerTrace trace = ServerTrace.off;
	private volatile @Nullable Process process;
	private volatile @Nullable List<String> commandLine;
	private volatile long startupDurationMillis = -1;
	private volatile @Nullable ServerCapabilities capabilities;
	private volatile @Nullable ServerInfo serverInfo;
	// The fields below are guarded by this wrapper's lock.
	private @Nullable LanguageServer server;
	private @Nullable Future<Void> listening;
	/** Completes with the server of the current start once it runs; identifies that start. */
	private CompletableFuture<LanguageServer> serverFuture = CompletableFuture.failedFuture(new IllegalStateException("Not started")); //$NON-NLS-1$
	private final Map<URI, DocumentConnection> documents = new HashMap<>();
	/** Advanced on every connect and disconnect, so only the latest stop timer may fire. */
	private int disconnectGeneration;

	LanguageServerWrapper(final LanguageServerDefinition serverDefinition, final @Nullable IProject initialProject) {
		this.serverDefinition = serverDefinition;
		this.initialProject = initialProject;
	}

	public static void addStateListener(final LanguageServerStateListener listener) {
		LISTENERS.add(listener);
	}

	public static void removeStateListener(final LanguageServerStateListener listener) {
		LISTENERS.remove(listener);
	}

	public LanguageServerState getState() {
		return state;
	}

	/** Whether the server is starting or running. */
	public boolean isActive() {
		final LanguageServerState current = state;
		return current == LanguageServerState.STARTING || current == LanguageServerState.RUNNING;
	}

	public @Nullable ProcessHandle getProcessHandle() {
		final Process current = process;
		return current == null ? null : current.toHandle();
	}

	public @Nullable List<String> getCurrentProcessCommandLine() {
		return commandLine;
	}

	/** Milliseconds from the process start to the initialize result; negative while unknown. */
	public long getStartupDurationMillis() {
		return startupDurationMillis;
	}

	public CompletableFuture<@Nullable ServerInfo> getServerInfoAsync() {
		return getServer().thenApply(s -> serverInfo);
	}

	/** The capabilities of the running server, null while it does not run. */
	public @Nullable ServerCapabilities getServerCapabilities() {
		return capabilities;
	}

	/**
	 * The server once this start of it runs. The future fails when the start fails or the server
	 * stops first, and it is already failed while the server is stopped.
	 */
	public synchronized CompletableFuture<LanguageServer> getServer() {
		return serverFuture;
	}

	private void setState(final LanguageServerState newState) {
		final LanguageServerState oldState = state;
		state = newState;
		if (oldState != newState) {
			for (final LanguageServerStateListener listener : LISTENERS) {
				try {
					listener.stateChanged(this, oldState, newState);
				} catch (final RuntimeException e) {
					LanguageServerPlugin.logError(e);
				}
			}
		}
	}

	public synchronized void start() {
		if (isActive()) {
			return;
		}
		final var future = new CompletableFuture<LanguageServer>();
		serverFuture = future;
		startupDurationMillis = -1;
		serverInfo = null;
		trace = TraceManager.getInstance().getTraceLevel(serverDefinition.id);
		final long startedAt = System.nanoTime();
		setState(LanguageServerState.STARTING);
		try {
			// The process inherits the IDE's working directory, which relative commands resolve against.
			final Process p = new ProcessBuilder(serverDefinition.command).start();
			process = p;
			commandLine = serverDefinition.command;
			TraceManager.getInstance().resetTracingConsumer(this);
			final Launcher<LanguageServer> launcher = new LSPLauncher.Builder<LanguageServer>()
					.setLocalService(new LanguageClientImpl(this))
					.setRemoteInterface(LanguageServer.class)
					.setInput(p.getInputStream())
					.setOutput(p.getOutputStream())
					// Incoming messages go to the RemoteEndpoint, outgoing ones to the stream.
					.wrapMessages(consumer -> message -> {
						trace(message, consumer instanceof RemoteEndpoint);
						consumer.consume(message);
					})
					.create();
			final LanguageServer s = launcher.getRemoteProxy();
			listening = launcher.startListening();
			readErrorStream(p);
			p.onExit().thenRun(() -> processExited(p));
			s.initialize(initializeParams()).thenAccept(result -> initialized(future, s, result, startedAt))
					.exceptionally(e -> {
						failed(future, e);
						return null;
					});
		} catch (IOException | RuntimeException e) {
			failed(future, e);
		}
	}

	private InitializeParams initializeParams() {
		final var params = new InitializeParams();
		params.setProcessId((int) ProcessHandle.current().pid());
		final IProject project = initialProject;
		final URI root = project == null ? null : project.getLocationURI();
		if (project != null && root != null) {
			params.setRootUri(root.toString());
			params.setWorkspaceFolders(List.of(new WorkspaceFolder(root.toString(), project.getName())));
		}
		params.setTrace(trace.name());
		final var textDocument = new TextDocumentClientCapabilities();
		textDocument.setSynchronization(new SynchronizationCapabilities(false, false, false));
		textDocument.setCompletion(new CompletionCapabilities(new CompletionItemCapabilities(true)));
		textDocument.setInlineCompletion(new InlineCompletionCapabilities());
		final var workspace = new WorkspaceClientCapabilities();
		workspace.setExecuteCommand(new ExecuteCommandCapabilities());
		params.setCapabilities(new ClientCapabilities(workspace, textDocument, null));
		return params;
	}

	private synchronized void initialized(final CompletableFuture<LanguageServer> future, final LanguageServer s,
			final InitializeResult result, final long startedAt) {
		if (serverFuture != future) {
			return; // stopped or started anew meanwhile
		}
		capabilities = result.getCapabilities();
		serverInfo = result.getServerInfo();
		server = s;
		s.initialized(new InitializedParams());
		startupDurationMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt);
		setState(LanguageServerState.RUNNING);
		for (final DocumentConnection connection : documents.values()) {
			connection.open(s);
		}
		future.complete(s);
	}

	private synchronized void failed(final CompletableFuture<LanguageServer> future, final Throwable error) {
		if (serverFuture != future) {
			return;
		}
		final String message = "Language server " + serverDefinition.id + " failed: " + error.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$
		LanguageServerPlugin.logError(message);
		TraceManager.getInstance().addProcessLog(this, LogLevel.ERROR, message);
		future.completeExceptionally(error);
		serverFuture = CompletableFuture.failedFuture(error); // the future may have completed before
		final Process p = process;
		final Future<Void> l = listening;
		CompletableFuture.runAsync(() -> terminate(p, l, false));
		release();
		commandLine = null;
		setState(LanguageServerState.FAILED);
	}

	private synchronized void processExited(final Process p) {
		if (process == p) { // else stop or a later start owns the process
			failed(serverFuture, new IOException("The process exited with code " + p.exitValue())); //$NON-NLS-1$
		}
	}

	/** Forgets the connection; its process is then no longer this wrapper's. */
	private void release() {
		server = null;
		process = null;
		listening = null;
		capabilities = null;
	}

	public synchronized void stop() {
		if (!isActive()) {
			return;
		}
		final LanguageServer s = server;
		final Process p = process;
		final Future<Void> l = listening;
		serverFuture.completeExceptionally(new CancellationException("Stopped")); //$NON-NLS-1$
		// A future that already completed keeps its server, so the stopped wrapper gets a failed one.
		final CompletableFuture<LanguageServer> stopped = CompletableFuture.failedFuture(new CancellationException("Stopped")); //$NON-NLS-1$
		serverFuture = stopped;
		release();
		setState(LanguageServerState.STOPPING);
		final CompletableFuture<?> shutdown = s == null ? CompletableFuture.completedFuture(null) : s.shutdown().thenRun(s::exit);
		shutdown.orTimeout(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS).whenComplete((r, e) -> CompletableFuture.runAsync(() -> {
			terminate(p, l, true);
			synchronized (this) {
				if (state == LanguageServerState.STOPPING && serverFuture == stopped) {
					commandLine = null;
					setState(LanguageServerState.STOPPED);
				}
			}
		}));
	}

	/** Stops and starts again; the connected documents are opened again once the server runs. */
	public synchronized void restart() {
		stop();
		start();
	}

	/** Ends the process, after it had time to exit by itself when graceful. */
	private static void terminate(final @Nullable Process p, final @Nullable Future<Void> l, final boolean graceful) {
		if (p != null) {
			try {
				if (!graceful || !p.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
					p.destroy();
					if (!p.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
						p.destroyForcibly();
					}
				}
			} catch (final InterruptedException e) {
				p.destroyForcibly();
				Thread.currentThread().interrupt();
			}
		}
		if (l != null) {
			l.cancel(true);
		}
	}

	private void readErrorStream(final Process p) {
		final var reader = new Thread(() -> {
			try (var in = new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					TraceManager.getInstance().addProcessLog(this, LogLevel.LOG, line);
				}
			} catch (final IOException e) {
				// the stream closes with the process
			}
		}, "Language server stderr " + serverDefinition.id); //$NON-NLS-1$
		reader.setDaemon(true);
		reader.start();
	}

	private void trace(final Message message, final boolean received) {
		final ServerTrace level = trace;
		if (level == ServerTrace.off) {
			return;
		}
		try {
			final String entry = TraceManager.getInstance().getTracingConsumer(this).log(message, received, level);
			if (entry != null) {
				TraceManager.getInstance().addTrace(this, entry);
			}
		} catch (final RuntimeException e) {
			// A trace that cannot be written must not break the connection.
			LanguageServerPlugin.logError(e);
		}
	}

	/** Sets the trace level at once on the client side, and on the server when it runs. */
	public synchronized void setTrace(final ServerTrace level) {
		trace = level;
		final LanguageServer s = server;
		if (s != null) {
			s.setTrace(new SetTraceParams(level.name()));
		}
	}

	private TextDocumentSyncKind syncKind() {
		final ServerCapabilities current = capabilities;
		final Either<TextDocumentSyncKind, TextDocumentSyncOptions> sync = current == null ? null : current.getTextDocumentSync();
		final TextDocumentSyncKind kind = sync == null ? null : sync.isLeft() ? sync.getLeft() : sync.getRight().getChange();
		return kind == null ? TextDocumentSyncKind.None : kind;
	}

	/** Routes the document to this server: opened now if it runs, else once it does. */
	synchronized void connect(final IDocument document, final URI uri, final String languageId) {
		disconnectGeneration++; // a pending stop after the last document no longer applies
		final DocumentConnection existing = documents.get(uri);
		if (existing != null && existing.document == document) {
			return;
		}
		if (existing != null) {
			existing.document.removeDocumentListener(existing);
		}
		final var connection = new DocumentConnection(document, uri, languageId);
		documents.put(uri, connection);
		document.addDocumentListener(connection);
		final LanguageServer s = server;
		if (s != null) {
			connection.open(s);
		}
	}

	/** Closes the document of a disposed file buffer; the last one schedules a stop. */
	synchronized void disconnect(final URI uri) {
		final DocumentConnection connection = documents.remove(uri);
		if (connection == null) {
			return;
		}
		connection.document.removeDocumentListener(connection);
		final LanguageServer s = server;
		if (s != null) {
			s.getTextDocumentService().didClose(new DidCloseTextDocumentParams(LSPEclipseUtils.toTextDocumentIdentifier(uri)));
		}
		final int generation = ++disconnectGeneration;
		if (documents.isEmpty()) {
			CompletableFuture.delayedExecutor(serverDefinition.lastDocumentDisconnectedTimeout, TimeUnit.SECONDS).execute(() -> {
				synchronized (this) {
					if (generation == disconnectGeneration && documents.isEmpty()) {
						stop();
					}
				}
			});
		}
	}

	private final class DocumentConnection implements IDocumentListener {
		final IDocument document;
		final URI uri;
		final String languageId;
		int version;
		/** The range an incremental change replaces, taken before the document changes. */
		@Nullable Range changeRange;

		DocumentConnection(final IDocument document, final URI uri, final String languageId) {
			this.document = document;
			this.uri = uri;
			this.languageId = languageId;
		}

		void open(final LanguageServer s) {
			s.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri.toString(), languageId, ++version, document.get())));
		}

		@Override
		public void documentAboutToBeChanged(final DocumentEvent event) {
			synchronized (LanguageServerWrapper.this) {
				changeRange = null;
				if (server != null && syncKind() == TextDocumentSyncKind.Incremental) {
					try {
						changeRange = LSPEclipseUtils.toRange(event.getOffset(), event.getOffset() + event.getLength(), document);
					} catch (final BadLocationException e) {
						LanguageServerPlugin.logError(e);
					}
				}
			}
		}

		@Override
		public void documentChanged(final DocumentEvent event) {
			synchronized (LanguageServerWrapper.this) {
				final LanguageServer s = server;
				// While the server does not run, the text goes in full with the next didOpen.
				if (s == null || documents.get(uri) != this) {
					return;
				}
				final Range range = changeRange;
				final TextDocumentContentChangeEvent change;
				switch (syncKind()) {
				case Full -> change = new TextDocumentContentChangeEvent(document.get());
				case Incremental -> change = range != null
						? new TextDocumentContentChangeEvent(range, event.getText() == null ? "" : event.getText()) //$NON-NLS-1$
						: new TextDocumentContentChangeEvent(document.get());
				default -> {
					return;
				}
				}
				s.getTextDocumentService().didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri.toString(), ++version), List.of(change)));
			}
		}
	}
}
