package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.HandlerUtil;

/** Opens the Keys preference page filtered on the inline completion commands. */
public final class CustomizeKeyBindingsHandler extends AbstractHandler {

	private static final String KEYS_PAGE_ID = "org.eclipse.ui.preferencePages.Keys"; //$NON-NLS-1$
	/** The category of all inline completion commands; its name is the filter. */
	private static final String CATEGORY_ID = "org.eclipse.lsp4e.inlineCompletion.category"; //$NON-NLS-1$

	@Override
	public @Nullable Object execute(final ExecutionEvent event) {
		final PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(HandlerUtil.getActiveShell(event), KEYS_PAGE_ID, null, null);
		// The Keys page takes no filter as data, so the filter is typed into its search field.
		final ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		if (commands != null && dialog.getSelectedPage() instanceof final IDialogPage page
				&& searchField(page.getControl()) instanceof final Text filter) {
			try {
				filter.setText(commands.getCategory(CATEGORY_ID).getName());
			} catch (final NotDefinedException e) {
				// unfiltered then
			}
		}
		dialog.open();
		return null;
	}

	private static @Nullable Text searchField(@Nullable final Control control) {
		if (control instanceof final Text text && (text.getStyle() & SWT.SEARCH) != 0) {
			return text;
		}
		if (control instanceof final Composite composite) {
			for (final Control child : composite.getChildren()) {
				final Text found = searchField(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
