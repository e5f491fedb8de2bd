/*
 * Reads the language servers and their content type mappings contributed to the extension point
 * org.eclipse.lsp4e.languageServer, once, on first use.
 */
package org.eclipse.lsp4e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jdt.annotation.Nullable;

public final class LanguageServersRegistry {

	private static final String EXTENSION_POINT_ID = LanguageServerPlugin.PLUGIN_ID + ".languageServer"; //$NON-NLS-1$
	private static final int DEFAULT_TIMEOUT_SECONDS = 5;
	private static @Nullable LanguageServersRegistry instance;

	/** A server contribution: what the view shows and what launching its process needs. */
	public static final class LanguageServerDefinition {
		public final String id;
		public final String label;
		public final boolean isSingleton;
		/** Seconds the server keeps running after its last document is closed. */
		public final int lastDocumentDisconnectedTimeout;
		/** Content type to the LSP language id sent in didOpen. */
		public final Map<IContentType, String> languageIdMappings = new ConcurrentHashMap<>();
		/** The command line that starts the server process. */
		public final List<String> command;

		public LanguageServerDefinition(final String id, final String label, final boolean isSingleton,
				final int lastDocumentDisconnectedTimeout, final List<String> command) {
			this.id = id;
			this.label = label;
			this.isSingleton = isSingleton;
			this.lastDocumentDisconnectedTimeout = lastDocumentDisconnectedTimeout;
			this.command = List.copyOf(command);
		}
	}

	private final List<Map.Entry<IContentType, LanguageServerDefinition>> mappings = new ArrayList<>();

	private LanguageServersRegistry() {
		final IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_ID);
		final Map<String, LanguageServerDefinition> servers = new HashMap<>();
		for (final IConfigurationElement element : elements) {
			if ("server".equals(element.getName())) { //$NON-NLS-1$
				final String id = element.getAttribute("id"); //$NON-NLS-1$
				final String command = element.getAttribute("command"); //$NON-NLS-1$
				if (id == null || command == null || command.isBlank()) {
					LanguageServerPlugin.logWarning("Language server without id or command in " + element.getContributor().getName()); //$NON-NLS-1$
					continue;
				}
				final String label = element.getAttribute("label"); //$NON-NLS-1$
				servers.put(id, new LanguageServerDefinition(id, label != null ? label : id,
						Boolean.parseBoolean(element.getAttribute("singleton")), //$NON-NLS-1$
						parseTimeout(element.getAttribute("lastDocumentDisconnectedTimeout")), //$NON-NLS-1$
						List.of(command.trim().split("\\s+")))); //$NON-NLS-1$
			}
		}
		// Mappings may come from other plug-ins than the server, so they are read once all servers are known.
		for (final IConfigurationElement element : elements) {
			if ("contentTypeMapping".equals(element.getName())) { //$NON-NLS-1$
				final String typeId = element.getAttribute("contentType"); //$NON-NLS-1$
				final LanguageServerDefinition definition = servers.get(element.getAttribute("id")); //$NON-NLS-1$
				final IContentType type = typeId == null ? null : Platform.getContentTypeManager().getContentType(typeId);
				if (definition == null || type == null) {
					LanguageServerPlugin.logWarning("Unknown server or content type in mapping " + element.getAttribute("id") + " -> " + typeId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					continue;
				}
				final String languageId = element.getAttribute("languageId"); //$NON-NLS-1$
				if (languageId != null) {
					definition.languageIdMappings.put(type, languageId);
				}
				mappings.add(Map.entry(type, definition));
			}
		}
	}

	private static int parseTimeout(final @Nullable String value) {
		try {
			return value == null ? DEFAULT_TIMEOUT_SECONDS : Integer.parseInt(value.trim());
		} catch (final NumberFormatException e) {
			return DEFAULT_TIMEOUT_SECONDS;
		}
	}

	public static synchronized LanguageServersRegistry getInstance() {
		LanguageServersRegistry registry = instance;
		if (registry == null) {
			registry = new LanguageServersRegistry();
			instance = registry;
		}
		return registry;
	}

	/** Every content type mapping, in contribution order; a definition appears once per mapped type. */
	public List<Map.Entry<IContentType, LanguageServerDefinition>> getContentTypeToLSPExtensions() {
		return List.copyOf(mappings);
	}
}
