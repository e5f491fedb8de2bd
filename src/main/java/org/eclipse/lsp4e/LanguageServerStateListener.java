/*
 * Hears the state transitions of every LanguageServerWrapper, on whatever thread makes them.
 */
package org.eclipse.lsp4e;

@FunctionalInterface
public interface LanguageServerStateListener {
	void stateChanged(LanguageServerWrapper wrapper, LanguageServerState oldState, LanguageServerState newState);
}
