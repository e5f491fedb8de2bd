package org.eclipse.lsp4e;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

public class SmokeTest {
	@Test
	void pluginIsActive() {
		assertNotNull(LanguageServerPlugin.getDefault());
	}
}
