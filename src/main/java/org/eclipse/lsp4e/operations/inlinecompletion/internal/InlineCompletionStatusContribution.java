/*
 * Builds a fresh push menu item for the display-status command on each call. The item is labelled
 * with the current state's tooltip, with newlines replaced by spaces so it fits on one line, and
 * shows the state's image when there is one.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

public class InlineCompletionStatusContribution extends CompoundContributionItem {

	@Override
	protected IContributionItem[] getContributionItems() {
		final CommandContributionItemParameter parameters = new CommandContributionItemParameter(PlatformUI.getWorkbench(),
				null, "org.eclipse.lsp4e.inlineCompletion.displayStatus", CommandContributionItem.STYLE_PUSH); //$NON-NLS-1$
		final InlineCompletionStatus.State state = InlineCompletionStatus.getInstance().getState();
		parameters.label = state.getTooltip().replace('\n', ' ');
		final Image image = state.getImage();
		// With no image the item is simply shown without an icon.
		if (image != null) {
			parameters.icon = ImageDescriptor.createFromImage(image);
		}
		return new IContributionItem[] { new CommandContributionItem(parameters) };
	}

}
