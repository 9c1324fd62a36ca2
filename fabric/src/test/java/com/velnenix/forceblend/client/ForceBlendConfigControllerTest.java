/*
 * Covers loading and saving of config/forceblend.properties under the working folder, the same
 * file WorldOpenHandlerTest.settings writes. One test goes through the Mod Menu entry, picks Save
 * in the editor dialog and reads the saved file back. The other feeds a number that cannot be
 * parsed and checks the fallback value and the warning on standard error.
 */
package com.velnenix.forceblend.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.terraformersmc.modmenu.api.ModMenuApi;
import com.velnenix.forceblend.client.config.ForceBlendConfigController;
import com.velnenix.forceblend.client.config.ReflectiveModMenuLanguageAdapter;
import com.velnenix.forceblend.config.ForceBlendConfig;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ForceBlendConfigControllerTest {
	private static final Path FILE = Path.of("config", "forceblend.properties").toAbsolutePath();

	@Test
	void modMenusButtonOpensTheEditorAndSaveWritesTheFile() throws Exception {
		// Skipped on a machine without a display, where the Save/Cancel dialog asserted below
		// cannot appear.
		assumeFalse(GraphicsEnvironment.isHeadless());
		WorldOpenHandlerTest.settings("automatic-backup=true\nmaximum-chunks-per-run=500\nprocessing-threads=1\n");
		List<List<Object>> seen = Dialogs.answer("Save");
		ModMenuApi modMenu = new ReflectiveModMenuLanguageAdapter().create(null, "forceblend", ModMenuApi.class);

		// The screen factory is expected to return the very parent it was given, here a plain
		// string.
		assertEquals("parent", modMenu.getModConfigScreenFactory().create("parent"));
		assertEquals(List.of(List.of("Save", "Cancel")), seen);
		assertTrue(Files.readString(FILE).startsWith("# ForceBlend settings"));
		// Against the defaults seen in the next test, (true, false, false, 0, 1), only the second
		// and fourth values differ, matching automatic-backup=true and maximum-chunks-per-run=500.
		assertEquals(new ForceBlendConfig(true, true, false, 500, 1), ForceBlendConfigController.load());
	}

	@Test
	void aBadValueLoadsAsItsDefaultWithAWarning() throws Exception {
		WorldOpenHandlerTest.settings("maximum-chunks-per-run=lots\nprocessing-threads=1\n");
		PrintStream standardError = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard error is captured so the warning can be checked, and the finally block restores
		// it even if load throws.
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		ForceBlendConfig config;
		try {
			config = ForceBlendConfigController.load();
		} finally {
			System.setErr(standardError);
		}
		assertEquals(new ForceBlendConfig(true, false, false, 0, 1), config);
		assertTrue(log.toString(StandardCharsets.UTF_8).contains("Invalid value for 'maximum-chunks-per-run'"));
	}
}
