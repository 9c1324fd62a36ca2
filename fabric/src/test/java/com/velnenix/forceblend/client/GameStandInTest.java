/*
 * Runs the example game source file directly through the java launcher, as a separate headless
 * JVM, in a temporary game folder holding world w1 with one 2x2 region. It then checks the child's
 * exit code and log. With no display, the world prompt cannot be answered, so the program is
 * expected to enter the world unchanged and leave the region bytes as written.
 */
package com.velnenix.forceblend.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnenix.forceblend.processing.TestWorlds;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The example program, the game's part, run without a display as a player would start it. */
class GameStandInTest {
	@TempDir
	Path game;

	@Test
	void clientStartLogsTheVersionAndHeadlessPromptsEnterUnchanged() throws Exception {
		Path region = TestWorlds.writeRegion(game.resolve("saves").resolve("w1").resolve("region"), 0, 0,
				TestWorlds.fullSquare(2));
		byte[] before = Files.readAllBytes(region);
		// The local variable shadows the field game, so the working folder is given as this.game.
		Process game = new ProcessBuilder(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true",
				"-Dminecraft.version=1.21.4",
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				Path.of(System.getProperty("basedir", ".."), "..", "examples", "GameStandIn.java").toString(),
				"w1")
				.directory(this.game.toFile())
				.redirectErrorStream(true)
				.start();
		// All output is read before waitFor so the child cannot stall on a full pipe;
		// redirectErrorStream folds standard error into it.
		String output = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		assertEquals(0, game.waitFor(), output);
		assertTrue(output.contains("ForceBlend initialized for Minecraft 1.21.4. Supported stable releases: "
				+ "1.18-1.21.11 and 26.1-26.3."), output);
		assertTrue(output.contains("Opening world 'w1'"), output);
		assertTrue(output.contains("ForceBlend settings were not changed"), output);
		assertArrayEquals(before, Files.readAllBytes(region));
	}
}
