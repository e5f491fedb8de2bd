package org.eclipse.lsp4e.internal;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tracks the futures of one request so that a single {@link #cancel()} cancels them all. */
public final class CancellationSupport {

	private final List<CompletableFuture<?>> futures = new CopyOnWriteArrayList<>();
	private volatile boolean canceled;

	public <T> CompletableFuture<T> execute(final CompletableFuture<T> future) {
		futures.add(future);
		// A future tracked after cancel() is canceled at once, so no answer outlives its request.
		if (canceled) {
			future.cancel(true);
		}
		return future;
	}

	public void cancel() {
		canceled = true;
		futures.forEach(future -> future.cancel(true));
	}

	public boolean isCanceled() {
		return canceled;
	}
}
