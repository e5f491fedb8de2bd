/*
 * Feeds the shared entry-tab view with the process log list that TraceManager keeps for this
 * instance key. Clearing it empties that same list.
 */
package org.eclipse.lsp4e.ui.explorer.detail;

import java.util.List;

import org.eclipse.lsp4e.ui.explorer.traces.TraceEntry;
import org.eclipse.lsp4e.ui.explorer.traces.TraceManager;
import org.eclipse.swt.widgets.Composite;

/** The logs tab: captured process logs. */
class ServerLogsComposite extends AbstractEntryTab {

	ServerLogsComposite(final Composite parent, final String instanceKey) {
		// Passes false, where the errors tab passes true.
		super(parent, instanceKey, false);
	}

	@Override protected List<TraceEntry> snapshot() { return TraceManager.getInstance().getProcessLogs(instanceKey); }

	@Override public void clearHistory() { TraceManager.getInstance().clearProcessLogs(instanceKey); }
}
