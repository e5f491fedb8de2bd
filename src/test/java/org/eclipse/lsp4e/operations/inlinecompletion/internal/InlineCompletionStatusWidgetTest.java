/*
 * Drives the inline completion status label in the workbench window's status trim with synthetic
 * SWT events and checks it against the InlineCompletionStatus instance and the plugin preference
 * store. label() finds the widget by walking the window's control tree. select() fakes a
 * context-menu pick, and closeDialogWhenOpen() closes the modal preference dialog such a pick
 * opens. Because the store and the status object outlive each test, restore() resets the automatic
 * preference, closes editors and republishes the active editor status after every test.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import static org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionExtensionsTest.ghost;
import static org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionExtensionsTest.open;
import static org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionExtensionsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.TestUtils;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionStatus.State;
import org.eclipse.lsp4e.ui.InlineCompletionPreferencePage;
import org.eclipse.lsp4e.ui.Messages;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The trigger mode toggles and the status widget in the status trim. */
public class InlineCompletionStatusWidgetTest {

	/**
	 * Preference key flipped by the trigger mode toggles; restore() sets it back to its default.
	 */
	private static final String AUTOMATIC = "inlineCompletion.automatic";
	/**
	 * The plugin's preference store, so values written here persist into later tests unless reset.
	 */
	private final IPreferenceStore store = LanguageServerPlugin.getDefault().getPreferenceStore();
	private final InlineCompletionStatus status = InlineCompletionStatus.getInstance();

	@AfterEach
	void restore() {
		// The preference is reset before the editors close and the status is republished, so the
		// republished state reflects the default mode with no editor open.
		store.setToDefault(AUTOMATIC);
		TestUtils.closeEditors();
		InlineCompletionController.publishActiveEditorStatus();
	}

	/** The widget's label in the workbench window's status trim: the one label showing a state's tooltip. */
	private static CLabel label() {
		// Every State's tooltip is collected, because the label is recognised only by showing one
		// of them.
		final Set<String> tooltips = new HashSet<>();
		Arrays.stream(State.values()).forEach(s -> tooltips.add(s.getTooltip()));
		final List<CLabel> found = new ArrayList<>();
		// The search starts at the active window's shell, so it covers the status trim and every
		// other control in that window.
		collect(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), c -> c instanceof CLabel l && tooltips.contains(l.getToolTipText()), found);
		// Exactly one match is required: a missing widget, or one added twice, fails here.
		assertEquals(1, found.size());
		return found.get(0);
	}

	/**
	 * The cast is unchecked because the predicate alone decides the type, so callers must pass a
	 * predicate that accepts only instances of T.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Control> void collect(final Control control, final java.util.function.Predicate<Control> test, final List<T> found) {
		// The walk is depth-first: the control itself is tested before its children.
		if (test.test(control)) {
			found.add((T) control);
		}
		if (control instanceof final Composite composite) {
			for (final Control child : composite.getChildren()) {
				collect(child, test, found);
			}
		}
	}

	private static void assertShows(final CLabel label, final State state) {
		// The image may change asynchronously, so it is polled for up to 30 s and compared by
		// identity with the image object the State holds.
		TestUtils.waitFor(state.toString(), 30_000, () -> label.getImage() == state.getImage());
		// The tooltip is checked only after the image has settled.
		assertEquals(state.getTooltip(), label.getToolTipText());
		assertTrue(label.getVisible());
	}

	/** Shows the label's context menu as a right click would, and selects the item whose text starts so. */
	private static MenuItem select(final CLabel label, final String text) {
		final Menu menu = label.getMenu();
		// Firing Show makes the menu build its items, so the lookup below sees current entries.
		menu.notifyListeners(SWT.Show, new Event());
		// The first item whose text starts with the given text is used; no match throws.
		final MenuItem item = Arrays.stream(menu.getItems()).filter(i -> i.getText().startsWith(text)).findFirst().orElseThrow();
		// notifyListeners does not flip a check item the way a real click does, so its selection
		// is toggled by hand first.
		if ((item.getStyle() & SWT.CHECK) != 0) {
			item.setSelection(!item.getSelection());
		}
		item.notifyListeners(SWT.Selection, new Event());
		// Hide ends the simulated menu session, as closing a real menu would.
		menu.notifyListeners(SWT.Hide, new Event());
		// The item is returned so a caller can later check whether a rebuild disposed it.
		return item;
	}

	/** Polls for the preference dialog an action opens (and blocks in), records its page and its search filter, and closes it. */
	private static void closeDialogWhenOpen(final List<Object> seen) {
		final Display display = Display.getCurrent();
		// The dialog opens modally and blocks select(), so this timer runs inside the dialog's own
		// event loop.
		display.timerExec(100, new Runnable() {
			// 300 retries at 100 ms give the dialog about 30 s to appear.
			int tries = 300;

			@Override
			public void run() {
				for (final Shell shell : display.getShells()) {
					if (shell.getData() instanceof final PreferenceDialog dialog) {
						// The selected page is recorded first, then the text of each search-style
						// field on it, so the page sits at index 0 and any filter text follows it.
						seen.add(dialog.getSelectedPage());
						final List<Text> filters = new ArrayList<>();
						// The cast is there because getSelectedPage returns Object.
						collect(((org.eclipse.jface.dialogs.IDialogPage) dialog.getSelectedPage()).getControl(), c -> c instanceof Text t && (t.getStyle() & SWT.SEARCH) != 0, filters);
						filters.forEach(t -> seen.add(t.getText()));
						dialog.close();
						// Returning here stops the timer from rescheduling once the dialog is
						// closed.
						return;
					}
				}
				if (--tries > 0) {
					display.timerExec(100, this);
				}
			}
		});
	}

	@Test
	void theCommandTheClickAndTheMenuToggleTheTriggerMode() throws Exception {
		open("toggle.stub", "hello help\nhe|");
		final CLabel label = label();
		assertShows(label, State.READY_AUTOMATIC);
		// The command turns automatic triggering off.
		run("toggleTriggerMode");
		assertFalse(store.getBoolean(AUTOMATIC));
		assertShows(label, State.READY_MANUAL);
		final Event click = new Event();
		// Button 1, the left button, toggles the mode back on.
		click.button = 1;
		label.notifyListeners(SWT.MouseUp, click);
		assertTrue(store.getBoolean(AUTOMATIC));
		assertShows(label, State.READY_AUTOMATIC);
		click.button = 3; // the context menu's button leaves the mode
		label.notifyListeners(SWT.MouseUp, click);
		assertTrue(store.getBoolean(AUTOMATIC));
		// Picking the checked automatic item unchecks it, which switches to manual.
		final MenuItem automatic = select(label, Messages.InlineCompletion_menu_automatic);
		assertFalse(store.getBoolean(AUTOMATIC));
		assertShows(label, State.READY_MANUAL);
		// The menu is rebuilt on showing: its status line and check box follow the state.
		final Menu menu = label.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		// The item picked before has been disposed by the rebuild.
		assertTrue(automatic.isDisposed());
		// Item 0 is a status line whose text is the current state's tooltip.
		assertEquals(State.READY_MANUAL.getTooltip(), menu.getItem(0).getText());
		assertFalse(Arrays.stream(menu.getItems()).filter(i -> i.getText().startsWith(Messages.InlineCompletion_menu_automatic)).findFirst().orElseThrow().getSelection());
		menu.notifyListeners(SWT.Hide, new Event());
	}

	@Test
	void theWidgetSpinsWhileFetchingAndShowsErrors() throws Exception {
		final InlineCompletionController controller = open("spin.stub", "hello help\nhe|");
		final CLabel label = label();
		assertShows(label, State.READY_AUTOMATIC);
		final List<State> states = new ArrayList<>();
		// Each notification records the state at that moment, so the list holds the sequence of
		// transitions.
		final Runnable listener = () -> states.add(status.getState());
		status.addListener(listener);
		try {
			run("trigger");
			ghost(controller);
			TestUtils.waitFor("the ready state", 30_000, () -> status.getState().isReady());
		} finally {
			status.removeListener(listener);
		}
		// Exactly two entries: fetching started and finished, with no repeated notification.
		assertEquals(List.of(State.FETCHING, State.READY_AUTOMATIC), states);
		assertShows(label, State.READY_AUTOMATIC);
		// Held in FETCHING, the widget pulses through frames of the mode's icon.
		status.setState(State.FETCHING);
		final Set<Image> frames = new HashSet<>();
		TestUtils.waitFor("three spinner frames", 30_000, () -> {
			// Any image other than the ready image counts as a spinner frame; the set keeps only
			// distinct images, so three different frames are needed.
			if (label.getImage() != State.READY_AUTOMATIC.getImage()) {
				frames.add(label.getImage());
			}
			return frames.size() >= 3;
		});
		status.setState(State.ERROR);
		TestUtils.dispatch(500); // frames already queued must not paint over the error
		assertShows(label, State.ERROR);
	}

	@Test
	void theMenuOpensThePreferenceAndKeysPages() throws Exception {
		final CLabel label = label();
		final List<Object> seen = new ArrayList<>();
		closeDialogWhenOpen(seen);
		// The preferences item opens the dialog modally; the timer scheduled above records the
		// page and closes it.
		select(label, Messages.InlineCompletion_menu_preferences);
		assertInstanceOf(InlineCompletionPreferencePage.class, seen.get(0));
		seen.clear();
		closeDialogWhenOpen(seen);
		select(label, Messages.InlineCompletion_menu_keyBindings);
		// The Keys page is matched by its class's simple name.
		assertEquals("NewKeysPreferencePage", seen.get(0).getClass().getSimpleName());
		assertEquals("Inline Completion", seen.get(1)); // the commands' category filters the Keys page
	}

	@Test
	void theStatusNotifiesChangesOnlyAndReevaluatesOnlyReadyStates() {
		final List<State> seen = new ArrayList<>();
		final Runnable listener = () -> seen.add(status.getState());
		// INITIALIZING is set before the listener is added, so the first ERROR below is a real
		// change.
		status.setState(State.INITIALIZING);
		status.addListener(listener);
		try {
			status.setState(State.ERROR);
			// A repeated ERROR is not a change, so no second notification arrives.
			status.setState(State.ERROR);
			assertEquals(List.of(State.ERROR), seen);
			store.setValue(AUTOMATIC, false);
			// With manual mode set, re-evaluation leaves each state that is not a ready state as
			// it is.
			for (final State kept : List.of(State.ERROR, State.FETCHING, State.INITIALIZING)) {
				status.setState(kept);
				status.updateReadyState();
				assertSame(kept, status.getState());
			}
			// While fetching, the icon follows the mode: the status line of the widget's menu shows it.
			assertSame(State.READY_MANUAL.getImage(), State.FETCHING.getImage());
			// A ready state is re-evaluated: READY_AUTOMATIC becomes READY_MANUAL because the
			// preference is now false.
			status.setState(State.READY_AUTOMATIC);
			status.updateReadyState();
			assertSame(State.READY_MANUAL, status.getState());
			store.setValue(AUTOMATIC, true);
			// After the preference flips back, FETCHING's image follows it to the automatic icon.
			assertSame(State.READY_AUTOMATIC.getImage(), State.FETCHING.getImage());
		} finally {
			status.removeListener(listener);
		}
		final int count = seen.size();
		// The state is READY_MANUAL here, so ERROR is a change, yet the removed listener records
		// nothing.
		status.setState(State.ERROR);
		assertEquals(count, seen.size());
	}
}
