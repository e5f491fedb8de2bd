/*
 * Maintains fold annotations over a trace document through a ProjectionAnnotationModel: regions
 * are added in batches, trimmed from the front, and collapsed or expanded together. The
 * collapseAll/expandAll switch also decides whether regions added later start collapsed. The most
 * recently added region is remembered with its length at that time, so restoreLastRegion can set
 * that length back after the document changes it. collapsedFolds and reassertCollapsed work as a
 * pair: take the snapshot before a model change, then pass it back to collapse again the folds
 * that came out expanded.
 */
package org.eclipse.lsp4e.ui.explorer.traces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;

public class LSPTraceFoldingStrategy {

	private final ProjectionAnnotationModel annotationModel;

	private final IDocument document;

	/**
	 * Region from the last element of the most recent addRegions call, kept with its length at
	 * that time; cleared when that annotation is removed or the model is cleared.
	 */
	private Annotation lastAnnotation;
	private Position lastPosition;
	private int lastLength;

	private boolean collapseNewRegions;

	public LSPTraceFoldingStrategy(final ProjectionAnnotationModel annotationModel, final IDocument document) {
		this.annotationModel = annotationModel;
		this.document = document;
	}

	public void addRegions(final List<Position> regions) {
		if (regions.isEmpty()) {
			return;
		}
		final var additions = new HashMap<Annotation, Position>();
		for (final Position region : regions) {
			// Whether the new fold starts collapsed follows the last collapseAll or expandAll
			// call, and is false until either is called.
			final var annotation = new ProjectionAnnotation(this.collapseNewRegions);
			additions.put(annotation, region);
			this.lastAnnotation = annotation;
			this.lastPosition = region;
			this.lastLength = region.getLength();
		}
		// All regions reach the model in one modification, so listeners see a single change
		// however many regions the list holds.
		this.annotationModel.modifyAnnotations(null, additions, null);
	}

	public void restoreLastRegion() {
		// Returns early when no region is remembered, the model no longer has it, its position was
		// deleted, or its length is unchanged; e.g. a length recorded as 120 that now reads 180 is
		// set back to 120.
		if (this.lastAnnotation == null || this.annotationModel.getPosition(this.lastAnnotation) == null
				|| this.lastPosition.isDeleted() || this.lastPosition.getLength() == this.lastLength) {
			return;
		}
		this.lastPosition.setLength(this.lastLength);
		// Passing the annotation as modified makes the model report the changed position to its
		// listeners.
		this.annotationModel.modifyAnnotations(null, null, new Annotation[] { this.lastAnnotation });
	}

	/**
	 * Snapshot of the currently collapsed regions.
	 */
	public Set<ProjectionAnnotation> collapsedFolds() {
		final var collapsed = new HashSet<ProjectionAnnotation>();
		for (final var iterator = this.annotationModel.getAnnotationIterator(); iterator.hasNext();) {
			final var next = iterator.next();
			if (next instanceof final ProjectionAnnotation annotation && annotation.isCollapsed()) {
				collapsed.add(annotation);
			}
		}
		return collapsed;
	}

	/**
	 * Collapses again those of the given folds that are still in the model but
	 * are currently expanded.
	 */
	public void reassertCollapsed(final Set<ProjectionAnnotation> collapsed) {
		final var toCollapse = new ArrayList<Annotation>();

		for (final var annotation : collapsed) {
			if (this.annotationModel.getPosition(annotation) != null) {
				if (!annotation.isCollapsed()) {
					// markCollapsed changes only the annotation; the batched modifyAnnotations
					// call below reports it to the model.
					annotation.markCollapsed();
					toCollapse.add(annotation);
				}
			}
		}

		if (!toCollapse.isEmpty()) {
			this.annotationModel.modifyAnnotations(null, null, toCollapse.toArray(Annotation[]::new));
		}
	}

	public void removeRegionsBefore(final int offset) {
		final var toRemove = new ArrayList<Annotation>();
		for (final var iterator = this.annotationModel.getAnnotationIterator(); iterator.hasNext();) {
			final var next = iterator.next();
			if (next instanceof final ProjectionAnnotation annotation) {
				final Position position = this.annotationModel.getPosition(annotation);
				if (position != null && position.getOffset() < offset) {
					toRemove.add(annotation);
				}
			}
		}
		if (toRemove.isEmpty()) {
			return;
		}
		// Forgets the remembered region, so restoreLastRegion will not touch an annotation that is
		// no longer in the model.
		if (toRemove.contains(this.lastAnnotation)) {
			this.lastAnnotation = null;
			this.lastPosition = null;
		}
		this.annotationModel.modifyAnnotations(toRemove.toArray(Annotation[]::new), null, null);
	}

	public void collapseAll() {
		this.collapseNewRegions = true;
		this.annotationModel.collapseAll(0, this.document.getLength());
	}

	public void expandAll() {
		this.collapseNewRegions = false;
		this.annotationModel.expandAll(0, this.document.getLength());
	}

	public boolean isCollapseNewRegions() {
		return this.collapseNewRegions;
	}

	public void clear() {
		this.annotationModel.removeAllAnnotations();
		this.lastAnnotation = null;
		this.lastPosition = null;
	}
}
