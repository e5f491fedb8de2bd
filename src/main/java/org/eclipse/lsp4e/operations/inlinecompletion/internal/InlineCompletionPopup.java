/*
 * Small information-control popup that shows a line of text just above a document offset in a text
 * viewer. At most one popup is tracked at a time, in the static field shown. showPopup disposes
 * the previous popup, creates a new one, sizes and places it, then schedules it to hide after
 * three seconds unless it has been replaced. hidePopup and getShownMessage work from the same
 * field. Everything here touches SWT widgets, so it must run on the display thread.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates a simple popup that displays information.
 *
 * @see org.eclipse.jface.text.AbstractInformationControlManager
 */
public class InlineCompletionPopup extends AbstractInformationControl {

    /**
     * Margin width.
     */
    private static final int MARGIN_WIDTH = 5;
    /**
     * Margin height.
     */
    private static final int MARGIN_HEIGHT = 5;
    /**
     * maximum popup width
     */
    private static final int MAX_POPUP_WIDTH = 400;
    /**
     * popup offset above the cursor
     */
    private static final int POPUP_OFFSET_FROM_CURSOR = 5;
    /**
     * Time before a shown popup is hidden automatically
     */
    private static final int AUTO_HIDE_DELAY_MS = 3_000;

	/**
	 * @param parentShell
	 *            shell parent
	 */
	public InlineCompletionPopup(final Shell parentShell) {
        // The popup is not resizable. create() builds the shell and calls createContent, so
        // infoLabel exists before setInformation is used.
        super(parentShell, false);
        create();
    }

	@Override
	public boolean hasContents() {
		final String info = currentInfo;
		return info != null && !info.isEmpty();
    }

    @Override
    protected void createContent(final Composite parent) {
        // One-column grid with 5-pixel margins; the label fills its cell and uses the system info
        // colours.
        final GridLayout layout= new GridLayout(1, false);
        layout.marginWidth= MARGIN_WIDTH;
        layout.marginHeight= MARGIN_HEIGHT;
        parent.setLayout(layout);

        final Label label= new Label(parent, SWT.NONE);
        final GridData gridData= new GridData(GridData.FILL_BOTH);
        label.setLayoutData(gridData);
        label.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        label.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        infoLabel = label;
    }

    /**
     * Stays null until createContent runs.
     */
    private @Nullable Label infoLabel;
	private @Nullable String currentInfo;

	@Override
	public void setInformation(final @Nullable String information) {
		currentInfo = information;
		final Label label = infoLabel;
		if (label != null && !label.isDisposed()) {
			label.setText(information != null ? information : ""); //$NON-NLS-1$
            getShell().pack(true);
        }
    }

    @Override
    public Point computeSizeHint() {
        final Point size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        size.x = Math.min(size.x, MAX_POPUP_WIDTH);
        return size;
    }

    @Override
    public @Nullable IInformationControlCreator getInformationPresenterControlCreator() {
        // The presenter creator makes another popup of this same kind for the given shell.
        return InlineCompletionPopup::new;
    }

    /**
     * The popup currently tracked; each showPopup replaces it and hidePopup clears it.
     */
    private static @Nullable InlineCompletionPopup shown;

    /**
     * Show an inline completion popup.
     *
     * @param viewer the viewer
     * @param info the text information to show in the popup
     * @param textPosition the text location in the document
     */
    public static void showPopup(final ITextViewer viewer, final String info, final int textPosition) {
        // Hiding comes before the early returns, so even a call with empty info clears the old
        // popup.
        hidePopup();

        final StyledText textWidget= viewer.getTextWidget();
        if (info.isEmpty() || textWidget == null || textWidget.isDisposed())
            return;

        // Document offsets are mapped to widget offsets through ITextViewerExtension5, which
        // returns -1 for offsets outside the visible region; without the extension the two are
        // taken as equal. The range check admits the offset just past the last character.
        final int widgetOffsetForModelOffset = viewer instanceof ITextViewerExtension5 extension ? extension.modelOffset2WidgetOffset(textPosition) : textPosition;
        if (widgetOffsetForModelOffset < 0 || widgetOffsetForModelOffset > textWidget.getCharCount())
            return;

        final InlineCompletionPopup popup = new InlineCompletionPopup(textWidget.getShell());
        popup.setInformation(info);

        // The point at the offset is converted to display coordinates and then raised by the popup
        // height plus 5, so the bottom edge sits 5 pixels above the line top. For example, y=200
        // with height 20 gives 175.
        final Point loc = textWidget.toDisplay(textWidget.getLocationAtOffset(widgetOffsetForModelOffset));
        final Point size = popup.computeSizeHint();
        loc.y -= size.y + POPUP_OFFSET_FROM_CURSOR;

        popup.setLocation(loc);
        popup.setSize(size.x, size.y);
        popup.setVisible(true);
        shown = popup;
        // The identity check stops an older timer from hiding a newer popup.
        textWidget.getDisplay().timerExec(AUTO_HIDE_DELAY_MS, () -> {
            if (shown == popup) {
                hidePopup();
            }
        });
    }

    /**
     * Hide any popup that is visible.
     */
    public static void hidePopup() {
        // The field is cleared before disposal, and dispose is skipped if the shell is already
        // gone.
        final InlineCompletionPopup popup = shown;
        shown = null;
        if (popup != null && !popup.getShell().isDisposed()) {
            popup.dispose();
        }
    }

    /**
     * Returns the text of the live popup, or null if there is none or its shell is disposed.
     */
    public static @Nullable String getShownMessage() {
		final InlineCompletionPopup popup = shown;
		return popup != null && !popup.getShell().isDisposed() ? popup.currentInfo : null;
    }

}
