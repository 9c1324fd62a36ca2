/*
 * Checks that ForceBlendConfigStore writes the run mode in its settings-file spelling and reads it
 * back, and that an unknown value falls back to ONCE with a warning instead of failing the load.
 */
package com.velnenix.forceblend.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Bukkit module's settings store, with its run mode. */
class ForceBlendConfigStoreTest {
	@TempDir
	Path config;

	@Test
	void theRunModeIsSavedAndLoadsBack() throws Exception {
		ForceBlendConfigStore store = new ForceBlendConfigStore(config.resolve("forceblend.properties"));
		ForceBlendConfig saved = new ForceBlendConfig(true, false, true, 100, 2, RunMode.EVERY_OPEN);
		store.save(saved);

		assertTrue(Files.readString(store.configFile()).contains("run-mode=every-open"));
		// The whole loaded record is compared with the saved one, so every field must survive the
		// round trip with no warnings.
		assertEquals(new ConfigLoadResult(saved, List.of()), store.loadOrCreate());
	}

	@Test
	void aBadRunModeLoadsAsOnceWithAWarning() throws Exception {
		// The file holds only a bad run-mode; loading gives ONCE and exactly one warning that
		// quotes the bad value.
		Path file = Files.writeString(config.resolve("forceblend.properties"), "run-mode=sometimes\n");
		ConfigLoadResult result = new ForceBlendConfigStore(file).loadOrCreate();

		assertEquals(RunMode.ONCE, result.config().runMode());
		assertEquals(List.of("Invalid value for 'run-mode': 'sometimes'; using once"), result.warnings());
	}
}
