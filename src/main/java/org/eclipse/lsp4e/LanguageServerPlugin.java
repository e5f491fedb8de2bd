/*
 * Keeps the running activator in a static field from start to stop, so getDefault returns null
 * before start and after stop. The static log helpers wrap a message or throwable in a status
 * under PLUGIN_ID and write it to the bundle's platform log, found through the class rather than
 * that field.
 */
package org.eclipse.lsp4e;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.lsp4e.ui.LSPImages;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/** The bundle activator: preferences, images and the platform log of the plug-in. */
public class LanguageServerPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.eclipse.lsp4e"; //$NON-NLS-1$

	private static LanguageServerPlugin plugin;

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		// Cleared before the superclass stops, so getDefault already returns null while the bundle
		// shuts down.
		plugin = null;
		super.stop(context);
	}

	public static LanguageServerPlugin getDefault() {
		return plugin;
	}

	@Override
	protected void initializeImageRegistry(final ImageRegistry registry) {
		LSPImages.initialize(registry);
	}

	public static void logError(final Throwable t) {
		// The throwable's own message becomes the status text, and the throwable stays attached
		// for its stack trace.
		log(new Status(IStatus.ERROR, PLUGIN_ID, t.getMessage(), t));
	}

	public static void logError(final String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, message));
	}

	public static void logWarning(final String message) {
		log(new Status(IStatus.WARNING, PLUGIN_ID, message));
	}

	private static void log(final IStatus status) {
		ILog.of(LanguageServerPlugin.class).log(status);
	}
}
