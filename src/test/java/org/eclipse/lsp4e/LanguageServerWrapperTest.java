// The server core against the stand-in server: start on opening a file, traces, logs and errors,
// stop/start/restart of the process, and the stop after the last document closes.
package org.eclipse.lsp4e;

import static org.eclipse.lsp4e.TestUtils.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.lsp4e.ui.explorer.traces.LogLevel;
import org.eclipse.lsp4e.ui.explorer.traces.TraceEntry;
import org.eclipse.lsp4e.ui.explorer.traces.TraceManager;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class LanguageServerWrapperTest {

	public static final String ID = "org.eclipse.lsp4e.stubserver";
	private static final long TIMEOUT = 30_000;

	private ITextEditor editor;
	private IFile file;

	@BeforeEach
	void settle() {
		// A stop left by an earlier test (its last editor closed) must end before a document comes.
		waitFor("no stopping server", TIMEOUT, () -> LanguageServiceAccessor.getStartedWrappers(w -> w.getState() == LanguageServerState.STOPPING, false).isEmpty());
	}

	@AfterEach
	void close() {
		TestUtils.closeEditors();
		resetTrace();
	}

	/** Turns tracing off again for the stand-in definition and its instances. */
	public static void resetTrace() {
		TraceManager.getInstance().setTraceLevel(ID, ServerTrace.off);
		LanguageServerPlugin.getDefault().getPreferenceStore().setToDefault("traceLevel." + ID);
		LanguageServiceAccessor.getStartedWrappers(w -> w.serverDefinition.id.equals(ID), false).forEach(w -> w.setTrace(ServerTrace.off));
	}

	/** Opens a stand-in file in an editor and waits until its server runs. */
	private LanguageServerWrapper open(final String name, final String content) throws Exception {
		// Each test reads only its own entries.
		LanguageServiceAccessor.getStartedWrappers(w -> w.serverDefinition.id.equals(ID), false).forEach(w -> {
			final String key = TraceManager.instanceKey(w);
			TraceManager.getInstance().clearTraces(key);
			TraceManager.getInstance().clearProcessLogs(key);
			TraceManager.getInstance().clearErrors(key);
		});
		file = TestUtils.createFile(name, content);
		editor = TestUtils.openEditor(file);
		final LanguageServerWrapper wrapper = TestUtils.stubWrapper();
		waitFor("RUNNING", TIMEOUT, () -> wrapper.getState() == LanguageServerState.RUNNING);
		return wrapper;
	}

	public static List<TraceEntry> logs(final LanguageServerWrapper wrapper) {
		return TraceManager.getInstance().getProcessLogs(TraceManager.instanceKey(wrapper));
	}

	static List<TraceEntry> traces(final LanguageServerWrapper wrapper) {
		return TraceManager.getInstance().getTraces(TraceManager.instanceKey(wrapper));
	}

	static List<TraceEntry> errors(final LanguageServerWrapper wrapper) {
		return TraceManager.getInstance().getErrors(TraceManager.instanceKey(wrapper));
	}

	/** Waits for the entry whose text satisfies the condition. */
	static TraceEntry await(final String what, final Supplier<List<TraceEntry>> entries, final Predicate<String> condition) {
		waitFor(what, TIMEOUT, () -> entries.get().stream().anyMatch(e -> condition.test(e.text())));
		return entries.get().stream().filter(e -> condition.test(e.text())).reduce((a, b) -> b).orElseThrow();
	}

	/** Runs a command through the server; an unknown one is answered with a response error. */
	public static CompletableFuture<Object> execute(final LanguageServerWrapper wrapper, final String command) {
		final CompletableFuture<Object> result = wrapper.getServer().thenCompose(s -> s.getWorkspaceService().executeCommand(new ExecuteCommandParams(command, List.of())));
		waitFor(command + " answered", TIMEOUT, result::isDone);
		return result;
	}

	@Test
	void openingAFileStartsTheServerAndClosingTheLastStopsItAfterTheTimeout() throws Exception {
		final LanguageServerWrapper wrapper = open("core.stub", "alpha beta\ngamma\n");
		assertEquals("p", wrapper.initialProject.getName());
		final ProcessHandle process = wrapper.getProcessHandle();
		assertTrue(process.isAlive());
		// The document went with didOpen, its text included.
		assertEquals(LogLevel.INFO, await("didOpen", () -> logs(wrapper), t -> t.endsWith("core.stub (3 lines)")).level());

		// Opening a document again before the timeout keeps the server.
		TestUtils.closeEditors();
		TestUtils.dispatch(1000);
		editor = TestUtils.openEditor(file);
		TestUtils.dispatch(wrapper.serverDefinition.lastDocumentDisconnectedTimeout * 1000L + 2000);
		assertEquals(LanguageServerState.RUNNING, wrapper.getState());
		assertEquals(process.pid(), wrapper.getProcessHandle().pid());

		final long closedAt = System.currentTimeMillis();
		TestUtils.closeEditors();
		assertEquals(LanguageServerState.RUNNING, wrapper.getState());
		waitFor("STOPPED", TIMEOUT, () -> wrapper.getState() == LanguageServerState.STOPPED);
		assertTrue(System.currentTimeMillis() - closedAt >= wrapper.serverDefinition.lastDocumentDisconnectedTimeout * 1000L - 500);
		waitFor("the process to end", TIMEOUT, () -> !process.isAlive());
		assertNull(wrapper.getProcessHandle());
		// The stopped wrapper no longer counts as active, and its server is a failed future, not the gone server.
		assertTrue(wrapper.getServer().isCompletedExceptionally());
		assertFalse(LanguageServiceAccessor.getStartedWrappers(null, true).contains(wrapper));
	}

	@Test
	void messagesBecomeTracesAndLogMessagesLogsByLevel() throws Exception {
		final LanguageServerWrapper wrapper = open("trace.stub", "alpha beta zzz\n");
		TraceManager.getInstance().setTraceLevel(ID, ServerTrace.verbose);
		wrapper.setTrace(ServerTrace.verbose);
		// A Log message comes at LOG level: the server's answer to $/setTrace is one.
		assertEquals(LogLevel.LOG, await("setTrace log", () -> logs(wrapper), t -> t.equals("Trace set to verbose")).level());

		// A completion with nothing found: a Warning log, and a response trace that is no error.
		final IDocument document = TestUtils.viewer(editor).getDocument();
		final LanguageServer server = wrapper.getServer().join();
		final var completion = server.getTextDocumentService().completion(new CompletionParams(
				new TextDocumentIdentifier(LSPEclipseUtils.toUri(document).toString()), new Position(0, document.get().indexOf('\n'))));
		waitFor("completion", TIMEOUT, completion::isDone);
		assertEquals(LogLevel.WARNING, await("warning", () -> logs(wrapper), t -> t.equals("completion: nothing found for 'zzz'")).level());
		final String response = await("completion response", () -> traces(wrapper), t -> t.contains("Received response 'textDocument/completion")).text();
		assertTrue(response.startsWith("[Trace") && response.contains("Result: "), response);
		assertFalse(response.contains("\nError:"), response);
		assertTrue(errors(wrapper).stream().noneMatch(e -> e.text().contains("textDocument/completion")));

		// messages: the header line alone, an error keeping its Error line; off: nothing more.
		wrapper.setTrace(ServerTrace.messages);
		final long before = traces(wrapper).getLast().seq();
		execute(wrapper, "header.only");
		final List<String> quiet = traces(wrapper).stream().filter(e -> e.seq() > before).map(TraceEntry::text).toList();
		final String sent = quiet.stream().filter(t -> t.contains("Sending request 'workspace/executeCommand")).findFirst().orElseThrow();
		assertFalse(sent.contains("\n"), sent);
		final String answer = quiet.stream().filter(t -> t.contains("Received response 'workspace/executeCommand")).findFirst().orElseThrow();
		assertTrue(answer.startsWith("[Error") && answer.lines().skip(1).findFirst().orElse("").startsWith("Error: {"), answer);
		wrapper.setTrace(ServerTrace.off);
		final int count = traces(wrapper).size();
		execute(wrapper, "untraced");
		await("untraced log", () -> logs(wrapper), t -> t.equals("Unknown command: untraced"));
		assertEquals(count, traces(wrapper).size());
	}

	@Test
	void stopStartAndRestartActOnTheProcess() throws Exception {
		final LanguageServerWrapper wrapper = open("life.stub", "one two\n");
		assertTrue(LanguageServiceAccessor.getStartedWrappers(null, true).contains(wrapper));

		// Restart with the document open: a new process, on which the document is opened again.
		final ProcessHandle first = wrapper.getProcessHandle();
		final long restartedAfter = logs(wrapper).stream().mapToLong(TraceEntry::seq).max().orElse(-1);
		wrapper.restart();
		waitFor("RUNNING after restart", TIMEOUT, () -> wrapper.getState() == LanguageServerState.RUNNING && wrapper.getProcessHandle() != null
				&& wrapper.getProcessHandle().pid() != first.pid());
		final ProcessHandle second = wrapper.getProcessHandle();
		waitFor("the first process to end", TIMEOUT, () -> !first.isAlive());
		// The new process's stderr comes as LOG.
		final TraceEntry started = await("stderr", () -> logs(wrapper), t -> t.equals("Stand-in language server started, pid " + second.pid()));
		assertEquals(LogLevel.LOG, started.level());
		assertTrue(started.seq() > restartedAfter);
		waitFor("didOpen again", TIMEOUT, () -> logs(wrapper).stream().anyMatch(e -> e.seq() > started.seq() && e.text().startsWith("Opened ") && e.text().contains("life.stub")));

		// A process that dies unasked fails the server, which reports it; start brings it back.
		second.destroyForcibly();
		waitFor("FAILED", TIMEOUT, () -> wrapper.getState() == LanguageServerState.FAILED);
		assertNull(wrapper.getProcessHandle());
		assertTrue(wrapper.getServer().isCompletedExceptionally());
		await("failure in errors", () -> errors(wrapper), t -> t.startsWith("Language server " + ID + " failed"));
		wrapper.start();
		waitFor("RUNNING after failure", TIMEOUT, () -> wrapper.getState() == LanguageServerState.RUNNING);
	}
}
