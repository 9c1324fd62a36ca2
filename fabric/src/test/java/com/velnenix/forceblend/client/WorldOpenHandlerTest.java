/*
 * Calls WorldOpenHandler.beforeWorldOpen directly with level ids under saves/ in the working
 * folder and checks its answer: true lets the world open, false keeps it shut. Each world comes
 * from world(), a freshly written 4x4 square of full chunks. settings() rewrites the one shared
 * properties file, so a later call sees whatever was written last. Dialogs.answer sets the button
 * for the next dialog and returns a list expected to collect the choices each shown dialog
 * offered. prepared() counts chunks carrying blending_data to tell how much was written.
 */
package com.velnenix.forceblend.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.velnenix.forceblend.processing.TestWorlds;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs in the game folder, the working folder, as the world-open mixins call the handler. */
class WorldOpenHandlerTest {
	private static final Path GAME = Path.of("").toAbsolutePath();

	@BeforeAll
	static void gameVersion() {
		System.setProperty("minecraft.version", "1.21.4");
	}

	static Path world(String levelId) throws IOException {
		Path world = GAME.resolve("saves").resolve(levelId);
		// Clears what an earlier run left, since the working folder is not a temporary one.
		TestWorlds.delete(world);
		TestWorlds.writeRegion(world.resolve("region"), 0, 0, TestWorlds.fullSquare(4));
		return world;
	}

	static void settings(String properties) throws IOException {
		Files.createDirectories(GAME.resolve("config"));
		Files.writeString(GAME.resolve("config").resolve("forceblend.properties"), properties);
	}

	private static long prepared(Path world) throws IOException {
		return TestWorlds.readRegion(world.resolve("region").resolve("r.0.0.mca")).values().stream()
				.filter(chunk -> chunk.containsKey("blending_data")).count();
	}

	@Test
	void thePromptsFourChoices() throws IOException {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// A limit of 5 caps the 16 chunks of the square, so exactly 5 are expected to be marked;
		// detailed-logging is expected to produce chunk event lines on standard error.
		settings("detailed-logging=true\nmaximum-chunks-per-run=5\n");
		Path applied = world("apply");
		List<List<Object>> seen = Dialogs.answer("Apply and enter");
		PrintStream standardError = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			assertTrue(WorldOpenHandler.beforeWorldOpen("apply"));
		} finally {
			System.setErr(standardError);
		}
		assertEquals(List.of(List.of("Apply and enter", "Back up, apply and enter", "Enter unchanged", "Cancel")), seen);
		assertEquals(5, prepared(applied));
		assertTrue(log.toString(StandardCharsets.UTF_8).contains("ForceBlend chunk event for 'apply'"));

		// An empty file means default settings, under which all 16 chunks are prepared and, for
		// the backup choice, a zip appears under backups/forceblend/<level id>.
		settings("");
		Path backedUp = world("backup");
		Dialogs.answer("Back up, apply and enter");
		assertTrue(WorldOpenHandler.beforeWorldOpen("backup"));
		assertEquals(16, prepared(backedUp));
		try (Stream<Path> archives = Files.list(GAME.resolve("backups").resolve("forceblend").resolve("backup"))) {
			assertTrue(archives.anyMatch(archive -> archive.toString().endsWith(".zip")));
		}

		Path unchanged = world("unchanged");
		byte[] before = Files.readAllBytes(unchanged.resolve("region").resolve("r.0.0.mca"));
		Dialogs.answer("Enter unchanged");
		assertTrue(WorldOpenHandler.beforeWorldOpen("unchanged"));
		assertArrayEquals(before, Files.readAllBytes(unchanged.resolve("region").resolve("r.0.0.mca")));

		Path cancelled = world("cancel");
		Dialogs.answer("Cancel");
		assertFalse(WorldOpenHandler.beforeWorldOpen("cancel"));
		assertEquals(0, prepared(cancelled));
	}

	@Test
	void disabledAutomaticProcessingAsksBeforeAnalysing() throws IOException {
		assumeFalse(GraphicsEnvironment.isHeadless());
		settings("automatic-processing=false\n");
		world("asked");
		List<List<Object>> seen = Dialogs.answer("Cancel");
		assertFalse(WorldOpenHandler.beforeWorldOpen("asked"));
		assertEquals(List.of(List.of("Analyze with ForceBlend", "Enter unchanged", "Cancel")), seen);
	}

	@Test
	void aFailureShowsTheErrorAndKeepsTheWorldShut() throws Exception {
		settings("");
		Path broken = world("broken");
		try (RandomAccessFile region = new RandomAccessFile(broken.resolve("region").resolve("r.0.0.mca").toFile(), "rw")) {
			// Overwrites the length field of the first stored chunk, which writeRegion places at
			// sector 2, so the region no longer reads as written and the handler is expected to
			// refuse the world.
			region.seek(2 * 4096L);
			region.writeInt(999_999);
		}
		List<List<Object>> seen = Dialogs.answer("OK");
		assertFalse(WorldOpenHandler.beforeWorldOpen("broken"));
		if (!GraphicsEnvironment.isHeadless()) {
			// The error dialog may appear after beforeWorldOpen returns, so this polls up to 500
			// times 20 ms, ten seconds in all; headless runs check only the refusal.
			for (int wait = 0; wait < 500 && seen.isEmpty(); wait++) {
				Thread.sleep(20);
			}
			assertEquals(1, seen.size());
		}
	}

	@Test
	void nothingToPrepareOpensUnchangedAndAnEscapingIdIsRefused() throws IOException {
		settings("");
		Path world = GAME.resolve("saves").resolve("settled");
		// A single chunk that is not yet full leaves nothing to prepare, so the world is expected
		// to open with its region bytes unchanged.
		TestWorlds.writeRegion(world.resolve("region"), 0, 0,
				Map.of(0, new TestWorlds.Stored(TestWorlds.chunk(0, 0, false), TestWorlds.ZLIB, false)));
		byte[] before = Files.readAllBytes(world.resolve("region").resolve("r.0.0.mca"));
		assertTrue(WorldOpenHandler.beforeWorldOpen("settled"));
		assertArrayEquals(before, Files.readAllBytes(world.resolve("region").resolve("r.0.0.mca")));

		// A level id that climbs out of saves/ is expected to be rejected with an exception rather
		// than a false answer.
		assertThrows(IllegalArgumentException.class, () -> WorldOpenHandler.beforeWorldOpen("../outside"));
	}
}
