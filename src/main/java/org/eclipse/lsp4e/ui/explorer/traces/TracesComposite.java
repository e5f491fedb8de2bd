/*
 * Tab that shows one instance's protocol traces using the message-colouring viewer configuration,
 * reading its entries from the shared TraceManager and clearing them through it.
 */
package org.eclipse.lsp4e.ui.explorer.traces;

import java.util.List;

import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.lsp4e.ui.explorer.detail.AbstractEntryTab;
import org.eclipse.swt.widgets.Composite;

/**
 * Tab showing the protocol traces of a single language-server instance.
 */
public class TracesComposite extends AbstractEntryTab {

	public TracesComposite(final Composite parent, final String instanceKey) {
		super(parent, instanceKey, true);
	}

	@Override
	protected SourceViewerConfiguration createViewerConfiguration() {
		return new TraceViewerConfiguration();
	}

	@Override
	protected List<TraceEntry> snapshot() {
		return TraceManager.getInstance().getTraces(this.instanceKey);
	}

	@Override
	public void clearHistory() {
		// Only the traces buffer is cleared; copies of error traces already in the errors buffer
		// remain there.
		TraceManager.getInstance().clearTraces(this.instanceKey);
	}
}
