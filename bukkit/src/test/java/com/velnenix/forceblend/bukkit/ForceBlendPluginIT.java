/*
 * Starts a server jar taken from the test classpath in a temporary folder with the built plugin
 * copied into plugins/, and checks the plugin's log lines and the world files after the server
 * exits. Each test writes one world of 16 full chunks, supplies a config.yml, and reads the
 * server's merged output through BukkitJar.run. prepared(world) counts chunks that gained
 * blending_data, so 0 means no chunk was changed.
 */
package com.velnenix.forceblend.bukkit;

import static com.velnenix.forceblend.bukkit.BukkitJar.prepared;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin in the stand-in server, with the built jar in plugins/. */
class ForceBlendPluginIT {
	@TempDir
	Path server;

	private BukkitJar.Result start(String config) throws Exception {
		Path plugins = Files.createDirectories(server.resolve("plugins"));
		// Files.copy throws if the jar is already there, which is why the last test deletes it
		// before its second start.
		Files.copy(BukkitJar.JAR, plugins.resolve("ForceBlend-bukkit.jar"));
		Files.createDirectories(plugins.resolve("ForceBlend"));
		Files.writeString(plugins.resolve("ForceBlend").resolve("config.yml"), config);
		// The server jar is whatever jar or folder holds org.bukkit.Server on the test classpath.
		String serverJar = Path.of(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		return BukkitJar.run(server, List.of(BukkitJar.JAVA, "-Dbukkit.version=1.21.4-R0.1-SNAPSHOT", "-jar", serverJar));
	}

	@Test
	void readOnlyAnalysisLogsTheTotalsPerWorldAndChangesNothing() throws Exception {
		Path world = BukkitJar.world(server, "world", "1.21.4");
		// Analysis on and preparation off: the log must report all 16 chunks, yet none may be
		// prepared.
		BukkitJar.Result result = start("worlds: [world]\nanalysis-enabled: true\npreparation-enabled: false\n"
				+ "detailed-logging: true\n");

		assertTrue(result.output().contains("Read-only blending analysis: discovered=16; affected=16; selected=16; deferred=0"),
				result.output());
		assertTrue(result.output().contains("Lifecycle: WorldLoadEvent; world=world"), result.output());
		assertTrue(result.output().contains("Lifecycle: onDisable"), result.output());
		assertEquals(0, prepared(world));
	}

	@Test
	void preparationRunsThroughTheWorker() throws Exception {
		Path world = BukkitJar.world(server, "world", "1.21.4");
		// With preparation on, all 16 chunks get blending_data and a backup folder for the world
		// appears under backups/forceblend.
		BukkitJar.Result result = start("worlds: [world]\nanalysis-enabled: false\npreparation-enabled: true\n");

		assertTrue(result.output().contains("Offline preparation completed: prepared=16"), result.output());
		assertTrue(result.output().contains("ForceBlend enabled; startup work finished"), result.output());
		assertEquals(16, prepared(world));
		assertTrue(Files.isDirectory(server.resolve("backups").resolve("forceblend").resolve("world")));
	}

	@Test
	void anotherPluginOrAMissingWorldDisablesThePlugin() throws Exception {
		Path world = BukkitJar.world(server, "world", "1.21.4");
		Files.createDirectories(server.resolve("plugins"));
		// Other.jar copies every entry of the plugin jar except plugin.yml, which is rewritten
		// with another name and the same main class, so the server loads a second plugin.
		try (ZipFile jar = new ZipFile(BukkitJar.JAR.toFile());
				OutputStream file = Files.newOutputStream(server.resolve("plugins").resolve("Other.jar"));
				ZipOutputStream other = new ZipOutputStream(file)) {
			for (ZipEntry entry : Collections.list(jar.entries())) {
				if (!entry.getName().equals("plugin.yml")) {
					other.putNextEntry(new ZipEntry(entry.getName()));
					jar.getInputStream(entry).transferTo(other);
				}
			}
			other.putNextEntry(new ZipEntry("plugin.yml"));
			other.write("name: Other\nmain: com.velnenix.forceblend.bukkit.ForceBlendPlugin\n".getBytes(StandardCharsets.UTF_8));
		}
		// ForceBlend must refuse to run beside any other plugin and leave the world untouched.
		BukkitJar.Result result = start("worlds: [world]\nanalysis-enabled: false\npreparation-enabled: true\n");
		assertTrue(result.output().contains("requires ForceBlend as the only plugin"), result.output());
		assertTrue(result.output().contains("Disabling ForceBlend"), result.output());
		assertEquals(0, prepared(world));

		// Both jars are removed so that start can copy a fresh ForceBlend jar in; the world and
		// the config folder stay.
		Files.delete(server.resolve("plugins").resolve("Other.jar"));
		Files.delete(server.resolve("plugins").resolve("ForceBlend-bukkit.jar"));
		// A listed world that does not exist must fail validation before any backup is taken, so
		// no backups folder may appear.
		result = start("worlds: [world, missing]\nanalysis-enabled: false\npreparation-enabled: true\n");
		assertTrue(result.output().contains("Startup target validation failed; no world data changed"), result.output());
		assertTrue(result.output().contains("NoSuchFileException: " + server.resolve("missing")), result.output());
		assertEquals(0, prepared(world));
		assertFalse(Files.exists(server.resolve("backups")));
	}
}
