/*
 * Command handlers for inline completion. Each ControllerHandler subclass binds one controller
 * operation; when executed, it finds the controller of the active source viewer and applies the
 * operation, doing nothing if no source viewer is active or it has no controller.
 * ToggleTriggerMode instead flips the automatic-trigger preference.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.function.Consumer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.ui.UI;

public final class InlineCompletionHandlers {

	/**
	 * execute always returns null; the action only runs when both the viewer check and the
	 * controller lookup succeed.
	 */
	private abstract static class ControllerHandler extends AbstractHandler {

		private final Consumer<InlineCompletionController> action;

		ControllerHandler(final Consumer<InlineCompletionController> action) {
			this.action = action;
		}

		@Override
		public @Nullable Object execute(final ExecutionEvent event) {
			// The pattern test is also false when getActiveTextViewer returns null.
			if (UI.getActiveTextViewer() instanceof final ISourceViewer viewer) {
				final InlineCompletionController controller = InlineCompletionController.get(viewer);
				if (controller != null) {
					action.accept(controller);
				}
			}
			return null;
		}

	}

	public static final class Accept extends ControllerHandler {

		public Accept() {
			super(InlineCompletionController::accept);
		}

	}

	public static final class AcceptNextLine extends ControllerHandler {

		public AcceptNextLine() {
			super(InlineCompletionController::acceptNextLine);
		}

	}

	public static final class AcceptNextWord extends ControllerHandler {

		public AcceptNextWord() {
			super(InlineCompletionController::acceptNextWord);
		}

	}

	public static final class Dismiss extends ControllerHandler {

		public Dismiss() {
			super(InlineCompletionController::dismiss);
		}

	}

	public static final class Next extends ControllerHandler {

		public Next() {
			// Next and Previous share cycle, differing only in the direction flag: true moves
			// forward, false moves back.
			super(c -> c.cycle(true));
		}

	}

	public static final class Previous extends ControllerHandler {

		public Previous() {
			super(c -> c.cycle(false));
		}

	}

	public static final class Trigger extends ControllerHandler {

		public Trigger() {
			super(InlineCompletionController::trigger);
		}

	}

	public static final class ToggleTriggerMode extends AbstractHandler {
		@Override
		public @Nullable Object execute(final ExecutionEvent event) {
			toggleTriggerMode();
			return null;
		}
	}

	/**
	 * Reads and writes the same boolean key, so each call inverts it.
	 * InlineCompletionStatus.State.ready reads this key to choose the automatic or manual ready
	 * state.
	 */
	static void toggleTriggerMode() {
		final IPreferenceStore preferenceStore = LanguageServerPlugin.getDefault().getPreferenceStore();
		preferenceStore.setValue("inlineCompletion.automatic", !preferenceStore.getBoolean("inlineCompletion.automatic")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private InlineCompletionHandlers() {
		// Not instantiable.
	}

}
