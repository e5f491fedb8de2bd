/*
 * Contributes a toolbar label that shows the inline-completion state icon and tooltip, toggles the
 * trigger mode on a left click and offers a context menu. createControl builds the label and
 * registers listeners for status changes, the automatic-mode preference and editor part
 * activation. Each of these listeners ends in update(), and a dispose listener on the label
 * removes them all and disposes the spinner. update() hides the label while initializing or when
 * extensions are disabled, pulses the icon through the spinner only while fetching, and otherwise
 * shows the state's static image.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.core.commands.common.CommandException;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.ui.Messages;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * Toolbar widget for inline-completion state and trigger mode controls.
 */
public class InlineCompletionStatusWidget extends WorkbenchWindowControlContribution {

	private static final String PREFERENCE_PAGE_ID = "org.eclipse.lsp4e.preferences.inlineCompletion"; //$NON-NLS-1$
	private static final String CUSTOMIZE_KEY_BINDINGS_COMMAND_ID = "org.eclipse.lsp4e.inlineCompletion.customizeKeyBindings"; //$NON-NLS-1$

	/**
	 * Package-private, and null until createControl runs.
	 */
	@Nullable
	CLabel label;
	private @Nullable InlineCompletionStatusSpinner spinner;
	private final Runnable statusListener = this::updateOnUiThread;
	private final IPropertyChangeListener preferenceListener = event -> {
		// Only the automatic-mode key matters here: the ready state is recomputed first so that
		// the refresh shows the icon for the new mode.
		if ("inlineCompletion.automatic".equals(event.getProperty())) { //$NON-NLS-1$
			InlineCompletionStatus.getInstance().updateReadyState();
			updateOnUiThread();
		}
	};
	private final IPartListener2 partListener = new IPartListener2() {
		@Override
		public void partActivated(IWorkbenchPartReference partRef) {
			// Publishes the newly active editor's status before update() so that the label
			// reflects that editor rather than the previous one.
			InlineCompletionController.publishActiveEditorStatus();
			update();
		}

		@Override
		public void partBroughtToTop(IWorkbenchPartReference partRef) {
			InlineCompletionController.publishActiveEditorStatus();
			update();
		}
	};

	@Override
	protected Control createControl(Composite parent) {
		// The parent is either the toolbar or a composite inside it. Redraw is suspended now and
		// resumed on a later UI cycle if the toolbar still exists, which repaints it with the label.
		redrawHostingToolBar(parent);
		CLabel control = new CLabel(parent, SWT.NONE);
		this.label = control;
		control.setMargins(2, 0, 2, 0);
		control.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent event) {
				// Only the primary button toggles the mode; a right click is left to the context
				// menu.
				if (event.button == 1) {
					InlineCompletionHandlers.toggleTriggerMode();
				}
			}
		});
		control.setMenu(createMenuManager().createContextMenu(control));

		var preferences = LanguageServerPlugin.getDefault().getPreferenceStore();
		InlineCompletionStatus.getInstance().addListener(statusListener);
		preferences.addPropertyChangeListener(preferenceListener);
		var window = getWorkbenchWindow();
		// Without a window, part activation is not tracked, and only status and preference changes
		// refresh the label.
		if (window != null) {
			window.getPartService().addPartListener(partListener);
		}
		// The dispose listener captures the same preference store and window used for
		// registration, so each removal matches its addition.
		control.addDisposeListener(event -> {
			InlineCompletionStatus.getInstance().removeListener(statusListener);
			preferences.removePropertyChangeListener(preferenceListener);
			if (window != null) {
				window.getPartService().removePartListener(partListener);
			}
			var currentSpinner = spinner;
			if (currentSpinner != null) {
				currentSpinner.dispose();
			}
		});
		// Initial refresh, so the label starts with the current state instead of waiting for the
		// first event.
		update();
		return control;
	}

	private static void redrawHostingToolBar(Composite parent) {
		// Only the direct parent or the grandparent is checked for a ToolBar; otherwise redraw is
		// left untouched.
		final Composite parentOrToolBar = parent instanceof ToolBar ? parent : parent.getParent();
		if (parentOrToolBar instanceof ToolBar toolBar) {
			toolBar.setRedraw(false);
			toolBar.getDisplay().asyncExec(() -> {
				if (!toolBar.isDisposed()) {
					toolBar.setRedraw(true);
				}
			});
		}
	}

	private MenuManager createMenuManager() {
		MenuManager manager = new MenuManager();
		// The menu is rebuilt each time it is shown, so the checkbox reads the preference at that
		// moment.
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(menu -> {
			menu.add(new InlineCompletionStatusContribution());
			menu.add(new Separator());
			Action automatic = new Action(Messages.InlineCompletion_menu_automatic, IAction.AS_CHECK_BOX) {
				@Override
				public void run() {
					InlineCompletionHandlers.toggleTriggerMode();
				}
			};
			automatic.setChecked(LanguageServerPlugin.getDefault().getPreferenceStore()
					.getBoolean("inlineCompletion.automatic")); //$NON-NLS-1$
			menu.add(automatic);
			menu.add(new Action(Messages.InlineCompletion_menu_preferences) {
				@Override
				public void run() {
					// Read at click time because the label may have been disposed since the menu
					// was built.
					CLabel currentLabel = label;
					if (currentLabel != null && !currentLabel.isDisposed()) {
						PreferencesUtil.createPreferenceDialogOn(currentLabel.getShell(), PREFERENCE_PAGE_ID, null, null)
								.open();
					}
				}
			});
			menu.add(new Action(Messages.InlineCompletion_menu_keyBindings) {
				@Override
				public void run() {
					var handlerService = PlatformUI.getWorkbench()
							.getService(IHandlerService.class);
					// If the handler service is unavailable, the action does nothing; a command
					// failure is only logged.
					if (handlerService != null) {
						try {
							handlerService.executeCommand(CUSTOMIZE_KEY_BINDINGS_COMMAND_ID, null);
						} catch (CommandException e) {
							LanguageServerPlugin.logError(e);
						}
					}
				}
			});
		});
		return manager;
	}

	private void updateOnUiThread() {
		CLabel labelCopy = label;
		if (labelCopy == null || labelCopy.isDisposed()) {
			return;
		}
		Display currentDisplay = labelCopy.getDisplay();
		// The caller is already on the label's UI thread, so the refresh runs synchronously; other
		// threads queue it.
		if (Display.getCurrent() == currentDisplay) {
			update();
		} else {
			currentDisplay.asyncExec(this::update);
		}
	}

	public void update() {
		CLabel labelCopy = label;
		if (labelCopy == null || labelCopy.isDisposed()) {
			return;
		}
		final var state = InlineCompletionStatus.getInstance().getState();
		labelCopy.setVisible(state != InlineCompletionStatus.State.INITIALIZING
				&& InlineCompletionExtensions.getInstance().isEnabled());
		labelCopy.setToolTipText(state.getTooltip());
		var currentSpinner = spinner;
		// The spinner is created lazily on the first fetch, and its constructor starts the
		// animation; later fetches restart the existing one.
		if (state == InlineCompletionStatus.State.FETCHING) {
			if (currentSpinner == null) {
				spinner = new InlineCompletionStatusSpinner(labelCopy);
			} else {
				currentSpinner.start();
			}
		} else {
			if (currentSpinner != null) {
				currentSpinner.stop();
			}
			// After stop() the animation task is null, so any queued frame update is skipped and
			// cannot replace this static image.
			labelCopy.setImage(state.getImage());
		}
	}
}
