/*
 * Animates a CLabel by cycling through pre-rendered copies of the ready-state icon whose opacity
 * rises and falls along a cosine curve. start() cancels any running task and rebuilds the frames
 * only when the base image object has changed. It then shows the first frame and schedules
 * advanceFrame on a daemon single-thread scheduler. Each tick hops to the UI thread through
 * asyncExec before touching the label. stop() cancels the task but keeps the frames, while
 * dispose() also shuts the scheduler down and disposes the frames.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.widgets.Display;

/**
 * Displays the AI-assist state icon with a smooth opacity pulsation.
 */
public class InlineCompletionStatusSpinner {

	private static final int FPS = 15;
	/**
	 * Integer division gives 66 ms, so the real rate is slightly above 15 frames per second.
	 */
	private static final int MILLIS_PER_FRAME = 1000 / FPS;
	private static final int FRAMES = 12;
	/**
	 * The faintest frame keeps 30% of each pixel's source alpha.
	 */
	private static final double MIN_OPACITY = 0.3d;

	private final CLabel label;
	private final Display display;
	private List<Image> images = List.of();
	private @Nullable Image pulsedImage;
	/**
	 * Keeps counting across stop and start, so a restarted animation resumes mid-cycle rather than
	 * at frame 0.
	 */
	private final AtomicInteger imageIndex = new AtomicInteger(0);
	private final ScheduledExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor(r -> {
				Thread thread = new Thread(r, "LSP4E Inline Completion Status Spinner"); //$NON-NLS-1$
				thread.setDaemon(true);
				return thread;
			});
	private @Nullable ScheduledFuture<?> animationTask;

	public InlineCompletionStatusSpinner(CLabel label) {
		this.label = label;
		this.display = label.getDisplay();
		start();
	}

	public void start() {
		stop();
		Image baseImage = InlineCompletionStatus.State.ready().getImage();
		// Identity comparison: the same Image instance reuses the existing frames, and only a
		// different instance triggers a rebuild.
		if (baseImage != pulsedImage) {
			var oldImages = images;
			images = baseImage == null ? List.of() : createFrames(baseImage);
			pulsedImage = baseImage;
			if (!images.isEmpty() && !label.isDisposed()) {
				label.setImage(images.get(0));
			}
			// The old frames are disposed only after the label has been switched to the new first
			// frame.
			oldImages.forEach(Image::dispose);
		}
		if (!images.isEmpty()) {
			animationTask = scheduler.scheduleAtFixedRate(this::advanceFrame, 0, MILLIS_PER_FRAME, TimeUnit.MILLISECONDS);
		}
	}

	private static List<Image> createFrames(Image baseImage) {
		var frames = new ArrayList<Image>(FRAMES);
		for (int i = 0; i < FRAMES; i++) {
			double phase = 2d * Math.PI * i / FRAMES;
			// Example: i=0 gives cos 1 and opacity 1.0, i=3 gives 0.3 + 0.7 * 0.5 = 0.65, and i=6
			// gives cos -1 and opacity 0.3, so the pulse dims and brightens once per 12 frames.
			double opacity = MIN_OPACITY + (1d - MIN_OPACITY) * (1d + Math.cos(phase)) / 2d;
			// The provider is evaluated per zoom level, so each zoom gets its own faded copy of
			// the base image's data at that zoom.
			ImageDataProvider provider = zoom -> withOpacity(baseImage.getImageData(zoom), opacity);
			frames.add(new Image(baseImage.getDevice(), provider));
		}
		return frames;
	}

	private static ImageData withOpacity(ImageData original, double opacity) {
		ImageData result = (ImageData) original.clone();
		// Images with a real alpha channel read per-pixel alpha directly; mask or
		// transparent-pixel images are reduced to fully transparent (0) or fully opaque (255).
		ImageData mask = original.getTransparencyType() == SWT.TRANSPARENCY_ALPHA
				? null
				: original.getTransparencyMask();
		byte[] alphaData = new byte[original.width * original.height];
		for (int y = 0; y < original.height; y++) {
			for (int x = 0; x < original.width; x++) {
				int sourceAlpha = mask == null
						? original.getAlpha(x, y)
						: mask.getPixel(x, y) == 0 ? 0 : 0xFF;
				// Example: a source alpha of 200 at opacity 0.65 becomes round(130.0) = 130.
				alphaData[(y * original.width) + x] = (byte) Math.round(sourceAlpha * opacity);
			}
		}
		result.alphaData = alphaData;
		// The other transparency forms are cleared so that SWT uses only the new alphaData.
		result.alpha = -1;
		result.transparentPixel = -1;
		result.maskData = null;
		return result;
	}

	private void advanceFrame() {
		// asyncExec on a disposed Display throws, so ticks that arrive after display shutdown are
		// dropped here.
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(() -> {
			ScheduledFuture<?> currentTask = animationTask;
			List<Image> currentImages = images;
			// Checked again on the UI thread because stop() or dispose() may have run after this
			// tick was queued. A null or cancelled task means the queued frame must not overwrite
			// a static image.
			if (label.isDisposed() || currentTask == null || currentTask.isCancelled()
					|| currentImages.isEmpty()) {
				return;
			}
			int frame = imageIndex.getAndIncrement();
			// floorMod keeps the index inside the list even after the counter wraps to negative
			// values.
			label.setImage(currentImages.get(Math.floorMod(frame, currentImages.size())));
		});
	}

	public void stop() {
		var currentTask = animationTask;
		if (currentTask != null) {
			// cancel(false) lets a tick that is already running finish; its queued asyncExec is
			// then discarded by the check in advanceFrame.
			currentTask.cancel(false);
			animationTask = null;
		}
	}

	public void dispose() {
		stop();
		scheduler.shutdownNow();
		images.forEach(Image::dispose);
		images = List.of();
		pulsedImage = null;
	}
}
