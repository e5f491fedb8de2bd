// Stands in for a real language server: a small LSP4J server, run as its own process over stdio,
// that computes its answers from the text of the documents it was sent.
package org.eclipse.lsp4e.stubserver;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.ExecuteCommandOptions;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.ServerInfo;
import org.eclipse.lsp4j.SetTraceParams;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

import com.google.gson.JsonPrimitive;

/** Entry point and lifecycle of the stand-in server; documents are served by {@link StubTextDocumentService}. */
public final class StubLanguageServer implements LanguageServer, LanguageClientAware {

	/** Carried by inline candidates; the client runs it when a candidate is accepted. */
	static final String ACCEPTED_COMMAND = "stubserver.candidateAccepted"; //$NON-NLS-1$

	private final StubTextDocumentService documents = new StubTextDocumentService(this);
	private final WorkspaceService workspace = new WorkspaceService() {
		@Override
		public CompletableFuture<Object> executeCommand(final ExecuteCommandParams params) {
			if (!ACCEPTED_COMMAND.equals(params.getCommand())) {
				final String message = "Unknown command: " + params.getCommand(); //$NON-NLS-1$
				log(MessageType.Error, message);
				return CompletableFuture.failedFuture(new ResponseErrorException(new ResponseError(ResponseErrorCode.InvalidParams, message, null)));
			}
			// Arguments arrive as JSON elements: print strings without their quotes.
			final List<Object> args = params.getArguments() == null ? List.of() : params.getArguments();
			log(MessageType.Info, "Candidate accepted: " + args.stream() //$NON-NLS-1$
					.map(a -> a instanceof final JsonPrimitive p ? p.getAsString() : String.valueOf(a))
					.collect(Collectors.joining(" | "))); //$NON-NLS-1$
			return CompletableFuture.completedFuture(null);
		}

		@Override
		public void didChangeConfiguration(final DidChangeConfigurationParams params) {
			// no settings
		}

		@Override
		public void didChangeWatchedFiles(final DidChangeWatchedFilesParams params) {
			// no watched files
		}
	};
	private volatile LanguageClient client;
	private volatile boolean shutdown;

	public static void main(final String[] args) throws Exception {
		// The client shows stderr lines in its logs.
		System.err.println("Stand-in language server started, pid " + ProcessHandle.current().pid()); //$NON-NLS-1$
		final StubLanguageServer server = new StubLanguageServer();
		final Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(server, System.in, System.out);
		server.connect(launcher.getRemoteProxy());
		launcher.startListening().get();
		System.err.println("Input closed, stand-in language server ends"); //$NON-NLS-1$
		System.exit(server.shutdown ? 0 : 1);
	}

	@Override
	public void connect(final LanguageClient languageClient) {
		this.client = languageClient;
	}

	void log(final MessageType type, final String message) {
		final LanguageClient c = client;
		if (c != null) {
			c.logMessage(new MessageParams(type, message));
		}
	}

	@Override
	public CompletableFuture<InitializeResult> initialize(final InitializeParams params) {
		final ServerCapabilities capabilities = new ServerCapabilities();
		capabilities.setTextDocumentSync(TextDocumentSyncKind.Incremental);
		capabilities.setInlineCompletionProvider(Boolean.TRUE);
		capabilities.setCompletionProvider(new CompletionOptions());
		capabilities.setExecuteCommandProvider(new ExecuteCommandOptions(List.of(ACCEPTED_COMMAND)));
		System.err.println("initialize from " + (params.getClientInfo() == null ? "an unnamed client" : params.getClientInfo().getName())); //$NON-NLS-1$ //$NON-NLS-2$
		return CompletableFuture.completedFuture(new InitializeResult(capabilities, new ServerInfo("Stand-in Language Server", "0.1.0"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void setTrace(final SetTraceParams params) {
		// The value is only logged and never stored, while under the LSP specification this
		// notification changes the trace setting of the server.
		log(MessageType.Log, "Trace set to " + params.getValue()); //$NON-NLS-1$
	}

	@Override
	public CompletableFuture<Object> shutdown() {
		shutdown = true;
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void exit() {
		System.err.println("exit"); //$NON-NLS-1$
		System.exit(shutdown ? 0 : 1);
	}

	@Override
	public TextDocumentService getTextDocumentService() {
		return documents;
	}

	@Override
	public WorkspaceService getWorkspaceService() {
		return workspace;
	}
}
