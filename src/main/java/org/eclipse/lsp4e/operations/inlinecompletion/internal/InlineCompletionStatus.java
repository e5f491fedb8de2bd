/*
 * One shared inline completion status with change listeners. setState notifies the registered
 * Runnables only when the state actually changes. updateReadyState re-derives the ready state from
 * the automatic preference, but only while a ready state is current. Each State carries a tooltip
 * and an image.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.ui.LSPImages;
import org.eclipse.lsp4e.ui.Messages;
import org.eclipse.swt.graphics.Image;

public final class InlineCompletionStatus {

	public enum State {

		INITIALIZING(Messages.InlineCompletion_status_initializing),
		READY_AUTOMATIC(Messages.InlineCompletion_status_ready_automatic),
		READY_MANUAL(Messages.InlineCompletion_status_ready_manual),
		FETCHING(Messages.InlineCompletion_status_fetching),
		ERROR(Messages.InlineCompletion_status_error);

		/**
		 * The automatic preference chooses READY_AUTOMATIC; otherwise READY_MANUAL.
		 */
		public static State ready() {
			final IPreferenceStore preferenceStore = LanguageServerPlugin.getDefault().getPreferenceStore();
			final boolean automatic = preferenceStore.getBoolean("inlineCompletion.automatic"); //$NON-NLS-1$
			return automatic ? READY_AUTOMATIC : READY_MANUAL;
		}

		private final String tooltip;

		State(final String tooltip) {
			this.tooltip = tooltip;
		}

		public String getTooltip() {
			return tooltip;
		}

		public boolean isReady() {
			return (this == READY_AUTOMATIC) || (this == READY_MANUAL);
		}

		public @Nullable Image getImage() {
            return switch (this) {
				case INITIALIZING -> LSPImages.getImage("IMG_INLINE_COMPLETION_PROGRESS"); //$NON-NLS-1$
				case READY_AUTOMATIC -> LSPImages.getImage("IMG_INLINE_COMPLETION_AUTOMATIC"); //$NON-NLS-1$
				case READY_MANUAL -> LSPImages.getImage("IMG_INLINE_COMPLETION_MANUAL"); //$NON-NLS-1$
				// FETCHING borrows the icon of whichever ready state the preference currently
				// selects.
				case FETCHING -> ready().getImage();
				case ERROR -> LSPImages.getSharedImage("IMG_OBJS_ERROR_TSK"); //$NON-NLS-1$
            };
		}

	}

	private static final class Holder {
		static final InlineCompletionStatus INSTANCE = new InlineCompletionStatus();
	}

	public static InlineCompletionStatus getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * volatile makes writes visible across threads; the copy-on-write list lets listeners be added
	 * or removed during notification, which iterates over a snapshot.
	 */
	private volatile State state = State.INITIALIZING;
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	private InlineCompletionStatus() {
		// Singleton
	}

	public void addListener(final Runnable listener) {
		listeners.add(listener);
	}

	public void removeListener(final Runnable listener) {
		listeners.remove(listener);
	}

	public State getState() {
		return state;
	}

	/**
	 * Listeners run synchronously on the calling thread in registration order, and an exception
	 * from one stops the rest.
	 */
	public void setState(final State state) {
		if (this.state != state) {
			this.state = state;
			listeners.forEach(Runnable::run);
		}
	}

	/**
	 * INITIALIZING, FETCHING and ERROR are left untouched.
	 */
	public void updateReadyState() {
		final State state = this.state;
		if (state.isReady()) {
			setState(State.ready());
		}
	}

}
