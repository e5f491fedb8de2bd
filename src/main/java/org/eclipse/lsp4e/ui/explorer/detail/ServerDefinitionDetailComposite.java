/*
 * Shows a language server definition in a two-column grid: read-only fields, an editable trace
 * level, and a table of the content types the registry maps to this definition. Choosing a trace
 * level stores it per definition id in TraceManager and also applies it to wrappers already
 * started for this definition. A click in a row's first column opens the Content Types preference
 * page for that type. The cursor turns into a hand over that column.
 */
package org.eclipse.lsp4e.ui.explorer.detail;

import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4e.LanguageServersRegistry;
import org.eclipse.lsp4e.LanguageServersRegistry.LanguageServerDefinition;
import org.eclipse.lsp4e.LanguageServiceAccessor;
import org.eclipse.lsp4e.ServerTrace;
import org.eclipse.lsp4e.ui.Messages;
import org.eclipse.lsp4e.ui.explorer.traces.TraceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.dialogs.PreferencesUtil;

/** Read-only details of a language server definition plus its content-type mappings. */
public class ServerDefinitionDetailComposite extends Composite {

	/**
	 * Page id handed to PreferencesUtil to open the content types preferences.
	 */
	private static final String CONTENT_TYPES_PREFERENCE_PAGE_ID = "org.eclipse.ui.preferencePages.ContentTypes"; //$NON-NLS-1$
	private final LanguageServerDefinition definition;
	private Combo traceLevelCombo;

	public ServerDefinitionDetailComposite(Composite parent, LanguageServerDefinition definition) {
		super(parent, SWT.NONE);
		this.definition = definition;
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(this);

		addRow(Messages.explorer_def_label, definition.label);
		addRow(Messages.explorer_def_id, definition.id);
		// The singleton row is built by hand so the value cell can hold a disabled checkbox; like
		// addRow, it fills both grid columns.
		Label singletonLabel = new Label(this, SWT.NONE);
		singletonLabel.setText(Messages.explorer_def_singleton);
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(singletonLabel);
		Button singletonCheckbox = new Button(this, SWT.CHECK);
		singletonCheckbox.setSelection(definition.isSingleton);
		singletonCheckbox.setEnabled(false); // read-only
		addRow(Messages.explorer_def_stopTimeout, String.valueOf(definition.lastDocumentDisconnectedTimeout));
		addTraceLevelRow(definition);

		Label mappingsLabel = new Label(this, SWT.NONE);
		mappingsLabel.setText(Messages.explorer_def_mappings);
		GridDataFactory.swtDefaults().span(2, 1).applyTo(mappingsLabel);

		Table table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(table);
		TableColumn contentTypeColumn = new TableColumn(table, SWT.NONE);
		contentTypeColumn.setText(Messages.explorer_def_contentType);
		contentTypeColumn.setWidth(300);
		TableColumn languageIdColumn = new TableColumn(table, SWT.NONE);
		languageIdColumn.setText(Messages.explorer_def_languageId);
		languageIdColumn.setWidth(150);

		// Lists only the registry mappings whose value equals this definition; a content type with
		// no language id mapping gets an empty second cell.
		for (var mapping : LanguageServersRegistry.getInstance().getContentTypeToLSPExtensions()) {
			if (!mapping.getValue().equals(definition)) {
				continue;
			}
			IContentType contentType = mapping.getKey();
			String languageId = definition.languageIdMappings.get(contentType);
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(0, contentType.getName());
			item.setText(1, languageId != null ? languageId : ""); //$NON-NLS-1$
			// The content type is kept as item data for the click handler.
			item.setData(contentType);
			item.setForeground(0, JFaceColors.getHyperlinkText(getDisplay()));
		}

		table.addListener(SWT.MouseUp, e -> {
			TableItem item = table.getItem(new Point(e.x, e.y));
			// Only clicks inside the first column's cell of a row count; empty space and the
			// language id column are ignored.
			if (item == null || !item.getBounds(0).contains(e.x, e.y)) {
				return;
			}
			Object data = item.getData();
			if (data instanceof IContentType contentType) {
				openContentTypePreferencePage(contentType);
			}
		});
		// pointing-hand cursor only over the Content Type (link) column
		table.addListener(SWT.MouseMove, e -> {
			TableItem item = table.getItem(new Point(e.x, e.y));
			boolean overLink = item != null && item.getBounds(0).contains(e.x, e.y);
			table.setCursor(overLink ? getDisplay().getSystemCursor(SWT.CURSOR_HAND) : null);
		});
	}

	private void openContentTypePreferencePage(IContentType contentType) {
		// Opens a preference dialog on the Content Types page, passing the content type id as page
		// data.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(getShell(), CONTENT_TYPES_PREFERENCE_PAGE_ID, null, contentType.getId());
		dialog.open();
	}

	private void addTraceLevelRow(LanguageServerDefinition definition) {
		Label label = new Label(this, SWT.NONE);
		label.setText(Messages.explorer_info_traceLevel);
		label.setToolTipText(Messages.explorer_info_traceLevelTooltip);
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(label);
		traceLevelCombo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		traceLevelCombo.setToolTipText(Messages.explorer_info_traceLevelTooltip);
		// Items follow ServerTrace.values() order, so a combo index equals the enum ordinal, both
		// when reading a selection here and in refreshTraceLevel.
		for (ServerTrace trace : ServerTrace.values()) {
			traceLevelCombo.add(trace.name());
		}
		refreshTraceLevel();
		traceLevelCombo.addListener(SWT.Selection, e -> {
			ServerTrace selected = ServerTrace.values()[traceLevelCombo.getSelectionIndex()];
			// The level is stored first, so servers started later pick it up from TraceManager;
			// the loop then updates every started wrapper whose definition equals this one.
			TraceManager.getInstance().setTraceLevel(definition.id, selected);
			// Apply to every started wrapper of this definition.
			for (LanguageServerWrapper wrapper : LanguageServiceAccessor.getStartedWrappers(null, false)) {
				if (wrapper.serverDefinition.equals(definition)) {
					wrapper.setTrace(selected);
				}
			}
		});
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(traceLevelCombo);
	}

	/** Reflect the stored trace level. */
	public void refreshTraceLevel() {
		// Public, so callers may invoke it after disposal; the guard skips the combo then.
		if (!traceLevelCombo.isDisposed()) {
			traceLevelCombo.select(TraceManager.getInstance().getTraceLevel(definition.id).ordinal());
		}
	}

	/**
	 * Adds one label and value pair, which fills both columns; the value wraps and takes the spare
	 * width.
	 */
	private void addRow(String label, String value) {
		Label l = new Label(this, SWT.NONE);
		l.setText(label);
		Label v = new Label(this, SWT.WRAP);
		v.setText(value);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(v);
	}
}
