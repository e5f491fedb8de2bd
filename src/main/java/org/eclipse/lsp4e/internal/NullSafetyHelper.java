package org.eclipse.lsp4e.internal;

import org.eclipse.jdt.annotation.Nullable;

public final class NullSafetyHelper {

	private NullSafetyHelper() {
	}

	/** Tells the null analysis that a value the caller knows to be set is not null. */
	@SuppressWarnings("null")
	public static <T> T castNonNull(final @Nullable T value) {
		return value;
	}
}
