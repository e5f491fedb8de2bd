package org.eclipse.lsp4e;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/** What the IDE tests share: files of the stand-in server's content type, editors, waiting. */
public final class TestUtils {

	private TestUtils() {
	}

	/** Runs the UI event loop until the condition holds, failing after the timeout. */
	public static void waitFor(final String what, final long timeoutMillis, final BooleanSupplier condition) {
		final Display display = Display.getCurrent();
		final long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { /* wakes the loop */ });
				display.sleep();
			}
		}
	}

	/** Runs the UI event loop for the given time. */
	public static void dispatch(final long millis) {
		final long end = System.currentTimeMillis() + millis;
		waitFor("time to pass", millis + 60_000, () -> System.currentTimeMillis() >= end);
	}

	/** A file of the workspace project "p", created anew with the content. */
	public static IFile createFile(final String name, final String content) throws CoreException {
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		final IFile file = project.getFile(name);
		final var stream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(stream, true, false, null);
		} else {
			file.create(stream, true, null);
		}
		return file;
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	public static ITextEditor openEditor(final IFile file) throws CoreException {
		return (ITextEditor) IDE.openEditor(page(), file);
	}

	public static ISourceViewer viewer(final ITextEditor editor) {
		return (ISourceViewer) editor.getAdapter(org.eclipse.jface.text.ITextViewer.class);
	}

	/** The wrapper of the stand-in server, once a document has started it. */
	public static LanguageServerWrapper stubWrapper() {
		waitFor("the stand-in server's wrapper", 30_000, () -> !LanguageServiceAccessor.getStartedWrappers(
				w -> w.serverDefinition.id.equals("org.eclipse.lsp4e.stubserver"), false).isEmpty());
		return LanguageServiceAccessor.getStartedWrappers(w -> w.serverDefinition.id.equals("org.eclipse.lsp4e.stubserver"), false).get(0);
	}

	/** Closes all editors without saving. */
	public static void closeEditors() {
		page().closeAllEditors(false);
	}
}
