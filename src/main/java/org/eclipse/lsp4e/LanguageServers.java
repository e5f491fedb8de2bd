/*
 * Runs requests on the language servers of a document: the servers mapped to its content types,
 * each connected to the document and started on demand.
 */
package org.eclipse.lsp4e;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.IDocument;
import org.eclipse.lsp4e.LanguageServersRegistry.LanguageServerDefinition;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageServer;

public final class LanguageServers {

	private LanguageServers() {
	}

	public static LanguageServerDocumentExecutor forDocument(final IDocument document) {
		return new LanguageServerDocumentExecutor(document);
	}

	public static final class LanguageServerDocumentExecutor {
		private final IDocument document;
		private Predicate<ServerCapabilities> filter = capabilities -> true;

		LanguageServerDocumentExecutor(final IDocument document) {
			this.document = document;
		}

		/** Keeps the servers whose capability, e.g. {@code ServerCapabilities::getHoverProvider}, is on. */
		public LanguageServerDocumentExecutor withCapability(final Function<ServerCapabilities, ?> capability) {
			filter = filter.and(capabilities -> isOn(capability.apply(capabilities)));
			return this;
		}

		private static boolean isOn(final @Nullable Object capability) {
			if (capability instanceof final Either<?, ?> either) {
				return isOn(either.isLeft() ? either.getLeft() : either.getRight());
			}
			return capability instanceof final Boolean enabled ? enabled : capability != null;
		}

		/**
		 * @return one future per server of the document: the function's result once the server
		 *         runs, or null when it lacks the capability or does not start
		 */
		public <T> List<CompletableFuture<@Nullable T>> computeAll(
				final BiFunction<? super LanguageServerWrapper, ? super LanguageServer, ? extends CompletionStage<@Nullable T>> function) {
			final List<CompletableFuture<@Nullable T>> results = new ArrayList<>();
			for (final LanguageServerWrapper wrapper : connectWrappers()) {
				// A failed start is the wrapper's to report; here it only means no answer.
				results.add(wrapper.getServer().handle((server, error) -> server).thenCompose(server -> {
					final ServerCapabilities capabilities = wrapper.getServerCapabilities();
					if (server == null || capabilities == null || !filter.test(capabilities)) {
						return CompletableFuture.<@Nullable T>completedFuture(null);
					}
					return function.apply(wrapper, server);
				}));
			}
			return results;
		}

		/** @return a future of the non-null results of all servers of the document */
		public <T> CompletableFuture<List<T>> collectAll(
				final BiFunction<? super LanguageServerWrapper, ? super LanguageServer, ? extends CompletionStage<@Nullable T>> function) {
			final List<CompletableFuture<@Nullable T>> all = computeAll(function);
			return CompletableFuture.allOf(all.toArray(CompletableFuture[]::new))
					.thenApply(done -> all.stream().map(CompletableFuture::join).filter(Objects::nonNull).toList());
		}

		/** The wrappers mapped to the document's content types, each with the document connected. */
		private List<LanguageServerWrapper> connectWrappers() {
			final URI uri = LSPEclipseUtils.toUri(document);
			if (uri == null) {
				return List.of();
			}
			final IFile file = LSPEclipseUtils.getFile(document);
			final List<LanguageServerWrapper> wrappers = new ArrayList<>();
			// The most specific content type comes first, so its language id wins.
			for (final IContentType type : LSPEclipseUtils.getDocumentContentTypes(document)) {
				for (final var mapping : LanguageServersRegistry.getInstance().getContentTypeToLSPExtensions()) {
					if (!type.isKindOf(mapping.getKey())) {
						continue;
					}
					final LanguageServerDefinition definition = mapping.getValue();
					final IProject project = definition.isSingleton || file == null ? null : file.getProject();
					final LanguageServerWrapper wrapper = LanguageServiceAccessor.getOrCreateWrapper(definition, project);
					if (!wrappers.contains(wrapper)) {
						wrappers.add(wrapper);
						wrapper.connect(document, uri, definition.languageIdMappings.getOrDefault(mapping.getKey(), mapping.getKey().getId()));
					}
				}
			}
			return wrappers;
		}
	}
}
