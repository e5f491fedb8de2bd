/*
 * Builds the tabbed detail panel for one server instance, with overview, traces, logs and errors
 * tabs in that order. The traces tab holds a StackLayout that shows either the traces view or a
 * link to enable tracing, depending on the trace level stored for the server definition. Callers
 * push new entries and clear events through the enqueue methods, which forward them to the
 * matching tab. Each entry tab reports its count back so its title reads like "Errors (3)". On
 * every tab switch the traces state is checked again and the parent is notified so it can rebuild
 * its toolbar from getActiveTab.
 */
package org.eclipse.lsp4e.ui.explorer.detail;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4e.LanguageServersRegistry;
import org.eclipse.lsp4e.LanguageServiceAccessor;
import org.eclipse.lsp4e.ServerTrace;
import org.eclipse.lsp4e.ui.Messages;
import org.eclipse.lsp4e.ui.explorer.traces.TraceEntry;
import org.eclipse.lsp4e.ui.explorer.traces.TraceManager;
import org.eclipse.lsp4e.ui.explorer.traces.TracesComposite;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * The detail view for a server instance: tabs for its overview, {@link #traces traces}, {@link #serverLogs logs}
 * and {@link #errors errors}.
 */
public class ServerDetailComposite extends Composite {

	/**
	 * Its server definition id is the key for every trace-level and fold-by-default lookup in
	 * TraceManager.
	 */
	private final LanguageServerWrapper wrapper;
	private final String instanceKey;

	private final CTabFolder tabFolder;
	/**
	 * Layout of tracesPage; its topControl is either traces or the enable-trace placeholder, and
	 * is changed only by showTracesIfEnabled and enableTrace.
	 */
	private final StackLayout tracesStack = new StackLayout();
	private final Composite tracesPage;
	private final TracesComposite traces;
	private final ServerLogsComposite serverLogs;
	private final ServerErrorsComposite errors;
	/** Invoked when the active tab changes, so the parent re-applies the per-tab toolbar. */
	private Runnable activeTabListener = () -> {
	};

	public ServerDetailComposite(final Composite parent, final LanguageServerWrapper wrapper, final String instanceKey) {
		super(parent, SWT.NONE);
		this.wrapper = wrapper;
		this.instanceKey = instanceKey;

		setLayout(new FillLayout());

		// Tabs are added in a fixed order, and the later setSelection(1) relies on traces being
		// the second tab.
		tabFolder = new CTabFolder(this, SWT.BOTTOM | SWT.FLAT);

		addTab(Messages.explorer_tabOverview, new ServerOverviewComposite(tabFolder, wrapper));

		tracesPage = new Composite(tabFolder, SWT.NONE);
		tracesPage.setLayout(tracesStack);
		traces = new TracesComposite(tracesPage, instanceKey);
		// Fold-by-default is read per server definition, so every instance of one definition
		// starts folded or expanded the same way.
		if (TraceManager.getInstance().isFoldByDefault(wrapper.serverDefinition.id)) {
			traces.collapseAll();
		}
		final Composite enableTracePlaceholder = createEnableTracePlaceholder(tracesPage, wrapper.serverDefinition);
		// The initial choice is made once; later switches happen only through showTracesIfEnabled
		// or the link.
		tracesStack.topControl = isTraceEnabled() ? traces : enableTracePlaceholder;
		// The three-argument addTab passes traces as the tab data, because tracesPage is a plain
		// Composite and the two-argument form would store nothing.
		bindCount(addTab(Messages.explorer_tabTraces, tracesPage, traces), Messages.explorer_tabTraces, traces);

		serverLogs = new ServerLogsComposite(tabFolder, instanceKey);
		bindCount(addTab(Messages.explorer_tabLogs, serverLogs), Messages.explorer_tabLogs, serverLogs);

		errors = new ServerErrorsComposite(tabFolder, instanceKey);
		if (TraceManager.getInstance().isFoldByDefault(wrapper.serverDefinition.id)) {
			errors.collapseAll();
		}
		bindCount(addTab(Messages.explorer_tabErrors, errors), Messages.explorer_tabErrors, errors);

		// Start on the traces tab.
		tabFolder.setSelection(1);

		// The trace level is shared by all instances of a definition, so another view may have
		// turned tracing on; each tab switch picks that up before the parent refreshes its
		// toolbar.
		tabFolder.addListener(SWT.Selection, e -> {
			showTracesIfEnabled();
			activeTabListener.run();
		});
	}

	private boolean isTraceEnabled() {
		// Any level other than off counts as enabled.
		return TraceManager.getInstance().getTraceLevel(wrapper.serverDefinition.id) != ServerTrace.off;
	}

	/** Switches the traces tab to the real traces view once tracing has been turned on for this server definition. */
	public void showTracesIfEnabled() {
		// The switch is one-way: the placeholder is never shown again, even if tracing is later
		// turned off.
		if (tracesStack.topControl != traces && isTraceEnabled()) {
			tracesStack.topControl = traces;
			tracesPage.layout();
		}
	}

	/**
	 * Builds the placeholder shown in place of the traces view while tracing is off: a link that turns tracing on
	 * at verbose level.
	 */
	private Composite createEnableTracePlaceholder(final Composite parent,
			final LanguageServersRegistry.LanguageServerDefinition definition) {
		final Composite placeholder = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(placeholder);

		final Link link = new Link(placeholder, SWT.NONE);
		link.setText("<a>" + Messages.explorer_enableTrace + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
		// Grabbing both directions and centering places the link in the middle of the empty traces
		// page.
		GridDataFactory.fillDefaults().grab(true, true).align(SWT.CENTER, SWT.CENTER).applyTo(link);
		link.addListener(SWT.Selection, e -> enableTrace(definition));
		return placeholder;
	}

	/**
	 * Stores verbose as the level for the whole definition, applies it to running wrappers, then
	 * shows the traces view without checking the level again.
	 */
	private void enableTrace(final LanguageServersRegistry.LanguageServerDefinition definition) {
		TraceManager.getInstance().setTraceLevel(definition.id, ServerTrace.verbose);
		if (TraceManager.getInstance().isFoldByDefault(definition.id)) {
			traces.collapseAll();
		}

		// apply to instances that are alive;
		for (final LanguageServerWrapper w : LanguageServiceAccessor.getStartedWrappers(null, false)) {
			// Every started wrapper of the same definition is switched, not just this instance, so
			// their trace output starts flowing at once.
			if (w.serverDefinition.equals(definition)) {
				w.setTrace(ServerTrace.verbose);
			}
		}

		tracesStack.topControl = traces;
		// A StackLayout does not redraw when topControl changes, so without this layout call the
		// placeholder would stay visible.
		tracesPage.layout();
	}

	/** Adds a tab rendering {@code control}, whose {@link IDetailTab} role (if any) is recorded as tab data. */
	private CTabItem addTab(final String title, final Composite control) {
		// Controls that do not implement IDetailTab get null, so their tab item carries no data.
		return addTab(title, control, control instanceof IDetailTab detailTab ? detailTab : null);
	}

	/** Creates a tab item; {@code detailTab}, if any, is stored as the item data for {@link #getActiveTab()}. */
	private CTabItem addTab(final String title, final Composite control, final IDetailTab detailTab) {
		final CTabItem item = new CTabItem(tabFolder, SWT.NONE);
		item.setText(title);
		item.setControl(control);
		
		// An item without data makes getActiveTab return null while that tab is selected.
		if (detailTab != null) {
			item.setData(detailTab);
		}
		return item;
	}

	/** Keeps {@code baseLabel} plus the running entry count in sync with {@code item}'s text. */
	private static void bindCount(final CTabItem item, final String baseLabel, final AbstractEntryTab tab) {
		// The count can arrive after the tab item is disposed, so the disposal check avoids
		// setting text on a dead widget; a count of 42 on the logs tab gives "Logs (42)".
		tab.setCountListener(count -> {
			if (!item.isDisposed()) {
				item.setText(baseLabel + " (" + count + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
	}

	/** Loads the existing history into the traces, logs and errors tabs. */
	public void loadHistory() {
		traces.loadHistory();
		serverLogs.loadHistory();
		errors.loadHistory();
	}

	/** Enqueues a new trace message for the traces tab. */
	public void enqueueTrace(final TraceEntry entry) {
		traces.enqueue(entry);
	}

	/** Enqueues a new captured-log entry for the logs tab. */
	public void enqueueLog(final TraceEntry entry) {
		serverLogs.enqueue(entry);
	}

	/** Enqueues a new reported error for the errors tab. */
	public void enqueueError(final TraceEntry entry) {
		errors.enqueue(entry);
	}

	/** Reflects a cleared history in the traces tab. */
	public void enqueueTracesCleared() {
		traces.enqueueClear();
	}

	/** Reflects a cleared history in the logs tab. */
	public void enqueueLogsCleared() {
		serverLogs.enqueueClear();
	}

	/** Reflects a cleared history in the errors tab. */
	public void enqueueErrorsCleared() {
		errors.enqueueClear();
	}

	/**
	 * The {@link IDetailTab} capabilities of the active tab, or {@code null} if none is selected or the selected tab
	 * has none.
	 */
	public IDetailTab getActiveTab() {
		final CTabItem selection = tabFolder.getSelection();
		// The cast always holds, because addTab stores only IDetailTab instances as item data and
		// leaves it null otherwise.
		return selection == null ? null : (IDetailTab) selection.getData();
	}

	/** Sets the listener notified when the user switches tabs. */
	public void setActiveTabListener(final Runnable listener) {
		// Replaces the no-op default, and only one listener is kept, so a second call drops the
		// first.
		this.activeTabListener = listener;
	}

	public LanguageServerWrapper getWrapper() {
		return wrapper;
	}

	public String getInstanceKey() {
		return instanceKey;
	}
}
