/*
 * Holds OS file locks on each world's session.lock for as long as the object stays open. acquire
 * hard-links each session.lock into a new temporary directory beside the world, locks that link
 * and records it. If any world fails, every lease taken so far is released. validate confirms
 * later that the locks and file identities still hold, and close releases them in reverse order
 * and removes the links.
 */
package com.velnenix.forceblend.bukkit;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

final class WorldLeases implements AutoCloseable {
	/**
	 * Leases in acquisition order; close walks the list backwards.
	 */
	private final List<Lease> leases = new ArrayList<>();

	static WorldLeases acquire(List<Path> worlds) throws IOException {
		WorldLeases result = new WorldLeases();
		try {
			for (Path world : worlds) {
				// The lock file must already exist as a regular, unlinked file, or the world is
				// refused.
				Path path = world.resolve("session.lock");
				if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
					throw new IOException(
							"An existing regular session.lock is required: "
							+ world);
				}
				// A new directory per world keeps the alias name free of clashes; it is created in
				// the world's parent, and a hard link needs the same file system.
				Path directory = Files.createTempDirectory(
						world.getParent(), ".forceblend-lease-");
				Path alias = directory.resolve("session.lock");
				FileChannel channel = null;
				try {
					// Lock through a hard link so the session file identity can be re-checked later
					Files.createLink(alias, path);
					if (!Files.isRegularFile(alias,
							LinkOption.NOFOLLOW_LINKS)) {
						throw new IOException(
								"Linked session identity is not a regular file");
					}
					channel = FileChannel.open(alias, StandardOpenOption.WRITE,
							LinkOption.NOFOLLOW_LINKS);
					// tryLock returns null when another process holds the lock, and throws
					// OverlappingFileLockException when this JVM already holds it, which the
					// handler below rewords.
					FileLock lock = channel.tryLock();
					if (lock == null) {
						throw new IOException(
								"World is locked by another process: " + world);
					}
					result.leases.add(new Lease(path, alias, directory,
							channel, lock));
				} catch (IOException | RuntimeException exception) {
					if (channel != null) {
						try {
							channel.close();
						} catch (IOException cleanup) {
							exception.addSuppressed(cleanup);
						}
					}
					try {
						Files.deleteIfExists(alias);
					} catch (IOException cleanup) {
						exception.addSuppressed(cleanup);
					}
					try {
						Files.delete(directory);
					} catch (IOException cleanup) {
						exception.addSuppressed(cleanup);
					}
					if (exception instanceof OverlappingFileLockException) {
						throw new IOException(
								"World is already owned by this server: "
								+ world, exception);
					}
					throw exception;
				}
			}
			// A final identity check after all locks are held catches a session.lock that was
			// replaced while later worlds were being locked.
			result.validate();
			return result;
		} catch (IOException | RuntimeException exception) {
			try {
				result.close();
			} catch (IOException cleanup) {
				exception.addSuppressed(cleanup);
			}
			throw exception;
		}
	}

	/**
	 * Fails if a lock was released, or if the world's session.lock is no longer a regular file
	 * sharing identity with the held link, for example after it was deleted and recreated.
	 */
	void validate() throws IOException {
		for (Lease lease : leases) {
			if (!lease.lock().isValid()
					|| !Files.isRegularFile(lease.path(),
							LinkOption.NOFOLLOW_LINKS)
					|| !Files.isSameFile(lease.path(), lease.alias())) {
				throw new IOException(
						"World session identity changed: " + lease.path());
			}
		}
	}

	@Override
	public void close() throws IOException {
		IOException failure = null;
		// Every lease is attempted even after a failure; the first exception is thrown with later
		// ones suppressed. Closing the channel also releases its lock, and the alias is deleted
		// before its directory.
		for (int index = leases.size() - 1; index >= 0; index--) {
			Lease lease = leases.get(index);
			try {
				lease.channel().close();
			} catch (IOException exception) {
				if (failure == null) {
					failure = exception;
				} else {
					failure.addSuppressed(exception);
				}
			}
			try {
				Files.deleteIfExists(lease.alias());
				Files.deleteIfExists(lease.directory());
			} catch (IOException exception) {
				if (failure == null) {
					failure = exception;
				} else {
					failure.addSuppressed(exception);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	private record Lease(Path path, Path alias, Path directory,
			FileChannel channel, FileLock lock) {
	}
}
