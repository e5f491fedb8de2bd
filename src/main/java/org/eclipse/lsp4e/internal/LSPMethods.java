/*
 * Holds Language Server Protocol method names as string constants, so one shared value can stand
 * for each request or notification name.
 */
package org.eclipse.lsp4e.internal;

/**
 * LSP method names.
 */
public final class LSPMethods {
	/**
	 * The private constructor blocks instantiation, since the class only carries static constants.
	 */
	private LSPMethods() {}

	/**
	 * Each value is the protocol's method string, a namespace and a name joined by a slash, and
	 * must match that spelling exactly.
	 */
	public static final String TEXT_DOCUMENT_CODE_ACTION = "textDocument/codeAction";
	public static final String TEXT_DOCUMENT_COMPLETION = "textDocument/completion";
	public static final String TEXT_DOCUMENT_DIAGNOSTIC = "textDocument/diagnostic";
	public static final String TEXT_DOCUMENT_FORMATTING = "textDocument/formatting";
	public static final String WORKSPACE_DID_CHANGE_WORKSPACE_FOLDERS = "workspace/didChangeWorkspaceFolders";
	public static final String WORKSPACE_EXECUTE_COMMAND = "workspace/executeCommand";
	public static final String WORKSPACE_SYMBOL = "workspace/symbol";
	public static final String TEXT_DOCUMENT_ON_TYPE_FORMATTING = "textDocument/onTypeFormatting";
	public static final String TEXT_DOCUMENT_RANGE_FORMATTING = "textDocument/rangeFormatting";
	public static final String TEXT_DOCUMENT_TYPE_HIERARCHY = "textDocument/typeHierarchy";
	public static final String TEXT_DOCUMENT_SELECTION_RANGE = "textDocument/selectionRange";
	public static final String TEXT_DOCUMENT_INLINE_COMPLETION = "textDocument/inlineCompletion";

	/**
	 * The client sends this workspace notification when watched files change.
	 */
	public static final String WORKSPACE_DID_CHANGE_WATCHED_FILES = "workspace/didChangeWatchedFiles";
}
