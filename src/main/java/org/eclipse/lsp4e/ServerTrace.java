/*
 * The trace levels of LSP's $/setTrace, in the order the definition page lists them. The constant
 * names are the protocol's values, so name() is what goes on the wire and into the preferences.
 */
package org.eclipse.lsp4e;

public enum ServerTrace {
	off, messages, verbose
}
