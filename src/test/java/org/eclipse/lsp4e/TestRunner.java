package org.eclipse.lsp4e;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;

/**
 * Runs every *Test class of this fragment on the UI thread once the workbench is up, when the
 * system property lsp4e.runTests is set, then closes the IDE with exit code 1 on a failure.
 */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		if (System.getProperty("lsp4e.runTests") == null) { //$NON-NLS-1$
			return;
		}
		Display.getDefault().asyncExec(() -> {
			final int failed = runTests();
			PlatformUI.getWorkbench().close();
			System.exit(failed == 0 ? 0 : 1);
		});
	}

	private static int runTests() {
		Thread.currentThread().setContextClassLoader(TestRunner.class.getClassLoader());
		final List<DiscoverySelector> selectors = new ArrayList<>();
		// Package scanning can't walk bundle URLs, so the fragment's entries name the classes.
		final String only = System.getProperty("lsp4e.runTests"); //$NON-NLS-1$
		for (final URL entry : Collections.list(Platform.getBundle("org.eclipse.lsp4e.tests").findEntries("org", "*Test.class", true))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			final String name = entry.getPath().substring(1).replace(".class", "").replace('/', '.'); //$NON-NLS-1$ //$NON-NLS-2$
			if ("true".equals(only) || name.endsWith("." + only)) { //$NON-NLS-1$ //$NON-NLS-2$
				selectors.add(selectClass(TestRunner.class.getClassLoader(), name));
			}
		}
		final var summary = new SummaryGeneratingListener();
		final var progress = new TestExecutionListener() {
			@Override
			public void executionFinished(final TestIdentifier test, final TestExecutionResult result) {
				if (test.isTest()) {
					System.out.println(result.getStatus() + " " + test.getLegacyReportingName() + " " + test.getUniqueId()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		};
		LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
				.addTestEngines(new JupiterTestEngine()).build())
				.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), summary, progress);
		final var result = summary.getSummary();
		result.printFailuresTo(new PrintWriter(System.out, true), 30);
		final long failed = result.getTotalFailureCount();
		System.out.println(result.getTestsSucceededCount() + " passed, " + failed + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
		return (int) failed;
	}
}
