/*
 * Contract a detail tab implements so shared commands can open its find bar, fold or unfold its
 * content, scroll to the end, and clear its history.
 */
package org.eclipse.lsp4e.ui.explorer.detail;

/**
 * Actions a detail tab can expose: find, folding (Collapse/Expand All),
 * scroll-to-end and clear-history. Folding applies only when
 * {@link #supportsFolding()} returns true.
 */
public interface IDetailTab {

	/** Opens the find bar. */
	void openFind();

	/** Whether the folding actions (Collapse/Expand All) are applicable to this tab. */
	boolean supportsFolding();
	void collapseAll();

	void expandAll();

	boolean isAllCollapsed();

	void scrollToEnd();

	void clearHistory();
}
