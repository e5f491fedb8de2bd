package org.eclipse.lsp4e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class SmokeTest {
	@AfterEach
	void close() {
		TestUtils.closeEditors();
	}

	@Test
	void openingAStubFileStartsTheServer() throws Exception {
		TestUtils.openEditor(TestUtils.createFile("smoke.stub", "hello world\nhelp\n"));
		final LanguageServerWrapper wrapper = TestUtils.stubWrapper();
		TestUtils.waitFor("RUNNING", 30_000, () -> wrapper.getState() == LanguageServerState.RUNNING);
		assertEquals("p", wrapper.initialProject.getName());
	}
}
