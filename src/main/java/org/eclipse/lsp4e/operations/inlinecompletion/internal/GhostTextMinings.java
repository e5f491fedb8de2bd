package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.codemining.ICodeMining;
import org.eclipse.jface.text.codemining.ICodeMiningProvider;
import org.eclipse.jface.text.codemining.LineContentCodeMining;
import org.eclipse.jface.text.codemining.LineHeaderCodeMining;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;

/** Mining implementations drawn by {@link GhostTextLayout} specifications. */
final class GhostTextMinings {

	private static final char ELLIPSIS = '\u2026';

	private GhostTextMinings() {
	}

	/** Creates one mining implementation from an already computed layout specification. */
	static GhostMining create(GhostTextLayout.MiningSpec spec, Position position, ICodeMiningProvider provider,
			InlineCompletionController controller) throws BadLocationException {
		// The switch covers every Kind, so a new kind fails to compile until it is handled here.
		return switch (spec.kind()) {
		case CONTENT -> new Content(position, provider, controller, spec);
		case HEADER -> new Header(position, provider, controller, spec);
		case END_OF_DOCUMENT -> new EndOfDocument(position, provider, controller, spec);
		};
	}

	static final class Content extends LineContentCodeMining implements GhostMining {

		private final InlineCompletionController controller;

		Content(Position position, ICodeMiningProvider provider, InlineCompletionController controller,
				GhostTextLayout.MiningSpec spec) {
			super(position, true /* after position */, provider);
			this.controller = controller;
			update(spec);
		}

		@Override
		public void update(GhostTextLayout.MiningSpec spec) {
			setLabel(spec.firstRow());
		}

		@Override
		public Point draw(GC gc, StyledText textWidget, Color color, int x, int y) {
			// Drawing happens only on the controller's own widget; elsewhere nothing is drawn and
			// no space is reserved.
			if (!controller.isOwnWidget(textWidget)) {
				return new Point(0, 0);
			}
			gc.setFont(textWidget.getFont());
			String text = getLabel();
			String label = fitToWidth(gc, textWidget, text == null ? "" : text, x);
			gc.drawString(label, x, y, true);
			controller.ghostPainted();
			Point extent = gc.stringExtent(label);
			// The returned height includes the widget's line spacing.
			extent.y += textWidget.getLineSpacing();
			return extent;
		}
	}

	/** A ghost text mining whose drawn text can be updated in place. */
	interface GhostMining extends ICodeMining {

		/** Updates the drawn text when the already created mining can be recycled. */
		void update(GhostTextLayout.MiningSpec spec);
	}

	static final class Header extends LineHeaderCodeMining implements GhostMining {

		private final InlineCompletionController controller;
		private GhostTextLayout.MiningSpec spec;

		Header(Position position, ICodeMiningProvider provider, InlineCompletionController controller,
				GhostTextLayout.MiningSpec spec) throws BadLocationException {
			super(position, provider, null);
			this.controller = controller;
			this.spec = spec;
			update(spec);
		}

		@Override
		public void update(GhostTextLayout.MiningSpec spec) {
			this.spec = spec;
			// The label holds all rows separated by line breaks, while draw paints from the stored
			// spec.
			setLabel(String.join("\n", spec.rows()));
		}

		@Override
		public Point draw(GC gc, StyledText textWidget, Color color, int x, int y) {
			if (!controller.isOwnWidget(textWidget)) {
				return new Point(0, 0);
			}
			gc.setFont(textWidget.getFont());
			// The spec is read once so rows and moved styles come from the same spec even if
			// update runs meanwhile.
			GhostTextLayout.MiningSpec drawn = spec;
			List<String> rows = drawn.rows();
			List<List<TextStyle>> movedStyles = GhostTextMinings.movedStyles(controller, drawn);
			Point extent = new Point(0, 0);
			int rowY = y;
			for (int i = 0; i < rows.size(); i++) {
				// movedStyles has one entry per row, aligned by index.
				int width = GhostTextMinings.drawRow(gc, textWidget, color, rows.get(i), movedStyles.get(i), x, rowY);
				int height = gc.stringExtent(rows.get(i)).y + textWidget.getLineSpacing();
				extent.x = Math.max(extent.x, width);
				extent.y += height;
				rowY += height;
			}
			controller.ghostPainted();
			return extent;
		}
	}

	static final class EndOfDocument extends LineContentCodeMining implements GhostMining {

		private final InlineCompletionController controller;
		private GhostTextLayout.MiningSpec spec;
		private @Nullable StyledText widget;

		EndOfDocument(Position position, ICodeMiningProvider provider, InlineCompletionController controller,
				GhostTextLayout.MiningSpec spec) {
			super(position, true /* after position */, provider);
			this.controller = controller;
			this.spec = spec;
			update(spec);
		}

		@Override
		public void update(GhostTextLayout.MiningSpec spec) {
			this.spec = spec;
			setLabel(spec.firstRow().isEmpty() ? " " : spec.firstRow()); // a blank mining vanishes
		}

		@Override
		public Point draw(GC gc, StyledText textWidget, Color color, int x, int y) {
			if (!controller.isOwnWidget(textWidget)) {
				return new Point(0, 0);
			}
			gc.setFont(textWidget.getFont());
			GhostTextLayout.MiningSpec drawn = spec; // a concurrent update must not mix two ghosts
			List<String> rows = drawn.rows();
			String first = fitToWidth(gc, textWidget, drawn.firstRow(), x);
			gc.drawString(first, x, y, true);
			int lineHeight = textWidget.getLineHeight() + textWidget.getLineSpacing();
			// continuation rows start at the left margin, following horizontal scrolling
			int left = textWidget.getLeftMargin() - textWidget.getHorizontalPixel();
			int rowY = y + lineHeight;
			List<List<TextStyle>> movedStyles = GhostTextMinings.movedStyles(controller, drawn);
			for (int i = 0; i < rows.size(); i++) {
				drawRow(gc, textWidget, color, rows.get(i), movedStyles.get(i), left, rowY);
				rowY += lineHeight;
			}
			// The widget is remembered so dispose can repaint the area drawn outside the mining.
			widget = textWidget;
			// rows drawn beyond the current clipping are repainted later
			Rectangle clipping = gc.getClipping();
			int bottom = Math.min(rowY, textWidget.getClientArea().height);
			// A redraw is queued only when rows were drawn past the clip and within the visible
			// area. It covers from this row down to that bottom.
			if (!rows.isEmpty() && clipping.y + clipping.height < bottom) {
				int top = y;
				int height = bottom - y;
				textWidget.getDisplay().asyncExec(() -> {
					if (!textWidget.isDisposed()) {
						textWidget.redraw(0, top, textWidget.getClientArea().width, height, false);
					}
				});
			}
			controller.ghostPainted();
			// Only the first row's space is reserved; continuation rows are painted below the
			// document's end.
			return new Point(gc.stringExtent(first).x, lineHeight);
		}

		@Override
		public void dispose() {
			super.dispose();
			StyledText drawnOn = widget;
			// The repaint is deferred and checks disposal again, since the widget may be gone by
			// then.
			if (drawnOn != null && !drawnOn.isDisposed()) {
				// erase the rows drawn below the document's end
				drawnOn.getDisplay().asyncExec(() -> {
					if (!drawnOn.isDisposed()) {
						drawnOn.redraw();
					}
				});
			}
		}
	}

	/** Splits the styles of the moved text over the rows, taking each row's share from the end. */
	static List<List<TextStyle>> movedStyles(InlineCompletionController controller, GhostTextLayout.MiningSpec spec) {
		List<String> rows = spec.rows();
		List<List<TextStyle>> result = new ArrayList<>(rows.size());
		List<TextStyle> styles = spec.moved() > 0 ? controller.movedTextStyles(spec.moved(), spec.movedColumn())
				: List.of();
		int end = styles.size();
		// Walking from the last row, each row takes as many trailing styles as it has characters.
		// 5 styles over rows of 3 and 4 characters give the last row styles 1 to 4 and the first
		// row style 0. Earlier rows get empty lists.
		for (int i = rows.size() - 1; i >= 0; i--) {
			int start = Math.max(0, end - rows.get(i).length());
			result.add(styles.subList(start, end));
			end = start;
		}
		// The lists were filled from the end, so they are reversed to match row order.
		Collections.reverse(result);
		return result;
	}

	/** Draws one ghost row, with its tail (if any) in a second style run; returns the x advance. */
	static int drawRow(GC gc, StyledText textWidget, Color color, String row,
			List<TextStyle> movedStyles, int x, int y) {
		String label = fitToWidth(gc, textWidget, row, x);
		int moved = movedStyles.size();
		int ghostLength = row.length() - moved;
		// a cut label ends in an ellipsis; count only the moved characters still shown
		int movedShown = label.length() == row.length() ? moved : Math.max(0, label.length() - 1 - ghostLength);
		if (movedShown == 0) {
			gc.drawString(label, x, y, true);
			return gc.stringExtent(label).x;
		}
		// the moved text keeps its own styles, so the row is drawn with a TextLayout
		TextLayout layout = new TextLayout(gc.getDevice());
		try {
			layout.setFont(textWidget.getFont());
			layout.setText(label);
			// the ghost style covers the whole label, runs of equal moved styles override it
			layout.setStyle(new TextStyle(textWidget.getFont(), color, null), 0, label.length() - 1);
			int start = 0;
			for (int i = 1; i <= movedShown; i++) {
				// At i == movedShown the short-circuit skips get(i), which may lie past the list's
				// end. Each run of equal styles is applied in one setStyle call.
				if (i == movedShown || !movedStyles.get(i).equals(movedStyles.get(start))) {
					layout.setStyle(movedStyles.get(start), ghostLength + start, ghostLength + i - 1);
					start = i;
				}
			}
			layout.draw(gc, x, y);
			return layout.getBounds().width;
		} finally {
			// The TextLayout holds native resources and is disposed even if drawing fails.
			layout.dispose();
		}
	}

	/** Shortens a row until it fits the widget's text column -- when word wrapping is off drawn text is not cut. */
	static String fitToWidth(GC gc, StyledText textWidget, String label, int x) {
		if (!textWidget.getWordWrap()) {
			return label;
		}
		int available = textWidget.getClientArea().width - textWidget.getRightMargin() - x;
		// Trailing whitespace is left out of the fit test, so it alone never triggers a cut.
		if (gc.stringExtent(label.stripTrailing()).x <= available) {
			return label;
		}
		int length = label.length();
		// One character is dropped at a time; if nothing fits, only the ellipsis is returned.
		while (length > 0 && gc.stringExtent(label.substring(0, length) + ELLIPSIS).x > available) {
			length--;
		}
		return label.substring(0, length) + ELLIPSIS;
	}
}
