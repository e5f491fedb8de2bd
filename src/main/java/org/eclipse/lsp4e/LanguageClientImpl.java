/*
 * The client side of one server connection: the server's log and show messages go to the process
 * log of its wrapper in TraceManager. Diagnostics and telemetry have no consumer in this plug-in.
 */
package org.eclipse.lsp4e;

import java.util.concurrent.CompletableFuture;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.lsp4e.ui.explorer.traces.LogLevel;
import org.eclipse.lsp4e.ui.explorer.traces.TraceManager;
import org.eclipse.lsp4j.LogTraceParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.services.LanguageClient;

public class LanguageClientImpl implements LanguageClient {

	private final LanguageServerWrapper wrapper;

	public LanguageClientImpl(final LanguageServerWrapper wrapper) {
		this.wrapper = wrapper;
	}

	/**
	 * A null type falls back to LOG, the same level that Log and Debug messages get, so only
	 * errors, warnings and infos keep a level of their own.
	 */
	static LogLevel toLogLevel(final @Nullable MessageType type) {
		if (type == null) {
			return LogLevel.LOG;
		}
		return switch (type) {
		case Error -> LogLevel.ERROR;
		case Warning -> LogLevel.WARNING;
		case Info -> LogLevel.INFO;
		case Log, Debug -> LogLevel.LOG;
		};
	}

	@Override
	public void logMessage(final MessageParams message) {
		TraceManager.getInstance().addProcessLog(wrapper, toLogLevel(message.getType()), message.getMessage());
	}

	@Override
	public void showMessage(final MessageParams messageParams) {
		// Shown messages get no dialog; they land in the same process log as logMessage, at the
		// level their type maps to.
		logMessage(messageParams);
	}

	@Override
	public CompletableFuture<@Nullable MessageActionItem> showMessageRequest(final ShowMessageRequestParams requestParams) {
		// The request is logged like any message, and the future completes at once with null,
		// which tells the server no action item was chosen.
		logMessage(requestParams);
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void logTrace(final LogTraceParams params) {
		final String verbose = params.getVerbose();
		// The verbose text, when the server sends it, follows the message on a new line in a
		// single LOG entry.
		TraceManager.getInstance().addProcessLog(wrapper, LogLevel.LOG, verbose == null ? params.getMessage() : params.getMessage() + '\n' + verbose);
	}

	@Override
	public void publishDiagnostics(final PublishDiagnosticsParams diagnostics) {
	}

	@Override
	public void telemetryEvent(final Object object) {
	}
}
