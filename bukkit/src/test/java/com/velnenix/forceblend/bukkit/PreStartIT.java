/*
 * Runs the built jar as a command-line tool in a temporary server folder and checks its exit
 * codes, messages and effects on disk. Settings come from a properties file in that folder and
 * from command-line options. Exit 0 means success or a no-change action, 1 a refusal. Refusal
 * tests also assert that no chunk got blending_data and no backups folder appeared, so each check
 * must fail before the backup step.
 */
package com.velnenix.forceblend.bukkit;

import static com.velnenix.forceblend.bukkit.BukkitJar.preStart;
import static com.velnenix.forceblend.bukkit.BukkitJar.prepared;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pre-start tool: java -jar ForceBlend-bukkit.jar in the server folder. */
class PreStartIT {
	private static final String SETTINGS = "forceblend-settings-and-acceptance.properties";

	@TempDir
	Path server;

	@Test
	void helpNamesTheJarAndItsOptions() throws Exception {
		BukkitJar.Result result = preStart(server, "--help");
		assertEquals(0, result.exit());
		assertTrue(result.output().contains("Usage: java -jar ForceBlend-bukkit.jar"), result.output());
	}

	@Test
	void analyzeReportsTheTotalsAndChangesNothing() throws Exception {
		Path world = BukkitJar.world(server, "world", "1.21.4");
		// The region bytes are kept so the analysis can be shown to leave the file unchanged byte
		// for byte.
		byte[] before = Files.readAllBytes(world.resolve("region").resolve("r.0.0.mca"));
		Files.writeString(server.resolve(SETTINGS), "worlds=world\nminecraft-version=1.21.4\n");

		BukkitJar.Result result = preStart(server, "--action", "analyze");
		assertEquals(0, result.exit(), result.output());
		assertTrue(result.output().contains("Analysis completed: affected=16; selected=16; deferred=0"), result.output());
		assertTrue(result.output().contains("Read-only analysis completed"), result.output());
		assertArrayEquals(before, Files.readAllBytes(world.resolve("region").resolve("r.0.0.mca")));
		assertFalse(Files.exists(server.resolve("backups")));
		assertFalse(Files.exists(world.resolve("forceblendonce.json")));
	}

	@Test
	void prepareNeedsAcceptanceThenBacksUpAndPrepares() throws Exception {
		Path world = BukkitJar.world(server, "world", "1.21.4");
		Files.writeString(server.resolve(SETTINGS), "worlds=world\nminecraft-version=1.21.4\n");

		// Without accept-world-preparation=true the default action refuses with exit 1 and names
		// the missing setting.
		BukkitJar.Result refused = preStart(server);
		assertEquals(1, refused.exit());
		assertTrue(refused.output().contains("accept-world-preparation=true"), refused.output());
		assertEquals(0, prepared(world));

		Files.writeString(server.resolve(SETTINGS), "worlds=world\nminecraft-version=1.21.4\naccept-world-preparation=true\n");
		// --world-container points at the folder holding the world, here the server folder itself.
		BukkitJar.Result result = preStart(server, "--world-container", server.toString());
		assertEquals(0, result.exit(), result.output());
		assertTrue(result.output().contains("Pre-start preparation succeeded"), result.output());
		assertEquals(16, prepared(world));
		// Exactly one .zip archive must sit under backups/forceblend/world after the run.
		try (Stream<Path> archives = Files.list(server.resolve("backups").resolve("forceblend").resolve("world"))) {
			assertEquals(1, archives.filter(archive -> archive.toString().endsWith(".zip")).count());
		}
	}

	@Test
	void aLevelDatOfAnotherVersionIsRefusedBeforeAnyChange() throws Exception {
		// The level.dat says 1.21.3 while the settings ask for 1.21.4; the refusal is expected
		// even though the settings sit in forceblend-prestart.properties rather than SETTINGS.
		Path world = BukkitJar.world(server, "world", "1.21.3");
		Files.writeString(server.resolve("forceblend-prestart.properties"),
				"worlds=world\nminecraft-version=1.21.4\naccept-world-preparation=true\n");

		BukkitJar.Result result = preStart(server);
		assertEquals(1, result.exit());
		assertTrue(result.output().contains("must match the running Minecraft version exactly"), result.output());
		assertEquals(0, prepared(world));
		assertFalse(Files.exists(server.resolve("backups")));
	}

	@Test
	void unchangedExitsZeroAndUnknownOptionsOrSettingsExitOne() throws Exception {
		BukkitJar.world(server, "world", "1.21.4");
		// The unchanged action exits 0 and reports that no world data changed.
		BukkitJar.Result unchanged = preStart(server, "--action", "unchanged");
		assertEquals(0, unchanged.exit());
		assertTrue(unchanged.output().contains("no world data changed"), unchanged.output());

		// An unknown option exits 1 and names the option.
		BukkitJar.Result option = preStart(server, "--colour", "red");
		assertEquals(1, option.exit());
		assertTrue(option.output().contains("Unknown option: --colour"), option.output());

		// An unknown key in the settings file also exits 1 and names the key.
		Files.writeString(server.resolve(SETTINGS), "colour=red\n");
		BukkitJar.Result setting = preStart(server);
		assertEquals(1, setting.exit());
		assertTrue(setting.output().contains("Unknown setting: colour"), setting.output());
	}
}
