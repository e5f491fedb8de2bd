/*
 * Builds a grid-layout preference page for inline completion with two checkboxes and a delay
 * field, all bound to the plugin's shared preference store, plus an initializer that seeds their
 * default values. The page and initializer share the three keys and the store, so the page's
 * Restore Defaults shows the seeded values.
 */
package org.eclipse.lsp4e.ui;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class InlineCompletionPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String PREF_AUTOMATIC = "inlineCompletion.automatic"; //$NON-NLS-1$
	public static final String PREF_DELAY = "inlineCompletion.delay"; //$NON-NLS-1$
	public static final String PREF_FOLLOW_UP = "inlineCompletion.followUp"; //$NON-NLS-1$

	/**
	 * Keys never set by the user read these values; for example, the delay reads 150 until it is
	 * changed on the page.
	 */
	public static final class PreferenceInitializer extends AbstractPreferenceInitializer {

		@Override
		public void initializeDefaultPreferences() {
			IPreferenceStore store = LanguageServerPlugin.getDefault().getPreferenceStore();
			store.setDefault(PREF_AUTOMATIC, true);
			store.setDefault(PREF_DELAY, 150);
			store.setDefault(PREF_FOLLOW_UP, true);
		}
	}

	public InlineCompletionPreferencePage() {
		super(GRID);
		// The store is set here rather than in init, so it is in place before the field editors
		// are created and loaded.
		setPreferenceStore(LanguageServerPlugin.getDefault().getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	public void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		addField(new BooleanFieldEditor(PREF_AUTOMATIC, Messages.PreferencesPage_inlineCompletionAutomatic, parent));
		addField(new BooleanFieldEditor(PREF_FOLLOW_UP, Messages.PreferencesPage_inlineCompletionFollowUp, parent));
		IntegerFieldEditor delay = new IntegerFieldEditor(PREF_DELAY, Messages.PreferencesPage_inlineCompletionDelay, parent);
		// Input outside 0 to 5000, such as 6000 or -1, marks the page invalid and keeps it from
		// being saved.
		delay.setValidRange(0, 5000);
		addField(delay);
	}
}
