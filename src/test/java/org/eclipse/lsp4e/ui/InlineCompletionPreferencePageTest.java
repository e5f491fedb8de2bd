/*
 * Opens the inline completion preference page in the workbench Preferences dialog without
 * blocking. It finds the page's controls by walking the widget tree, drives them with synthetic
 * events, and then reads the results back from the plugin preference store. restore() closes any
 * dialog still open and resets the three preference keys, so each test starts from the defaults.
 */
package org.eclipse.lsp4e.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The inline completion preference page, driven in the Preferences dialog as a user does. */
public class InlineCompletionPreferencePageTest {

	private final IPreferenceStore store = LanguageServerPlugin.getDefault().getPreferenceStore();
	/**
	 * Set by openPage() and read by find() and restore(); it stays null if no dialog was opened.
	 */
	private PreferenceDialog dialog;

	@AfterEach
	void restore() {
		// getShell() returns null once the dialog has closed, for example after OK, so only a
		// dialog still open is closed.
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
		List.of(InlineCompletionPreferencePage.PREF_AUTOMATIC, InlineCompletionPreferencePage.PREF_FOLLOW_UP, InlineCompletionPreferencePage.PREF_DELAY).forEach(store::setToDefault);
	}

	private InlineCompletionPreferencePage openPage() {
		dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "org.eclipse.lsp4e.preferences.inlineCompletion", null, null);
		// Not blocking lets the test keep running on the UI thread while the dialog is open.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// assertInstanceOf both checks the page and returns it already cast.
		return assertInstanceOf(InlineCompletionPreferencePage.class, dialog.getSelectedPage());
	}

	/** The one control of the type passing the test, in the selected page or, for buttons, in the dialog. */
	private <T extends Control> T find(final Class<T> type, final Predicate<T> test) {
		final List<T> found = new ArrayList<>();
		// OK and Restore Defaults belong to the dialog's button bar rather than the page, so
		// buttons are searched in the whole shell and all other types only in the page's control.
		collect(type == Button.class ? dialog.getShell() : ((PreferencePage) dialog.getSelectedPage()).getControl(), type, test, found);
		// Exactly one match is required, so find(Text.class, t -> true) depends on the page having
		// a single text field.
		assertEquals(1, found.size());
		return found.get(0);
	}

	private static <T extends Control> void collect(final Control control, final Class<T> type, final Predicate<T> test, final List<T> found) {
		if (type.isInstance(control) && test.test(type.cast(control))) {
			found.add(type.cast(control));
		}
		if (control instanceof final Composite composite) {
			for (final Control child : composite.getChildren()) {
				collect(child, type, test, found);
			}
		}
	}

	private Button button(final String text) {
		return find(Button.class, b -> text.equals(b.getText()));
	}

	private static void click(final Button button) {
		// A check box is flipped by hand because notifyListeners does not change its selection as
		// a real click would.
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void thePageStoresItsSettingsRefusesOtherDelaysAndRestoresDefaults() {
		InlineCompletionPreferencePage page = openPage();
		final Button automatic = button(Messages.PreferencesPage_inlineCompletionAutomatic);
		final Button followUp = button(Messages.PreferencesPage_inlineCompletionFollowUp);
		final Text delay = find(Text.class, t -> true);
		// OK is identified by its button id stored as widget data, not by its label.
		final Button ok = find(Button.class, b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()));
		assertTrue(automatic.getSelection() && followUp.getSelection());
		// 150 is the page's initial delay, which the defaults restore below.
		assertEquals("150", delay.getText());
		click(automatic);
		click(followUp);
		for (final String refused : List.of("5001", "soon")) {
			delay.setText(refused);
			// KeyUp is the event that triggers the page's validation of the field.
			delay.notifyListeners(SWT.KeyUp, new Event());
			// 5001 lies above the accepted range and "soon" is not a number; each must make the
			// page invalid and disable OK, and the failure message names the value.
			assertFalse(page.isValid() || ok.isEnabled(), refused);
		}
		// 5000 and 0 pass, so both ends of the range are inclusive; 0 stays in the field and is
		// what OK stores.
		for (final String accepted : List.of("5000", "0")) {
			delay.setText(accepted);
			delay.notifyListeners(SWT.KeyUp, new Event());
			assertTrue(page.isValid() && ok.isEnabled(), accepted);
		}
		click(ok);
		// OK closes the dialog, which leaves it with no shell.
		assertTrue(dialog.getShell() == null);
		assertFalse(store.getBoolean(InlineCompletionPreferencePage.PREF_AUTOMATIC));
		assertFalse(store.getBoolean(InlineCompletionPreferencePage.PREF_FOLLOW_UP));
		assertEquals(0, store.getInt(InlineCompletionPreferencePage.PREF_DELAY));

		// Reopened, the page shows the stored values; Restore Defaults and OK bring back the defaults.
		page = openPage();
		assertFalse(button(Messages.PreferencesPage_inlineCompletionAutomatic).getSelection());
		assertEquals("0", find(Text.class, t -> true).getText());
		// The "defaults" resource string is the label of the Restore Defaults button.
		click(button(JFaceResources.getString("defaults")));
		assertTrue(button(Messages.PreferencesPage_inlineCompletionAutomatic).getSelection());
		assertEquals("150", find(Text.class, t -> true).getText());
		click(find(Button.class, b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())));
		for (final String key : List.of(InlineCompletionPreferencePage.PREF_AUTOMATIC, InlineCompletionPreferencePage.PREF_FOLLOW_UP, InlineCompletionPreferencePage.PREF_DELAY)) {
			// isDefault confirms that OK wrote the default values back for every key.
			assertTrue(store.isDefault(key), key);
		}
	}
}
