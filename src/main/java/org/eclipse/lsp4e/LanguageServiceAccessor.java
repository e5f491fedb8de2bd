/*
 * Keeps every wrapper created so far, one per server definition and project (one in all for a
 * singleton), and closes the documents of disposed file buffers on them.
 */
package org.eclipse.lsp4e;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.lsp4e.LanguageServersRegistry.LanguageServerDefinition;
import org.eclipse.lsp4e.internal.FileBufferListenerAdapter;

public final class LanguageServiceAccessor {

	private static final List<LanguageServerWrapper> WRAPPERS = new CopyOnWriteArrayList<>();

	static {
		FileBuffers.getTextFileBufferManager().addFileBufferListener(new FileBufferListenerAdapter() {
			@Override
			public void bufferDisposed(final IFileBuffer buffer) {
				final var uri = LSPEclipseUtils.toUri(buffer);
				if (uri != null) {
					WRAPPERS.forEach(wrapper -> wrapper.disconnect(uri));
				}
			}
		});
	}

	private LanguageServiceAccessor() {
	}

	/**
	 * @param filter which wrappers to keep; null keeps all
	 * @param onlyActive false keeps stopped and failed wrappers too
	 * @return the wrappers created so far, in creation order
	 */
	public static List<LanguageServerWrapper> getStartedWrappers(final @Nullable Predicate<LanguageServerWrapper> filter, final boolean onlyActive) {
		return WRAPPERS.stream().filter(w -> (!onlyActive || w.isActive()) && (filter == null || filter.test(w))).toList();
	}

	/** The wrapper of the definition for the project, created or, when stopped, started on demand. */
	static synchronized LanguageServerWrapper getOrCreateWrapper(final LanguageServerDefinition definition, final @Nullable IProject project) {
		for (final LanguageServerWrapper wrapper : WRAPPERS) {
			if (wrapper.serverDefinition == definition && Objects.equals(wrapper.initialProject, project)) {
				// A failed server is not relaunched on every request; the view can start it.
				if (wrapper.getState() == LanguageServerState.STOPPED) {
					wrapper.start();
				}
				return wrapper;
			}
		}
		final var wrapper = new LanguageServerWrapper(definition, project);
		WRAPPERS.add(wrapper);
		wrapper.start();
		return wrapper;
	}
}
