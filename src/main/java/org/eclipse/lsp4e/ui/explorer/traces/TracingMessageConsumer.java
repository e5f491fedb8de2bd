/*
 * Turns the JSON-RPC messages of one server instance into trace entries. The formatting is LSP4J's
 * TracingMessageConsumer, captured per message; this class keeps the request maps that pair each
 * response with its request, so one instance serves one connection.
 */
package org.eclipse.lsp4e.ui.explorer.traces;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Clock;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.lsp4e.ServerTrace;
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint;
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler;
import org.eclipse.lsp4j.jsonrpc.messages.Message;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage;
import org.eclipse.lsp4j.jsonrpc.services.GenericEndpoint;

public class TracingMessageConsumer {

	private static final String TRACE_HEADER = "[Trace"; //$NON-NLS-1$
	private static final String ERROR_LINE = "\nError: "; //$NON-NLS-1$

	private final StringWriter text = new StringWriter();
	private final org.eclipse.lsp4j.jsonrpc.TracingMessageConsumer sending;
	private final org.eclipse.lsp4j.jsonrpc.TracingMessageConsumer receiving;

	public TracingMessageConsumer() {
		final var writer = new PrintWriter(text);
		final Map<String, org.eclipse.lsp4j.jsonrpc.TracingMessageConsumer.RequestMetadata> sent = new ConcurrentHashMap<>();
		final Map<String, org.eclipse.lsp4j.jsonrpc.TracingMessageConsumer.RequestMetadata> received = new ConcurrentHashMap<>();
		sending = new org.eclipse.lsp4j.jsonrpc.TracingMessageConsumer(message -> {}, sent, received, writer, Clock.systemDefaultZone());
		// LSP4J tells the direction by the consumer it wraps: a RemoteEndpoint receives. This one
		// only marks the direction and drops the message.
		final var receiver = new RemoteEndpoint(message -> {}, new GenericEndpoint(new Object())) {
			@Override
			public void consume(final Message message) {
			}
		};
		receiving = new org.eclipse.lsp4j.jsonrpc.TracingMessageConsumer(receiver, sent, received, writer, Clock.systemDefaultZone());
	}

	/**
	 * @return the entry of the message, the header alone for {@link ServerTrace#messages}; null
	 *         when there is none, as for a response whose request was not traced
	 */
	public synchronized @Nullable String log(final Message message, final boolean received, final ServerTrace level) {
		text.getBuffer().setLength(0);
		(received ? receiving : sending).consume(message);
		String entry = text.toString().strip();
		if (entry.isEmpty()) {
			return null;
		}
		final ResponseError error = message instanceof final ResponseMessage response ? response.getError() : null;
		final int errorLine = entry.lastIndexOf(ERROR_LINE);
		// LSP4J writes an error line into every received response, "Error: null" when there is
		// none, which the viewer would take for a failure. It is written below only for a real error.
		if (received && message instanceof ResponseMessage && errorLine >= 0) {
			entry = entry.substring(0, errorLine);
		}
		final int eol = entry.indexOf('\n');
		final String header = eol < 0 ? entry : entry.substring(0, eol);
		final var result = new StringBuilder(error != null && header.startsWith(TRACE_HEADER) ? "[Error" + header.substring(TRACE_HEADER.length()) : header); //$NON-NLS-1$
		if (level == ServerTrace.verbose && eol >= 0) {
			result.append(entry.substring(eol));
		}
		if (error != null) {
			result.append(ERROR_LINE).append(MessageJsonHandler.toString(error));
		}
		return result.toString();
	}
}
