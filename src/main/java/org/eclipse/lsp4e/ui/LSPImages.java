package org.eclipse.lsp4e.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/** The plug-in's images, keyed by their IMG_ names; each lies in icons/ under its key in lower case. */
public final class LSPImages {

	private static final String[] KEYS = { "IMG_LANGUAGE_SERVER", "IMG_SERVER_STOPPED", "IMG_SERVER_STARTING", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"IMG_SERVER_RUNNING", "IMG_SERVER_STOPPING", "IMG_INLINE_COMPLETION_PROGRESS", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"IMG_INLINE_COMPLETION_AUTOMATIC", "IMG_INLINE_COMPLETION_MANUAL" }; //$NON-NLS-1$ //$NON-NLS-2$

	private LSPImages() {
	}

	public static void initialize(final ImageRegistry registry) {
		for (final String key : KEYS) {
			registry.put(key, ImageDescriptor.createFromURL(LanguageServerPlugin.getDefault().getBundle()
					.getEntry("icons/" + key.substring("IMG_".length()).toLowerCase() + ".png"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	public static Image getImage(final String key) {
		return LanguageServerPlugin.getDefault().getImageRegistry().get(key);
	}

	/** An image of the workbench's shared images (ISharedImages.IMG_*). */
	public static Image getSharedImage(final String key) {
		return PlatformUI.getWorkbench().getSharedImages().getImage(key);
	}
}
