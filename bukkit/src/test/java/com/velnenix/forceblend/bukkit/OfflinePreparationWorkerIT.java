/*
 * Runs the pre-start tool as a child process and checks how the run mode and world locking decide
 * whether the worker prepares a world. The first test runs a world through once mode twice and
 * then every-open; the second holds an operating-system file lock on session.lock while the tool
 * runs.
 */
package com.velnenix.forceblend.bukkit;

import static com.velnenix.forceblend.bukkit.BukkitJar.preStart;
import static com.velnenix.forceblend.bukkit.BukkitJar.prepared;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The worker that the pre-start tool and the plugin start in a child JVM. */
class OfflinePreparationWorkerIT {
	@TempDir
	Path server;

	@Test
	void onceMarksTheWorldAndSkipsItThenEveryOpenPreparesAgain() throws Exception {
		Path world = BukkitJar.world(server, "world", "1.21.4");
		Files.writeString(server.resolve("forceblend-settings-and-acceptance.properties"),
				"worlds=world\nminecraft-version=1.21.4\naccept-world-preparation=true\nrun-mode=once\n");

		// The first once run prepares all 16 chunks and writes the forceblendonce.json marker.
		BukkitJar.Result first = preStart(server);
		assertEquals(0, first.exit(), first.output());
		assertTrue(Files.exists(world.resolve("forceblendonce.json")));
		assertEquals(16, prepared(world));

		// The marker now exists, so the second once run skips the world and still exits 0.
		BukkitJar.Result second = preStart(server);
		assertEquals(0, second.exit(), second.output());
		assertTrue(second.output().contains("Once mode skipped completed world: world"), second.output());

		// The command-line run mode overrides run-mode=once from the settings file, so the world
		// is processed again; it reports prepared=0 after the first run already prepared its
		// chunks.
		BukkitJar.Result everyOpen = preStart(server, "--run-mode", "every-open");
		assertEquals(0, everyOpen.exit(), everyOpen.output());
		assertFalse(everyOpen.output().contains("Once mode skipped"), everyOpen.output());
		assertTrue(everyOpen.output().contains("Offline preparation completed: prepared=0"), everyOpen.output());
	}

	@Test
	void aWorldLockedByAnotherProcessIsRefused() throws Exception {
		Path world = BukkitJar.world(server, "world", "1.21.4");
		// The lock is held by this JVM, which the child JVM sees as another process.
		try (FileChannel channel = FileChannel.open(world.resolve("session.lock"), StandardOpenOption.WRITE);
				FileLock lock = channel.lock()) {
			BukkitJar.Result result = preStart(server, "--world", "world", "--minecraft-version", "1.21.4",
					"--action", "prepare", "--settings", writeAcceptance().toString());
			// Exit 1 with no prepared chunk and no backups folder shows the refusal comes before
			// any backup or change.
			assertEquals(1, result.exit());
			assertTrue(result.output().contains("World is locked by another process"), result.output());
		}
		assertEquals(0, prepared(world));
		assertFalse(Files.exists(server.resolve("backups")));
	}

	/**
	 * Settings given by --settings only need the acceptance here, since the world and version come
	 * from the options.
	 */
	private Path writeAcceptance() throws Exception {
		return Files.writeString(server.resolve("accept.properties"), "accept-world-preparation=true\n");
	}
}
