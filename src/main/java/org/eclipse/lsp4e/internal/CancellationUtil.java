package org.eclipse.lsp4e.internal;

import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;

public final class CancellationUtil {

	private CancellationUtil() {
	}

	/** Whether the server answered that the request was cancelled (LSP's RequestCancelled code). */
	public static boolean isRequestCancelledException(final Throwable throwable) {
		return throwable instanceof final ResponseErrorException error
				&& error.getResponseError().getCode() == ResponseErrorCode.RequestCancelled.getValue();
	}
}
