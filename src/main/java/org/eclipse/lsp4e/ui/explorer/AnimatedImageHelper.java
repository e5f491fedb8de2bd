/*
 * Keeps a set of tree elements that should show an animated icon and, while that set is non-empty,
 * runs a daemon timer that advances one shared frame index every 100 ms and asks the viewer, on
 * the display thread, to refresh just those elements. When the elements are redrawn,
 * getAnimatedImage returns the image for the current index from a lazily built set of eight frames
 * per base image, each the base picture with a yellow dot at a different point on a circle. The
 * timer task is created when the set goes from empty to one element and cancelled when it becomes
 * empty again. dispose stops everything, cancels the timer and frees the generated frames.
 */
package org.eclipse.lsp4e.ui.explorer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageGcDrawer;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Helper class to manage animated images for server elements.
 */
public class AnimatedImageHelper {
	/**
	 * Used as both the initial delay and the period, so with eight frames one full turn of the dot
	 * takes 800 ms.
	 */
	private static final int ANIMATION_DELAY = 100; // ms per frame
	private final TreeViewer viewer;
	private final Timer animationTimer;
	/**
	 * Written by the timer thread and read on the UI thread by getAnimatedImage; always stays in
	 * 0..7 because of the modulo 8 in the task.
	 */
	private volatile int currentFrame = 0;
	/**
	 * Also used as the lock that guards starting and stopping the task, so the size check and
	 * startAnimation or stopAnimation happen together.
	 */
	private final List<Object> animatedElements = new ArrayList<>();
	/**
	 * Frames created here are owned by this helper and disposed in dispose; the base images used
	 * as keys are not disposed.
	 */
	private final Map<Image, Image[]> animatedImageCache = new HashMap<>();
	private TimerTask animationTask;

	public AnimatedImageHelper(TreeViewer viewer) {
		this.viewer = viewer;
		// A daemon thread, so a forgotten helper does not keep the JVM alive.
		this.animationTimer = new Timer("Language Server Animation", true);
	}

	public void addAnimatedElement(Object element) {
		synchronized (animatedElements) {
			if (!animatedElements.contains(element)) {
				animatedElements.add(element);
				// Only the step from empty to one element starts a task, so at most one task is
				// scheduled at a time.
				if (animatedElements.size() == 1) {
					startAnimation();
				}
			}
		}
	}

	public void removeAnimatedElement(Object element) {
		synchronized (animatedElements) {
			animatedElements.remove(element);
			// The last removal cancels the task but keeps the Timer, so a later add can schedule a
			// new task on it.
			if (animatedElements.isEmpty()) {
				stopAnimation();
			}
		}
	}

	public int getCurrentFrame() {
		return currentFrame;
	}

	private void startAnimation() {
		animationTask = new TimerTask() {
			@Override
			public void run() {
				// Update frame counter
				currentFrame = (currentFrame + 1) % 8;

				// Update only the animated elements, not the whole tree
				synchronized (animatedElements) {
					// The disposed check stops the ticks from queuing UI work once the tree is
					// gone, even if elements were never removed.
					if (!animatedElements.isEmpty() && !viewer.getControl().isDisposed()) {
						// Make a defensive copy to avoid concurrent modification
						final List<Object> elementsToUpdate = new ArrayList<>(animatedElements);

						// Use a single display.asyncExec for all updates
						Display.getDefault().asyncExec(() -> {
							// Checked again because the control can be disposed between queuing
							// and running this runnable.
							if (!viewer.getControl().isDisposed()) {
								for (Object element : elementsToUpdate) {
									// Passing null properties forces a full relabel, so the icon
									// is fetched again and picks up the new frame.
									viewer.update(element, null);
								}
							}
						});
					}
				}
			}
		};

		// Fixed-rate scheduling keeps the frame rate steady even if a run starts late.
		animationTimer.scheduleAtFixedRate(animationTask, ANIMATION_DELAY, ANIMATION_DELAY);
	}

	private void stopAnimation() {
		if (animationTask != null) {
			animationTask.cancel();
			animationTask = null;
		}
	}

	public void dispose() {
		synchronized (animatedElements) {
			stopAnimation();
			animatedElements.clear();
		}
		// A cancelled Timer cannot schedule again, so adding an element after dispose throws
		// IllegalStateException.
		animationTimer.cancel();

		// Dispose of any animated images from cache
		for (Image[] frames : animatedImageCache.values()) {
			for (Image frame : frames) {
				if (frame != null && !frame.isDisposed()) {
					frame.dispose();
				}
			}
		}
		animatedImageCache.clear();
	}

	/**
	 * A null base is returned as is; the first call for a given base builds all eight frames, and
	 * later calls only index the cache with currentFrame.
	 */
	public Image getAnimatedImage(Image baseImage) {
		if (baseImage == null) {
			return baseImage;
		}

		// Get or create animated frames
		Image[] frames = animatedImageCache.get(baseImage);
		if (frames == null) {
			frames = new Image[8]; // 8 frames for smooth animation
			for (int i = 0; i < frames.length; i++) {
				frames[i] = createAnimatedFrame(baseImage, i);
			}
			animatedImageCache.put(baseImage, frames);
		}

		return frames[currentFrame];
	}

	private Image createAnimatedFrame(Image baseImage, int frame) {
		Rectangle bounds = baseImage.getBounds();

		ImageGcDrawer imgDrawer = (gc, width, height) -> {
			// Draw base image
			gc.drawImage(baseImage, 0, 0);

			// Add rotating yellow dot overlay
			int centerX = width / 2;
			int centerY = height / 2;
			// For a 16x16 icon the center is (8,8) and the radius 5; frame 2 gives angle π/2, so x
			// = 8 and y = 13, and the 4x4 dot is filled at (6,11). Because y grows downward, the
			// dot moves clockwise as the frame rises.
			int radius = width / 3;
			double angle = 2 * Math.PI * frame / 8;
			int x = centerX + (int)(Math.cos(angle) * radius);
			int y = centerY + (int)(Math.sin(angle) * radius);

			gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_YELLOW));
			gc.fillOval(x - 2, y - 2, 4, 4);
		};
		// Each frame has the same size as the base image, so it can replace the base icon without
		// changing the row layout.
		return new Image(Display.getDefault(), imgDrawer, bounds.width, bounds.height);
	}
}
