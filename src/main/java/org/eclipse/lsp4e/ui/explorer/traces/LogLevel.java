/*
 * Declared from ERROR down to LOG; TraceManager copies ERROR process logs into the error buffer as
 * well.
 */
package org.eclipse.lsp4e.ui.explorer.traces;

/**
 * Severity of a log line emitted by a language-server process.
 * <p>
 * Stored on each {@link TraceEntry} so renderers can colour/filter without
 * re-parsing.
 */
public enum LogLevel {
	ERROR, WARNING, INFO, LOG;
}
