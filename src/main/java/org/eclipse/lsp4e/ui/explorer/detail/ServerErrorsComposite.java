/*
 * Feeds the shared entry-tab view with the error list that TraceManager keeps for this instance
 * key. Clearing it empties that same list.
 */
package org.eclipse.lsp4e.ui.explorer.detail;

import java.util.List;

import org.eclipse.lsp4e.ui.explorer.traces.TraceEntry;
import org.eclipse.lsp4e.ui.explorer.traces.TraceManager;
import org.eclipse.swt.widgets.Composite;

/** The errors tab: reported server errors. */
class ServerErrorsComposite extends AbstractEntryTab {

	ServerErrorsComposite(final Composite parent, final String instanceKey) {
		// Passes true, where the logs tab passes false.
		super(parent, instanceKey, true);
	}

	@Override protected List<TraceEntry> snapshot() { return TraceManager.getInstance().getErrors(instanceKey); }

	@Override public void clearHistory() { TraceManager.getInstance().clearErrors(instanceKey); }
}
