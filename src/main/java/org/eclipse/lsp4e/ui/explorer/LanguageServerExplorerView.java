/*
 * A workbench view with the server tree on the left and a stacked detail pane on the right, where
 * the tree selection decides which page is on top. Selecting a server instance shows a
 * ServerDetailComposite that is built on first use and cached by TraceManager.instanceKey.
 * Selecting a definition shows a cached definition composite, and anything else shows an empty
 * label. A TraceManager listener forwards trace, log and error events by key to the matching
 * instance composite. The toolbar actions act on the active tab of the shown instance and are
 * re-enabled by updateActionStates whenever the page or that tab changes. The tree's context menu
 * is rebuilt from the current selection and server state each time it opens.
 */
package org.eclipse.lsp4e.ui.explorer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.lsp4e.LanguageServerState;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4e.LanguageServersRegistry;
import org.eclipse.lsp4e.ui.Messages;
import org.eclipse.lsp4e.ui.explorer.detail.IDetailTab;
import org.eclipse.lsp4e.ui.explorer.detail.ServerDefinitionDetailComposite;
import org.eclipse.lsp4e.ui.explorer.detail.ServerDetailComposite;
import org.eclipse.lsp4e.ui.explorer.traces.TraceEntry;
import org.eclipse.lsp4e.ui.explorer.traces.TraceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

public class LanguageServerExplorerView extends ViewPart {

	/**
	 * Public so other code can find or open this view by its id.
	 */
	public static final String ID = "org.eclipse.lsp4e.ui.languageServersView"; //$NON-NLS-1$

	/** Command id for the standard Find/Replace action. */
	private static final String FIND_REPLACE_COMMAND_ID = "org.eclipse.ui.edit.findReplace"; //$NON-NLS-1$
	/** Per-instance detail composite, lazily created and cached by instanceKey. */
	private final Map<String, ServerDetailComposite> details = new ConcurrentHashMap<>();
	/** Per server-definition composite, lazily created when a definition node is selected. */
	private final Map<LanguageServersRegistry.LanguageServerDefinition, ServerDefinitionDetailComposite> definitionDetails = new ConcurrentHashMap<>();

	private ServerTreeComposite serverTree;
	/** Holds the per-instance/per-definition composites; showing one brings it topmost. */
	private Composite detailArea;
	private StackLayout detailLayout;
	/** Shown when nothing (or a non-instance / non-definition node) is selected. */
	private Label emptyLabel;
	/** Currently-shown instance detail, or {@code null} while a definition page or the empty page is shown. */
	private ServerDetailComposite currentDetail;

	// Toolbar actions; mirror the active tab's capabilities (disabled when none).
	private Action findAction;
	private Action scrollToEndAction;
	private Action clearAction;
	private Action pushFoldAction;

	/**
	 * Each callback looks up the composite for the event's key and only enqueues the change on it.
	 * Events for an instance whose composite has not been built yet are ignored here; that
	 * composite picks them up later through loadHistory.
	 */
	private final TraceManager.ITraceListener traceListener = new TraceManager.ITraceListener() {
		@Override
		public void traceAdded(String instanceKey, TraceEntry entry) {
			ServerDetailComposite detail = details.get(instanceKey);
			if (detail != null) {
				detail.enqueueTrace(entry);
			}
		}

		@Override
		public void processLogAdded(String instanceKey, TraceEntry entry) {
			ServerDetailComposite detail = details.get(instanceKey);
			if (detail != null) {
				detail.enqueueLog(entry);
			}
		}

		@Override
		public void errorAdded(String instanceKey, TraceEntry entry) {
			ServerDetailComposite detail = details.get(instanceKey);
			if (detail != null) {
				detail.enqueueError(entry);
			}
		}

		@Override
		public void tracesCleared(String instanceKey) {
			ServerDetailComposite detail = details.get(instanceKey);
			if (detail != null) {
				detail.enqueueTracesCleared();
			}
		}

		@Override
		public void processLogsCleared(String instanceKey) {
			ServerDetailComposite detail = details.get(instanceKey);
			if (detail != null) {
				detail.enqueueLogsCleared();
			}
		}

		@Override
		public void errorsCleared(String instanceKey) {
			ServerDetailComposite detail = details.get(instanceKey);
			if (detail != null) {
				detail.enqueueErrorsCleared();
			}
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL);

		serverTree = new ServerTreeComposite(sashForm);

		detailArea = new Composite(sashForm, SWT.NONE);
		detailLayout = new StackLayout();
		detailArea.setLayout(detailLayout);
		emptyLabel = new Label(detailArea, SWT.CENTER);
		emptyLabel.setText(Messages.explorer_emptySelection);
		// Before any selection is routed, the empty label is the top page.
		detailLayout.topControl = emptyLabel;

		// Weights follow the child order, so the tree gets 30% of the width and the detail pane
		// 70%.
		sashForm.setWeights(new int[] {30, 70});

		// Actions must exist before updateActionStates runs, because it uses all four without null
		// checks.
		createToolbarActions();
		createContextMenu();
		updateActionStates();
		// Registered here and removed in dispose.
		TraceManager.getInstance().addTraceListener(traceListener);

		// Switch the detail pane to match the selection; detail composites are built lazily.
		serverTree.addSelectionChangedListener(e -> showSelection((IStructuredSelection) e.getSelection()));
		// Publishes the tree's selection to the workbench so other parts and the context menu
		// contributions can see it.
		getSite().setSelectionProvider(serverTree.getTreeViewer());
		// Populate the detail pane for the current selection.
		showSelection(serverTree.getSelection());
	}

	/** Routes a selection change to the per-instance or per-server-definition detail page, if any. */
	private void showSelection(IStructuredSelection sel) {
		// With several nodes selected, only the first one decides which page is shown.
		Object first = sel.getFirstElement();
		if (first instanceof LanguageServerWrapper wrapper) {
			showDetailFor(wrapper);
		} else if (first instanceof LanguageServersRegistry.LanguageServerDefinition definition) {
			showDefinitionDetailFor(definition);
		} else {
			showEmptyPage();
		}
	}

	/** Show the per-instance detail composite for {@code wrapper} and apply the current trace-level gating. */
	private void showDetailFor(LanguageServerWrapper wrapper) {
		String key = TraceManager.instanceKey(wrapper);
		ServerDetailComposite detail = details.get(key);
		if (detail == null) {
			ServerDetailComposite created = new ServerDetailComposite(detailArea, wrapper, key);
			// Refresh the toolbar when switching tabs within the instance detail.
			created.setActiveTabListener(() -> {
				if (currentDetail == created) {
					updateActionStates();
				}
			});
			// Put into the map before loading history, so trace events from this point on are
			// forwarded to the new composite.
			details.put(key, created);
			// Populate the freshly-built tabs from any previously-cached trace history.
			created.loadHistory();
			detail = created;
		}
		// Runs on every show, not only after creation, so a cached composite is brought up to date
		// each time it is selected again.
		detail.showTracesIfEnabled();
		currentDetail = detail;
		detailLayout.topControl = detail;
		detailArea.layout();
		updateActionStates();
	}

	/** Show (and lazily build) the per server-definition composite. */
	private void showDefinitionDetailFor(LanguageServersRegistry.LanguageServerDefinition definition) {
		// Built at most once per definition and kept until the view is disposed; only
		// removeInstance prunes the other map.
		ServerDefinitionDetailComposite definitionDetail = definitionDetails.computeIfAbsent(definition,
				d -> new ServerDefinitionDetailComposite(detailArea, d));
		// Re-read the saved trace level.
		definitionDetail.refreshTraceLevel();
		// Clearing currentDetail makes withActiveTab do nothing and leaves every tab action
		// disabled while a definition is shown.
		currentDetail = null;
		detailLayout.topControl = definitionDetail;
		detailArea.layout();
		updateActionStates();
	}

	/** Show the empty placeholder (no selection, or a non-instance / non-definition node). */
	private void showEmptyPage() {
		currentDetail = null;
		detailLayout.topControl = emptyLabel;
		detailArea.layout();
		updateActionStates();
	}

	/** Remove and dispose the detail composite for an instance and drop its traces. */
	public void removeInstance(LanguageServerWrapper wrapper) {
		String key = TraceManager.instanceKey(wrapper);
		// Removed from the map first, so later trace events for this key are dropped instead of
		// reaching a disposed composite.
		ServerDetailComposite detail = details.remove(key);
		if (detail != null) {
			// If the instance is on screen, the empty page is brought to the top before disposal,
			// so the StackLayout never shows a disposed control.
			if (detail == currentDetail) {
				showEmptyPage();
			}
			detail.dispose();
		}
		// Runs even when no composite existed, so the instance's stored traces are dropped either
		// way.
		TraceManager.getInstance().removeInstance(key);
	}

	public TreeViewer getTreeViewer() {
		return serverTree.getTreeViewer();
	}

	/** Shorthand for resolving a shared workbench image (ISharedImages.IMG_*). */
	private static ImageDescriptor image(String sharedImageId) {
		return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(sharedImageId);
	}

	/** Builds a simple Action with a label, tooltip and image that runs {@code body}. */
	private static Action action(String text, String toolTip, String imageId, Runnable body) {
		Action action = new Action(text) {
			@Override
			public void run() {
				body.run();
			}
		};
		action.setToolTipText(toolTip);
		action.setImageDescriptor(image(imageId));
		return action;
	}

	/** Executes {@code body} on the active tab of the current instance, doing nothing when none. */
	private void withActiveTab(Consumer<IDetailTab> body) {
		// No instance page or no active tab means the action silently does nothing.
		IDetailTab tab = (currentDetail != null) ? currentDetail.getActiveTab() : null;
		if (tab != null) {
			body.accept(tab);
		}
	}

	private void createToolbarActions() {
		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager tb = bars.getToolBarManager();

		findAction = action(Messages.explorer_findReplace, Messages.explorer_findReplaceTooltip, ISharedImages.IMG_OBJ_ELEMENT,
				() -> withActiveTab(IDetailTab::openFind));
		// Bind to the standard Find/Replace command and publish the global handler so the
		// global keybinding routes to it.
		findAction.setActionDefinitionId(FIND_REPLACE_COMMAND_ID);
		// Registering under the FIND id lets the standard Find/Replace key binding run this action
		// while the view is active.
		bars.setGlobalActionHandler(ActionFactory.FIND.getId(), findAction);

		scrollToEndAction = action(Messages.explorer_scrollToEnd, Messages.explorer_scrollToEndTooltip, ISharedImages.IMG_ELCL_SYNCED, //
				() -> withActiveTab(IDetailTab::scrollToEnd));

		clearAction = action(Messages.explorer_clear, Messages.explorer_clearTooltip, ISharedImages.IMG_ELCL_REMOVE, //
				() -> withActiveTab(IDetailTab::clearHistory));

		// Checked means all entries are collapsed. The toggle looks at the tab's real state, not
		// at the box, and then sets the box to match, so the two stay in step even after a tab
		// switch.
		pushFoldAction = new Action(Messages.explorer_pushFold, IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				withActiveTab(tab -> {
					if (tab.isAllCollapsed()) {
						tab.expandAll();
						setChecked(false);
					} else {
						tab.collapseAll();
						setChecked(true);
					}
				});
			}
		};
		pushFoldAction.setToolTipText(Messages.explorer_pushFoldTooltip);
		pushFoldAction.setImageDescriptor(image(ISharedImages.IMG_ELCL_COLLAPSEALL));

		tb.add(findAction);
		tb.add(new Separator());
		tb.add(scrollToEndAction);
		tb.add(clearAction);
		tb.add(new Separator());
		tb.add(pushFoldAction);

		// Pushes the new toolbar items and global handler to the view's action bars.
		bars.updateActionBars();
	}

	/** Enable/disable the toolbar actions based on the active tab's capabilities. */
	private void updateActionStates() {
		// Find, scroll and clear need only an active tab, but folding also needs the tab to
		// support it. The check state is synced only then and otherwise keeps its last value while
		// disabled.
		IDetailTab tab = (currentDetail != null) ? currentDetail.getActiveTab() : null;
		boolean enabled = (tab != null);
		findAction.setEnabled(enabled);
		scrollToEndAction.setEnabled(enabled);
		clearAction.setEnabled(enabled);
		if (tab != null) {
			boolean foldable = tab.supportsFolding();
			pushFoldAction.setEnabled(foldable);
			if (foldable) {
				pushFoldAction.setChecked(tab.isAllCollapsed());
			}
		} else {
			pushFoldAction.setEnabled(false);
		}
	}

	private void createContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// With remove-all-when-shown, the menu is emptied before each opening and fillContextMenu
		// refills it from the current selection and server state.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this::fillContextMenu);
		Menu menu = menuMgr.createContextMenu(serverTree.getTreeViewer().getControl());
		serverTree.getTreeViewer().getControl().setMenu(menu);
		// Registering the menu lets other plug-ins contribute entries into the "additions" group
		// added at the end of fillContextMenu.
		getSite().registerContextMenu(menuMgr, serverTree.getTreeViewer());
	}

	private void fillContextMenu(IMenuManager manager) {
		IStructuredSelection sel = serverTree.getSelection();
		Object element = sel.getFirstElement();
		if (element instanceof LanguageServerWrapper) {
			LanguageServerWrapper wrapper = (LanguageServerWrapper) element;
			LanguageServerState state = wrapper.getState();

			// Add start/stop based on current state
			if (state == LanguageServerState.RUNNING || state == LanguageServerState.STARTING) {
				manager.add(new Action(Messages.explorer_stopServer) {
					@Override
					public void run() {
						wrapper.stop();
					}
				});
			} else if (state == LanguageServerState.STOPPED || state == LanguageServerState.FAILED) {
				manager.add(new Action(Messages.explorer_startServer) {
					@Override
					public void run() {
						wrapper.start();
					}
				});
			}

			// Add restart option
			manager.add(new Action(Messages.explorer_restartServer) {
				@Override
				public void run() {
					wrapper.restart();
				}
			});

			manager.add(new Separator());

			// Add clear operations
			manager.add(new Action(Messages.explorer_clearTraces) {
				@Override
				public void run() {
					// Clearing goes through TraceManager by key, and the view learns of it through
					// the tracesCleared callback, which updates any open composite.
					TraceManager.getInstance().clearTraces(TraceManager.instanceKey(wrapper));
				}
			});

			manager.add(new Action(Messages.explorer_clearLogs) {
				@Override
				public void run() {
					TraceManager.getInstance().clearProcessLogs(TraceManager.instanceKey(wrapper));
				}
			});

			manager.add(new Action(Messages.explorer_clearErrors) {
				@Override
				public void run() {
					TraceManager.getInstance().clearErrors(TraceManager.instanceKey(wrapper));
				}
			});
		}

		// Placeholder for contributed actions
		manager.add(new Separator("additions")); //$NON-NLS-1$
	}

	@Override
	public void setFocus() {
		serverTree.getTreeViewer().getControl().setFocus();
	}

	@Override
	public void dispose() {
		// The listener is removed first so no more events are forwarded while the view is torn
		// down. The null check on serverTree covers a part whose controls were never created.
		TraceManager.getInstance().removeTraceListener(traceListener);
		details.clear();
		definitionDetails.clear();
		if (serverTree != null) {
			serverTree.dispose();
		}
		super.dispose();
	}

}
