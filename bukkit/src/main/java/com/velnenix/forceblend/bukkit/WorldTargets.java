/*
 * Turns world names into real directories inside a container and checks their layout. validate
 * rejects blank, absolute, escaping or linked names. It requires a level.dat and a region
 * directory found through terrainDirectory, and it refuses targets that nest inside one another.
 * rejectAlias is applied to each path step, so no symbolic link or redirected path is followed.
 */
package com.velnenix.forceblend.bukkit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class WorldTargets {
	private WorldTargets() {
	}

	static List<Path> validate(Path container, List<String> names)
			throws IOException {
		Path root = container.toRealPath();
		List<Path> targets = new ArrayList<>();
		for (String name : names) {
			if (name.isBlank()) {
				throw new IOException("Blank world target");
			}
			Path relative = Path.of(name);
			if (relative.isAbsolute() || relative.getRoot() != null) {
				throw new IOException("World target must be relative: " + name);
			}
			Path candidate = root.resolve(relative).normalize();
			// After normalize, "../other" lands outside the root and "a/.." equals it; both are
			// refused.
			if (!candidate.startsWith(root) || candidate.equals(root)) {
				throw new IOException("Target escapes or equals the container: "
						+ name);
			}
			// Each step is checked before toRealPath, so a link in the middle of the name cannot
			// move the target.
			Path cursor = root;
			for (Path segment : root.relativize(candidate)) {
				cursor = cursor.resolve(segment);
				rejectAlias(cursor);
			}
			Path target = candidate.toRealPath();
			Path terrain = terrainDirectory(target);
			if (target.startsWith(root) && Files.isDirectory(
					terrain.resolve("region"), LinkOption.NOFOLLOW_LINKS)
					&& Files.isRegularFile(target.resolve("level.dat"),
							LinkOption.NOFOLLOW_LINKS)) {
				// Prefix checks on real paths catch duplicates and nesting, such as "w" together
				// with "w/sub".
				for (Path existing : targets) {
					if (target.startsWith(existing)
							|| existing.startsWith(target)) {
						throw new IOException(
								"Duplicate or overlapping targets: " + name);
					}
				}
				targets.add(target);
			} else {
				throw new IOException(
						"Expected an existing level.dat and region directory: "
						+ name);
			}
		}
		return List.copyOf(targets);
	}

	static Path terrainDirectory(Path world) throws IOException {
		Path modern = world.resolve("dimensions/minecraft/overworld");
		Path cursor = world;
		// Every step of the dimensions/minecraft/overworld/region layout is checked even when it
		// is absent, since rejectAlias fails only on links or on existing paths that resolve
		// elsewhere.
		for (Path segment : world.relativize(modern.resolve("region"))) {
			cursor = cursor.resolve(segment);
			rejectAlias(cursor);
		}
		if (Files.isDirectory(modern.resolve("region"),
				LinkOption.NOFOLLOW_LINKS)) {
			return modern;
		}
		// Falls back to the world root as the terrain directory when the dimensions layout has no
		// region directory.
		rejectAlias(world.resolve("region"));
		return world;
	}

	// Rejects symbolic links and paths whose real location differs from their normalized form
	private static void rejectAlias(Path path) throws IOException {
		if (Files.isSymbolicLink(path)
				|| Files.exists(path, LinkOption.NOFOLLOW_LINKS)
				&& !path.toRealPath().equals(path.toAbsolutePath()
						.normalize())) {
			throw new IOException("Linked or redirected world path: " + path);
		}
	}
}
