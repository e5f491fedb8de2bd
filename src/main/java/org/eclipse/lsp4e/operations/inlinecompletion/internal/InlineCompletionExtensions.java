/*
 * Reads the inline completion extension point and builds three things from its configuration
 * elements: an immutable list of event listeners, at most one enablement, and an immutable map
 * from content type id to word detector. The single instance is built on the first getInstance
 * call. isEnabled asks the enablement, treating no contribution as enabled and a thrown exception
 * as disabled. getWordDetector searches the document's content types and their base types for a
 * contributed detector. fireEvent hands an event to every listener on one background thread,
 * running each call through SafeRunner.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.lsp4e.LSPEclipseUtils;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.internal.IdentifierUtil;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEnablement;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEvent;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventListener;

/**
 * Externally contributed extensions of LSP4E Inline Completion. Inline
 * Completion may be switched off by an optional
 * {@link InlineCompletionEnablement}. An arbitrary number of
 * {@link InlineCompletionEventListener} are notified.
 *
 * @see InlineCompletionEnablement
 * @see InlineCompletionEventListener
 */
public final class InlineCompletionExtensions {

	/**
	 * The JVM initializes Holder only when INSTANCE is first read, so the registry is read on the
	 * first getInstance call, and class initialization guarantees this happens once even if calls
	 * race.
	 */
	private static final class Holder {
		static final InlineCompletionExtensions INSTANCE = new InlineCompletionExtensions();
	}

	/**
	 * Returns the only instance of this class, lazily initialising it as the system
	 * reads the extension registry.
	 */
	public static InlineCompletionExtensions getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * Extension point id; also named in the warnings from createFirst.
	 */
	private static final String EXTENSION_POINT_ID = "org.eclipse.lsp4e.inlineCompletion"; //$NON-NLS-1$
	private static final String EVENT_LISTENER_ELEMENT = "eventListener"; //$NON-NLS-1$
	private static final String ENABLEMENT_ELEMENT = "enablement"; //$NON-NLS-1$
	private static final String WORD_DETECTOR_ELEMENT = "wordDetector"; //$NON-NLS-1$
	private static final String CLASS_ATTRIBUTE = "class"; //$NON-NLS-1$
	private static final String CONTENT_TYPE_ATTRIBUTE = "contentType"; //$NON-NLS-1$

	/**
	 * {@link InlineCompletionEventListener}s contributed to
	 * {@code org.eclipse.lsp4e.inlineCompletion}. A listener is added with a
	 * {@code org.eclipse.lsp4e.inlineCompletion.eventListener} element:
	 *
	 * <pre>
	 * &lt;extension point="org.eclipse.lsp4e.inlineCompletion">
	 *   &lt;eventListener class="com.example.MyInlineCompletionEventListener"/>
	 * &lt;/extension>
	 * </pre>
	 *
	 * @see InlineCompletionEventListener
	 */
	private final List<InlineCompletionEventListener> eventListeners;

	/**
	 * The {@link InlineCompletionEnablement} that controls Inline Completion. Only
	 * the first such contribution is used, added similarly to
	 * {@link #eventListeners}, with an {@code enablement} element.
	 *
	 * @see InlineCompletionEnablement
	 */
	private final @Nullable InlineCompletionEnablement enablement;

	/**
	 * With no contribution the feature is on; if the contribution throws a RuntimeException, the
	 * exception is logged and the feature reports off instead of propagating to callers.
	 */
	public boolean isEnabled() {
		// The local copy lets the null check narrow the @Nullable field for the null analyzer.
		final InlineCompletionEnablement enablement = this.enablement;
		if (enablement == null) {
			return true;
		}
		try {
			return enablement.isEnabled();
		} catch (final RuntimeException e) {
			LanguageServerPlugin.logError(e);
			return false;
		}
	}

	/**
	 * Fallback when no contributed detector matches; both tests use the same predicate, so any
	 * character allowed inside a word may also begin one.
	 */
	public static final IWordDetector DEFAULT_WORD_DETECTOR = new IWordDetector() {
		@Override
		public boolean isWordStart(final char character) {
			return IdentifierUtil.isIdentifierPart(character);
		}

		@Override
		public boolean isWordPart(final char character) {
			return IdentifierUtil.isIdentifierPart(character);
		}
	};

	/**
	 * Keys are contentType attribute values; built once in the constructor as an immutable map,
	 * possibly empty but never null.
	 */
	private final Map<String, IWordDetector> wordDetectors;

	/**
	 * Content types are tried in the order returned, and each one is walked up through
	 * getBaseType, so a detector registered for a base type also serves its subtypes unless a
	 * subtype has its own. For example, a document of type X whose base is Y, with a detector only
	 * for Y, misses on X and hits on Y. The first hit wins over later content types.
	 */
	public IWordDetector getWordDetector(final IDocument document) {
		// Skips the content type lookup entirely when nothing was contributed.
		if (!wordDetectors.isEmpty()) {
			for (final IContentType type : LSPEclipseUtils.getDocumentContentTypes(document)) {
				for (IContentType t = type; t != null; t = t.getBaseType()) {
					final IWordDetector detector = wordDetectors.get(t.getId());
					if (detector != null) {
						return detector;
					}
				}
			}
		}
		return DEFAULT_WORD_DETECTOR;
	}

	/**
	 * One array of elements feeds all three helpers; each helper filters by element name itself.
	 */
	private InlineCompletionExtensions() {
		final IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_ID);
		eventListeners = createAll(elements, EVENT_LISTENER_ELEMENT, InlineCompletionEventListener.class);
		enablement = createFirst(elements, ENABLEMENT_ELEMENT, InlineCompletionEnablement.class);
		wordDetectors = createWordDetectors(elements);
	}

	/**
	 * Dispatches events to {@link #eventListeners} on its own daemon
	 * {@link Thread}.
	 */
	private final ExecutorService eventExecutor = Executors.newSingleThreadExecutor(runnable -> {
		// A single worker thread delivers events in submission order; as a daemon thread it does
		// not keep the JVM alive.
		final Thread result = new Thread(runnable, "LSP4E Inline Completion Events");
		result.setDaemon(true);
		return result;
	});

	/**
	 * Fires {@code event}.
	 *
	 * @return a {@link CompletableFuture} that completes when all listeners have
	 *         been notified
	 */
	public CompletableFuture<@Nullable Void> fireEvent(final InlineCompletionEvent event) {
		// SafeRunner logs a failing listener and the loop moves on to the next one. The returned
		// future completes only after the loop, and events queue behind earlier ones on the same
		// thread.
		return CompletableFuture.runAsync(() -> {
			for (final InlineCompletionEventListener eventListener : eventListeners) {
				SafeRunner.run(() -> eventListener.handle(event));
			}
		}, eventExecutor);
	}

	/**
	 * Keeps contribution order, skips elements with other names, and drops contributions whose
	 * creation returned null; List.copyOf makes the result unmodifiable.
	 */
	private static <T> List<T> createAll(final IConfigurationElement[] elements, final String elementName, final Class<T> clazz) {
		final var result = new ArrayList<T>();
		for (final IConfigurationElement element : elements) {
			if (elementName.equals(element.getName())) {
				final T instance = create(element, clazz);
				if (instance != null) {
					result.add(instance);
				}
			}
		}
		return List.copyOf(result);
	}

	/**
	 * Every matching contribution is instantiated, but only the first is kept; the warning names
	 * that kept class. Returns null when there are none.
	 */
	private static <T> @Nullable T createFirst(final IConfigurationElement[] elements, final String elementName, final Class<T> clazz) {
		final List<T> instances = createAll(elements, elementName, clazz);
		if (instances.size() > 1) {
			LanguageServerPlugin.logWarning("Several %s contributions to %s, using %s".formatted(elementName, EXTENSION_POINT_ID, instances.get(0).getClass().getName()));
		}
		return instances.isEmpty() ? null : instances.get(0);
	}

	/**
	 * Only wordDetector elements with a non-blank contentType attribute count. putIfAbsent keeps
	 * the first detector per content type, and the warning names that kept detector. A failed
	 * creation skips putIfAbsent, so it leaves previous null and logs no duplicate warning.
	 */
	private static Map<String, IWordDetector> createWordDetectors(final IConfigurationElement[] elements) {
		final var result = new HashMap<String, IWordDetector>();
		for (final IConfigurationElement element : elements) {
			final String contentType = element.getAttribute(CONTENT_TYPE_ATTRIBUTE);
			if (WORD_DETECTOR_ELEMENT.equals(element.getName()) && contentType != null && !contentType.isBlank()) {
				final IWordDetector instance = create(element, IWordDetector.class);
				final IWordDetector previous = instance == null ? null : result.putIfAbsent(contentType, instance);
				if (previous != null) {
					LanguageServerPlugin.logWarning("Several wordDetector contributions for %s, using %s".formatted(contentType, previous.getClass().getName()));
				}
			}
		}
		return Map.copyOf(result);
	}

	/**
	 * Instantiates the class attribute. A wrong type logs the class, the contributor and the
	 * expected interface; a CoreException is logged. Both cases return null.
	 */
	private static <T> @Nullable T create(final IConfigurationElement element, final Class<T> clazz) {
		try {
			final Object instance = element.createExecutableExtension(CLASS_ATTRIBUTE);
			if (clazz.isInstance(instance)) {
				return clazz.cast(instance);
			}
			LanguageServerPlugin.logError(element.getAttribute(CLASS_ATTRIBUTE) + " contributed by " + element.getContributor().getName() + " does not implement " + clazz.getName());
		} catch (final CoreException e) {
			LanguageServerPlugin.logError(e);
		}
		return null;
	}
}
