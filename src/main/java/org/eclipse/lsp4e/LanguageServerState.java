/*
 * The life cycle of a language server instance, as LanguageServerWrapper reports it.
 */
package org.eclipse.lsp4e;

public enum LanguageServerState {
	STOPPED, STARTING, RUNNING, STOPPING, FAILED
}
