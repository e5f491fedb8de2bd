/*
 * Shows one server wrapper's facts as label/value rows in a two-column grid: definition, instance,
 * status, startup time, PID, start command and server info. The constructor fills each value from
 * the wrapper and registers a state listener. When that listener reports a change for this
 * wrapper, every value is read again on the UI thread through asyncExec. Server info is requested
 * asynchronously, and only while the server is running. A value equal to the not-available message
 * is drawn in grey, and the listener is removed when the composite is disposed.
 */
package org.eclipse.lsp4e.ui.explorer.detail;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.lsp4e.LanguageServerState;
import org.eclipse.lsp4e.LanguageServerStateListener;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4e.ui.LSPImages;
import org.eclipse.lsp4e.ui.Messages;
import org.eclipse.lsp4e.ui.explorer.ServerTreeComposite;
import org.eclipse.lsp4j.ServerInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;

/** The overview tab: static facts about the server plus its live status. */
public class ServerOverviewComposite extends Composite {

	private final LanguageServerWrapper wrapper;
	/**
	 * Captured from the parent so background callbacks can post to the UI thread without touching
	 * this widget first.
	 */
	private final Display display;
	/** A {@code CLabel} so the status can show an icon next to its text. */
	private final CLabel statusValue;
	private final Label startupTimeValue;
	private final Label pidValue;
	private final Text commandField;
	private final Label serverInfoValue;

	/**
	 * Kept in a field so the exact same instance can be removed again on dispose.
	 */
	private final LanguageServerStateListener stateListener;


	public ServerOverviewComposite(final Composite parent, final LanguageServerWrapper wrapper) {
		super(parent, SWT.NONE);
		this.display = parent.getDisplay();
		this.wrapper = wrapper;

		this.stateListener = (changed, oldState, newState) -> {
			// The listener is registered through a static method and hears transitions of every
			// wrapper, so it ignores changes for other wrappers.
			if (changed.equals(wrapper)) {
				refreshAsync();
			}
		};

		// Each row adds exactly two controls, a label and then a value, so the order of the add
		// calls below sets the row order.
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(this);

		addRow(Messages.explorer_info_definition, wrapper.serverDefinition.label + " (" + wrapper.serverDefinition.id + ")"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
		addRow(Messages.explorer_info_instance, ServerTreeComposite.instanceLabel(wrapper));
		// The status cell starts empty, and updateStatus fills it once all rows exist.
		this.statusValue = addStatusRow();
		this.startupTimeValue = addRow(Messages.explorer_info_startupTime, startupTimeText());
		this.pidValue = addRow(Messages.explorer_info_pid, pidText());
		this.commandField = addCommandRow();
		this.serverInfoValue = addRow(Messages.explorer_info_serverInfo, Messages.explorer_info_loading);

		updateStatus();
		loadServerInfo();
	
		// react to state transitions (this view only ever shows a single instance)
		LanguageServerWrapper.addStateListener(stateListener);
		// Without this removal the registered listener would keep this composite reachable and
		// keep queuing refreshes for a disposed view.
		addDisposeListener(e -> LanguageServerWrapper.removeStateListener(stateListener));
	}

	/** Re-reads all values from the wrapper and updates the labels; safe to call from any thread. */
	private void refreshAsync() {
		// asyncExec cannot be used on a disposed display, so the refresh is skipped.
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(() -> {
			// The composite may be disposed between posting and running, so the check is repeated
			// on the UI thread.
			if (isDisposed()) {
				return;
			}
			updateStatus();
			setValue(startupTimeValue, startupTimeText());
			setValue(pidValue, pidText());
			setValue(commandField, commandText());
			// Each refresh starts a new server info request while the server is running, showing
			// the loading text until it completes.
			loadServerInfo();
			layout();
		});
	}

	/** Fetches the server info asynchronously for running servers. */
	private void loadServerInfo() {
		if (wrapper.getState() == LanguageServerState.RUNNING) {
			setValue(serverInfoValue, Messages.explorer_info_loading);
			// thenAccept may run on whichever thread completes the future, which is why
			// showServerInfo posts its work to the display.
			wrapper.getServerInfoAsync().thenAccept(this::showServerInfo);
		} else {
			setValue(serverInfoValue, Messages.explorer_info_notAvailable);
		}
	}

	/**
	 * Displays the result of {@link #loadServerInfo()}; safe to call from any thread. A disposed composite
	 * silently drops the result.
	 */
	private void showServerInfo(final @Nullable ServerInfo info) {
		if (isDisposed() || display.isDisposed()) {
			return;
		}
		display.asyncExec(() -> {
			if (isDisposed()) {
				return;
			}
			String text = Messages.explorer_info_notAvailable;
			if (info != null) {
				// A name "srv" with version "1.2" shows "srv 1.2", and a null version shows the
				// name alone.
				text = info.getVersion() != null ? info.getName() + " " + info.getVersion() : info.getName(); //$NON-NLS-1$
			}
			setValue(serverInfoValue, text);
			layout();
		});
	}

	/** Refreshes the status cell (image + text) from the current wrapper state. */
	private void updateStatus() {
		final LanguageServerState state = wrapper.getState();
		statusValue.setImage(statusIcon(state));
		statusValue.setText(ServerTreeComposite.stateLabel(state));
	}

	private static @Nullable Image statusIcon(final LanguageServerState state) {
		// The switch covers every state, so each state maps to exactly one image; a failed server
		// uses the shared error task image.
		return switch (state) {
			case STOPPED -> LSPImages.getImage("IMG_SERVER_STOPPED"); //$NON-NLS-1$
			case STARTING -> LSPImages.getImage("IMG_SERVER_STARTING"); //$NON-NLS-1$
			case RUNNING -> LSPImages.getImage("IMG_SERVER_RUNNING"); //$NON-NLS-1$
			case STOPPING -> LSPImages.getImage("IMG_SERVER_STOPPING"); //$NON-NLS-1$
			case FAILED -> LSPImages.getSharedImage(ISharedImages.IMG_OBJS_ERROR_TSK);
		};
	}

	private String startupTimeText() {
		final long durationMillis = wrapper.getStartupDurationMillis();
		// 1534 ms becomes "1.5 s" (the decimal separator follows the default locale), and a
		// negative duration means no start time is known.
		return durationMillis >= 0 ? String.format("%.1f s", durationMillis / 1000.0) : Messages.explorer_info_notAvailable; //$NON-NLS-1$
	}

	private String pidText() {
		final ProcessHandle processHandle = wrapper.getProcessHandle();
		// A null handle, meaning no process is known, shows the not-available text instead of a
		// PID.
		return processHandle != null ? String.valueOf(processHandle.pid()) : Messages.explorer_info_notAvailable;
	}

	private String commandText() {
		final List<String> command = wrapper.getCurrentProcessCommandLine();
		return command != null ? formatCommand(command) : Messages.explorer_info_notAvailable;
	}

	private Label addRow(final String label, final String value) {
		final Label l = new Label(this, SWT.NONE);
		l.setText(label);
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(l);
		// SWT.WRAP together with horizontal grab lets long values break across lines inside the
		// second column.
		final Label v = new Label(this, SWT.WRAP);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(v);
		setValue(v, value);
		return v;
	}

	private CLabel addStatusRow() {
		final Label l = new Label(this, SWT.NONE);
		l.setText(Messages.explorer_info_status);
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(l);
		final CLabel v = new CLabel(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(v);
		return v;
	}

	private Text addCommandRow() {
		final Label label = new Label(this, SWT.NONE);
		label.setText(Messages.explorer_info_startCommand);
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(label);
		// A read-only Text instead of a Label lets the user select the command, and the context
		// menu copies all of it.
		final Text field = new Text(this, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(field);
		setValue(field, commandText());
		final Menu menu = new Menu(field);
		final MenuItem copyItem = new MenuItem(menu, SWT.PUSH);
		copyItem.setText(Messages.explorer_info_copy);
		copyItem.addListener(SWT.Selection, e -> copyToClipboard(field.getText()));
		field.setMenu(menu);
		field.setToolTipText(Messages.explorer_info_copyTooltip);
		return field;
	}

	/**
	 * Renders the actual launch command ({@code program, args...}). Words containing spaces are wrapped in double
	 * quotes — a throwaway rendering, not intended to be a full shell escaping of the command.
	 */
	private static String formatCommand(final List<String> command) {
		// For example, [java, -jar, my server.jar] becomes: java -jar "my server.jar". Only spaces
		// trigger quoting, and quotes already inside an argument are left as they are.
		return command.stream()
				.map(arg -> arg.indexOf(' ') != -1 ? "\"" + arg + "\"" : arg) //$NON-NLS-1$ //$NON-NLS-2$
				.collect(Collectors.joining(" ")); //$NON-NLS-1$
	}

	/**
	 * Sets a label's text and, when the value is not available, greys it out. The check matches the exact
	 * placeholder text, so actual values are always rendered in the default color.
	 */
	private void setValue(final Label label, final String value) {
		label.setText(value);
		applyAvailability(label, value);
	}

	/** Variant of {@link #setValue(Label, String)} for the read-only command text field. */
	private void setValue(final Text text, final String value) {
		text.setText(value);
		applyAvailability(text, value);
	}

	private void applyAvailability(final Control control, final String value) {
		final boolean available = !Messages.explorer_info_notAvailable.equals(value);
		// A null foreground restores the default color, so a value that becomes available again
		// loses its grey.
		control.setForeground(available ? null : greyColor());
	}

	/** The system grey color. */
	private Color greyColor() {
		return display.getSystemColor(SWT.COLOR_GRAY);
	}

	private void copyToClipboard(final String text) {
		// The clipboard holds a native resource, and the finally block disposes it even if
		// setContents throws.
		final Clipboard clipboard = new Clipboard(display);
		try {
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			clipboard.dispose();
		}
	}
}
