/*
 * Shows each registered language server definition as a top-level node of a JFace tree, with
 * started server wrappers as its children, and keeps the tree current by listening to wrapper
 * state changes. The content provider remembers every wrapper it has seen. The constructor seeds
 * it from the already-started wrappers before setting the input. The state listener adds later
 * wrappers on the UI thread and refreshes only the affected definition node. The label provider
 * shows state and PID and adds or removes elements from the animation helper for the starting and
 * stopping icons. dispose must be called to unregister the listener and release the animation
 * helper.
 */
package org.eclipse.lsp4e.ui.explorer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.lsp4e.LanguageServerState;
import org.eclipse.lsp4e.LanguageServerStateListener;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4e.LanguageServersRegistry;
import org.eclipse.lsp4e.LanguageServiceAccessor;
import org.eclipse.lsp4e.ui.LSPImages;
import org.eclipse.lsp4e.ui.Messages;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Reusable composite widget that displays all language server types and their
 * running instances in a tree structure.
 *
 * <p>
 * Language Servers are grouped by type (one node per language server
 * definition). Running instances (wrappers) appear as children, labelled by the
 * project they are associated with.
 * </p>
 */
public class ServerTreeComposite {

	private final TreeViewer treeViewer;
	private final AnimatedImageHelper animationHelper;
	private final LanguageServerContentProvider contentProvider;
	/**
	 * Checked by the queued async runnables, because state events queued before dispose may still
	 * run after it.
	 */
	private boolean disposed;

	/** Tree content provider: registry definitions as parents, running wrappers as children. */
	private static class LanguageServerContentProvider implements ITreeContentProvider {
		/**
		 * Only ever grows, so a wrapper that stops stays in the tree with its new state. Lookups
		 * use equals in a linear scan.
		 */
		private final List<LanguageServerWrapper> knownWrappers = new ArrayList<>();

		/**
		 * Records every started wrapper reported by LanguageServiceAccessor that is not yet known,
		 * and returns only the newly added ones.
		 */
		List<LanguageServerWrapper> discoverNewWrappers() {
			List<LanguageServerWrapper> newWrappers = new ArrayList<>();
			for (LanguageServerWrapper wrapper : LanguageServiceAccessor.getStartedWrappers(null, false)) {
				if (addWrapper(wrapper)) {
					newWrappers.add(wrapper);
				}
			}
			return newWrappers;
		}

		/** @return {@code true} if the wrapper was not already known */
		boolean addWrapper(final LanguageServerWrapper wrapper) {
			if (knownWrappers.contains(wrapper)) {
				return false;
			}
			knownWrappers.add(wrapper);
			return true;
		}

		@Override
		public Object[] getElements(final Object inputElement) {
			if (inputElement instanceof LanguageServersRegistry) {
				// A definition mapped from several content types appears once because of distinct.
				// Labels sort case-insensitively, so "rust" comes before "XML".
				return LanguageServersRegistry.getInstance().getContentTypeToLSPExtensions().stream()
						.map(mapping -> mapping.getValue())
						.distinct()
						.sorted((d1, d2) -> d1.label.compareToIgnoreCase(d2.label))
						.toArray(LanguageServersRegistry.LanguageServerDefinition[]::new);
			}
			// Any input other than the registry gives an empty tree.
			return new Object[0];
		}

		@Override
		public Object[] getChildren(final Object parentElement) {
			if (parentElement instanceof LanguageServersRegistry.LanguageServerDefinition definition) {
				// Children keep the order in which wrappers were first recorded.
				return knownWrappers.stream()
						.filter(w -> w.serverDefinition.equals(definition))
						.toArray();
			}
			return new Object[0];
		}

		@Override
		public Object getParent(final Object element) {
			if (element instanceof LanguageServerWrapper wrapper) {
				return wrapper.serverDefinition;
			}
			return null;
		}

		@Override
		public boolean hasChildren(final Object element) {
			// Definitions always appear as expandable nodes (even with no instances).
			// Wrappers are leaves.
			return element instanceof LanguageServersRegistry.LanguageServerDefinition;
		}
	}

	/**
	 * Old and new states are ignored, so every transition triggers the same refresh.
	 */
	private final LanguageServerStateListener stateListener = (wrapper, oldState, newState) -> wrapperChangedAsync(wrapper);

	public ServerTreeComposite(final Composite parent) {
		this.treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		this.contentProvider = new LanguageServerContentProvider();
		this.treeViewer.setContentProvider(this.contentProvider);
		this.animationHelper = new AnimatedImageHelper(treeViewer);
		this.treeViewer.setLabelProvider(new LanguageServerLabelProvider(animationHelper));


		// The listener is registered before discovery, so a wrapper that starts between the two
		// calls still reaches the tree. addWrapper drops the duplicate.
		LanguageServerWrapper.addStateListener(this.stateListener);
		this.contentProvider.discoverNewWrappers();
		this.treeViewer.setInput(LanguageServersRegistry.getInstance());
		// Makes nodes added by later refreshes open as well, while expandAll covers the initial
		// tree.
		this.treeViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		this.treeViewer.expandAll();

		// Select the first running instance, or the first definition if there is none
		selectFirstServer();
	}

	/**
	 * With definitions A (no instances) and B (one wrapper), B's wrapper is selected. If no
	 * definition has instances, A is selected.
	 */
	private void selectFirstServer() {
		Object[] definitions = contentProvider.getElements(LanguageServersRegistry.getInstance());
		for (Object def : definitions) {
			Object[] instances = contentProvider.getChildren(def);
			if (instances.length > 0) {
				treeViewer.setSelection(new StructuredSelection(instances[0]), true);
				return;
			}
		}
		if (definitions.length > 0) {
			treeViewer.setSelection(new StructuredSelection(definitions[0]), true);
		}
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	public void addSelectionChangedListener(final ISelectionChangedListener listener) {
		treeViewer.addSelectionChangedListener(listener);
	}

	public IStructuredSelection getSelection() {
		return (IStructuredSelection) treeViewer.getSelection();
	}

	/** Label for a wrapper child node: the project name, or the global label when none. */
	public static String instanceLabel(final LanguageServerWrapper wrapper) {
		return wrapper.initialProject != null ? wrapper.initialProject.getName() : Messages.explorer_global;
	}

	/**
	 * For example, RUNNING becomes "Running". The state name must not be empty.
	 */
	public static String stateLabel(final LanguageServerState state) {
		String name = state.name();
		// Uppercase first, rest lowercase
		return name.charAt(0) + name.substring(1).toLowerCase();
	}

	private void wrapperChangedAsync(final LanguageServerWrapper wrapper) {
		// The listener may fire on any thread, so the tree work is posted to the display thread.
		Display.getDefault().asyncExec(() -> {
			if (disposed || treeViewer.getControl().isDisposed()) {
				return;
			}
			boolean isNew = contentProvider.addWrapper(wrapper);

			// Only the owning definition node is refreshed, which adds the new child and redraws
			// the wrapper's label and icon.
			treeViewer.refresh(wrapper.serverDefinition);
			treeViewer.setExpandedState(wrapper.serverDefinition, true);

			// Select the first wrapper that appears in the tree only if
			// there is no instance selected yet
			if (isNew && !(getSelection().getFirstElement() instanceof LanguageServerWrapper)) {
				treeViewer.setSelection(new StructuredSelection(wrapper), true);
			}
		});
	}

	public void dispose() {
		this.disposed = true;
		LanguageServerWrapper.removeStateListener(this.stateListener);
		// The animation helper is disposed here, after the listener has been removed, so later
		// events do not refresh the tree.
		if (animationHelper != null) {
			animationHelper.dispose();
		}
	}

	private static class LanguageServerLabelProvider extends LabelProvider {

		private final AnimatedImageHelper animationHelper;

		public LanguageServerLabelProvider(final AnimatedImageHelper animationHelper) {
			super();
			this.animationHelper = animationHelper;
		}

		@Override
		public String getText(Object element) {
			if (element instanceof LanguageServersRegistry.LanguageServerDefinition def) {
				return def.label;
			}
			// Builds a label such as "myproj [Running] - PID: 4242". The PID part appears only
			// when a process handle is available.
			if (element instanceof LanguageServerWrapper wrapper) {
				LanguageServerState state = wrapper.getState();
				StringBuilder label = new StringBuilder();
				label.append(instanceLabel(wrapper));
				label.append(" [").append(stateLabel(state)).append("]"); //$NON-NLS-1$ //$NON-NLS-2$
				ProcessHandle ph = wrapper.getProcessHandle();
				if (ph != null) {
					label.append(" - PID: ").append(ph.pid()); //$NON-NLS-1$
				}
				return label.toString();
			}
			return super.getText(element);
		}

		@Override
		public @Nullable Image getImage(Object element) {
			if (element instanceof LanguageServersRegistry.LanguageServerDefinition) {
				return LSPImages.getImage("IMG_LANGUAGE_SERVER"); //$NON-NLS-1$
			}
			if (element instanceof LanguageServerWrapper wrapper) {
				LanguageServerState state = wrapper.getState();

				// Check if we need an animation
				if (state == LanguageServerState.STARTING || state == LanguageServerState.STOPPING) {
					animationHelper.addAnimatedElement(element);
				} else {
					// Stop animating once the server is no longer starting or stopping
					animationHelper.removeAnimatedElement(element);
				}

				return switch (state) {
				case STOPPED -> LSPImages.getImage("IMG_SERVER_STOPPED"); //$NON-NLS-1$
				case STARTING -> {
					Image baseStartingImage = LSPImages.getImage("IMG_SERVER_STARTING"); //$NON-NLS-1$
					yield animationHelper.getAnimatedImage(baseStartingImage);
				}
				case RUNNING -> LSPImages.getImage("IMG_SERVER_RUNNING"); //$NON-NLS-1$
				case STOPPING -> {
					Image baseStoppingImage = LSPImages.getImage("IMG_SERVER_STOPPING"); //$NON-NLS-1$
					yield animationHelper.getAnimatedImage(baseStoppingImage);
				}
				// FAILED uses the workbench's shared error icon rather than an LSP image.
				case FAILED -> LSPImages.getSharedImage(org.eclipse.ui.ISharedImages.IMG_OBJS_ERROR_TSK);
				// Any other state gets no icon.
				default -> null;
				};
			}
			return null;
		}
	}
}
