/*
 * Exercises WorldBackupService on a tiny world of two files in a temporary folder. It checks the
 * archive's file and byte counts, its folder and entry names, that cancellation leaves no file
 * behind, and that a backup root inside the world is refused.
 */
package com.velnenix.forceblend.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldBackupServiceTest {
	@TempDir
	Path directory;

	private Path writeWorld() throws IOException {
		// The colon in the world folder name is what the sanitised name My_World replaces.
		Path world = directory.resolve("saves").resolve("My:World");
		Files.createDirectories(world.resolve("region"));
		Files.writeString(world.resolve("level.dat"), "level");
		Files.writeString(world.resolve("region").resolve("r.0.0.mca"), "region");
		return world;
	}

	@Test
	void archivesTheWholeWorldUnderItsSanitisedName() throws IOException {
		Path world = writeWorld();
		Path root = WorldBackupService.defaultBackupRoot(directory);
		BackupResult result = new WorldBackupService().createBackup(world, root, "My:World");

		assertEquals(2, result.files());
		// 11 bytes is "level" (5) plus "region" (6).
		assertEquals(11, result.uncompressedBytes());
		assertTrue(result.archive().startsWith(root.resolve("My_World")));
		List<String> names = new ArrayList<>();
		try (ZipFile zip = new ZipFile(result.archive().toFile())) {
			zip.stream().map(ZipEntry::getName).forEach(names::add);
		}
		// Folders appear as their own entries ending in a slash, listed before their contents, all
		// under the sanitised world name.
		assertEquals(List.of("My_World/", "My_World/level.dat", "My_World/region/", "My_World/region/r.0.0.mca"), names);
	}

	@Test
	void cancellationLeavesNoArchiveAndNestedBackupRootIsRefused() throws IOException {
		Path world = writeWorld();
		Path root = directory.resolve("backups");
		// The cancel check counts its calls and answers true from the eighth, so the backup stops
		// partway; the one-element array lets the lambda change the count.
		int[] checks = {0};
		assertThrows(BackupCancelledException.class, () -> new WorldBackupService().createBackup(
				world, root, "world", () -> ++checks[0] > 7, BackupProgressListener.NONE));
		// After cancellation the root may exist but must hold no regular file, so any partial
		// archive was removed.
		try (Stream<Path> files = Files.walk(root)) {
			assertFalse(files.anyMatch(Files::isRegularFile));
		}

		// A backup root inside the world is refused with a message that mentions overlap.
		IOException failure = assertThrows(IOException.class,
				() -> new WorldBackupService().createBackup(world, world.resolve("backups"), "world"));
		assertTrue(failure.getMessage().contains("overlap"));
	}
}
