/*
 * Runs ForceBlendServer's start hook in the working folder, which serves as the server folder,
 * with server.properties naming the world through level-name. The first test expects a single
 * pass: the chunks get marked, a forceblendonce.json file and a forceblendonce-backup- zip holding
 * region/r.0.0.mca appear, and a second start leaves a freshly rewritten region unmarked.
 */
package com.velnenix.forceblend.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnenix.forceblend.processing.TestWorlds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs in the server folder, the working folder. */
class ForceBlendServerTest {
	private static final Path SERVER = Path.of("").toAbsolutePath();

	@BeforeAll
	static void gameVersion() {
		System.setProperty("minecraft.version", "1.21.4");
	}

	private static void levelName(String name) throws IOException {
		Files.writeString(SERVER.resolve("server.properties"), "motd=A server\nlevel-name=" + name + "\n");
	}

	@Test
	void theLevelNameWorldIsPreparedOnce() throws IOException {
		levelName("server-world");
		// Removes the marker file and backups of an earlier run so the first start does process
		// the world.
		TestWorlds.delete(SERVER.resolve("server-world"));
		Path regions = SERVER.resolve("server-world").resolve("region");
		TestWorlds.writeRegion(regions, 0, 0, TestWorlds.fullSquare(2));

		new ForceBlendServer().onInitializeServer();
		assertTrue(Files.exists(SERVER.resolve("server-world").resolve("forceblendonce.json")));
		assertTrue(TestWorlds.readRegion(regions.resolve("r.0.0.mca")).get(0).containsKey("blending_data"));
		try (Stream<Path> files = Files.list(SERVER.resolve("server-world"))) {
			Path backup = files.filter(file -> file.getFileName().toString().startsWith("forceblendonce-backup-"))
					.findFirst().orElseThrow();
			try (ZipFile zip = new ZipFile(backup.toFile())) {
				assertTrue(zip.getEntry("region/r.0.0.mca") != null);
			}
		}

		TestWorlds.writeRegion(regions, 0, 0, TestWorlds.fullSquare(2));
		new ForceBlendServer().onInitializeServer();
		// With forceblendonce.json still present, the rewritten, unmarked region is expected to
		// stay unmarked.
		assertFalse(TestWorlds.readRegion(regions.resolve("r.0.0.mca")).get(0).containsKey("blending_data"));
	}

	@Test
	void aMissingWorldIsLeftAloneAndAnEscapingLevelNameRefused() throws IOException {
		levelName("not-yet-created");
		new ForceBlendServer().onInitializeServer();
		assertFalse(Files.exists(SERVER.resolve("not-yet-created")));

		levelName("../elsewhere");
		// A level-name that climbs out of the server folder is expected to throw rather than be
		// skipped.
		assertThrows(IllegalArgumentException.class, () -> new ForceBlendServer().onInitializeServer());
	}
}
