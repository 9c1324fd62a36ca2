/*
 * Packs a world directory into a timestamped zip inside a per-world folder under a backup root,
 * using only Path and zip APIs. createBackup absolutizes the paths and checks them, then walks the
 * world into a sorted manifest of directories and regular files. It streams each file into a
 * dot-prefixed .zip.part temp file, reporting progress and polling the cancellation token as it
 * goes. A second walk must yield an equal manifest. Only then is the temp file forced to storage
 * and renamed to the first free timestamp name; a finally block deletes the temp path, so
 * cancelled or failed runs keep no partial archive.
 */
package com.velnenix.forceblend.backup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Clock;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Creates filesystem backups of Minecraft world directories.
 * <p>
 * The service uses {@link Path} APIs rather than depending on Minecraft classes. Each archive contains a
 * single sanitized top-level world folder and the world directory's contents below it.
 */
public final class WorldBackupService {

    /**
     * Hyphens and an underscore stand in for colons, so the text is usable in file names; the
     * formatter carries no zone, so createBackup attaches the clock's zone before formatting.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm-ss", Locale.ROOT);

    /**
     * Counts code points rather than chars, so a surrogate pair is never split; trimming trailing
     * dots and spaces happens afterwards, so results can be shorter.
     */
    private static final int MAX_BACKUP_NAME_CODE_POINTS = 80;
    /**
     * Each read fills at most this many bytes, and cancellation is polled once per read, so this
     * also bounds how much is copied between checks.
     */
    private static final int COPY_BUFFER_SIZE = 64 * 1024;
    /**
     * Matched against the upper-cased part of the sanitized name before its first dot, so names
     * such as con.txt also get a leading underscore.
     */
    private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of(
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
    );

    /**
     * Supplies both the instant and the zone used in archive names; passing a fixed Clock makes
     * names deterministic.
     */
    private final Clock clock;

    public WorldBackupService() {
        // Uses the system default zone, so archive names follow local wall-clock time.
        this(Clock.systemDefaultZone());
    }

    public WorldBackupService(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Returns ForceBlend's default backup directory beneath the Minecraft instance.
     */
    public static Path defaultBackupRoot(Path gameDirectory) {
        Objects.requireNonNull(gameDirectory, "gameDirectory");
        // For example, a relative game directory run becomes <working
        // directory>/run/backups/forceblend.
        return gameDirectory.toAbsolutePath().normalize().resolve("backups").resolve("forceblend");
    }

    /**
     * Creates a backup archive for {@code worldDirectory}.
     *
     * @param worldDirectory absolute or relative path to the world directory to back up
     * @param backupRoot destination root. The world archive is written to its world-named subdirectory.
     * @param worldName optional display/folder name. A blank name falls back to the source directory name.
     * @return the completed archive and aggregate size/file counts
     * @throws IOException when the source is not a directory, paths overlap unsafely, or archive I/O fails
     */
    public BackupResult createBackup(Path worldDirectory, Path backupRoot, String worldName) throws IOException {
        // Delegates with a token that never cancels and a listener that ignores every update.
        return createBackup(worldDirectory, backupRoot, worldName, BackupCancellationToken.NEVER_CANCELLED, BackupProgressListener.NONE);
    }

    /**
     * Creates a backup archive, reporting progress and honoring cooperative cancellation.
     *
     * @param worldDirectory absolute or relative path to the world directory to back up
     * @param backupRoot destination root. The world archive is written to its world-named subdirectory.
     * @param worldName optional display/folder name. A blank name falls back to the source directory name.
     * @param cancellationToken cooperative cancellation source checked throughout the backup
     * @param progressListener listener which receives counters after every completed source file
     * @return the completed archive and aggregate size/file counts
     * @throws BackupCancelledException when cancellation is requested before the archive is published
     * @throws IOException when the source is not a directory, paths overlap unsafely, or archive I/O fails
     */
    public BackupResult createBackup(
            Path worldDirectory,
            Path backupRoot,
            String worldName,
            BackupCancellationToken cancellationToken,
            BackupProgressListener progressListener
    ) throws IOException {
        Objects.requireNonNull(worldDirectory, "worldDirectory");
        Objects.requireNonNull(backupRoot, "backupRoot");
        Objects.requireNonNull(cancellationToken, "cancellationToken");
        Objects.requireNonNull(progressListener, "progressListener");

        // Both paths are absolutized and normalized before the overlap test, so relative forms or
        // '..' segments cannot hide an overlap.
        Path source = worldDirectory.toAbsolutePath().normalize();
        Path normalizedBackupRoot = backupRoot.toAbsolutePath().normalize();

        // Runs before the overlap test, so a missing, linked or non-directory source fails with
        // its own message.
        validateSource(source);

        // A backup containing its own destination would grow while it was being read and produce
        // impossible results. Reject both containing and contained destinations up front.
        if (normalizedBackupRoot.startsWith(source) || source.startsWith(normalizedBackupRoot)) {
            throw new IOException("The backup directory must not overlap the world directory");
        }

        String safeWorldName = sanitizeWorldName(worldName, source);
        // The sanitizer already removes separators, and '.' or '..' cannot survive it; this
        // containment check still refuses any name that would resolve outside the root.
        Path worldBackupDirectory = normalizedBackupRoot.resolve(safeWorldName).normalize();
        if (!worldBackupDirectory.startsWith(normalizedBackupRoot)) {
            throw new IOException("The world backup directory resolves outside the configured backup root");
        }

        // The manifest is built before any destination folder is created, so a world that cannot
        // be walked leaves nothing new on disk.
        SourceManifest sourceManifest = collectSourceEntries(source, cancellationToken);
        checkCancellation(cancellationToken);
        prepareBackupDirectory(normalizedBackupRoot, worldBackupDirectory);

        // One timestamp names both the temp file and the final archive.
        String timestamp = TIMESTAMP_FORMAT.withZone(clock.getZone()).format(clock.instant());
        // createTempFile inserts a random part between prefix and suffix; the leading dot and
        // .zip.part suffix keep it apart from finished archives named <timestamp>.zip.
        Path temporaryArchive = Files.createTempFile(worldBackupDirectory, "." + timestamp + "-", ".zip.part");

        try {
            BackupCounters counters = writeArchive(source, safeWorldName, sourceManifest, temporaryArchive,
                    cancellationToken, progressListener);
            checkCancellation(cancellationToken);
            // Records compare every field and the lists in sorted order, so an added, removed,
            // resized, retimed or retyped entry makes the manifests unequal and rejects the
            // archive.
            SourceManifest finalManifest = collectSourceEntries(source, cancellationToken);
            if (!sourceManifest.equals(finalManifest)) {
                throw new IOException("The world changed while its backup was being created; no archive was kept");
            }
            // Flushes the archive's bytes to storage before it becomes visible under its final
            // name.
            forceFile(temporaryArchive);
            Path completedArchive = moveToAvailableName(temporaryArchive, worldBackupDirectory, timestamp);
            return new BackupResult(completedArchive, counters.files(), counters.bytes());
        } finally {
            // After a successful move the temp path no longer exists, so this only removes
            // leftovers from failure or cancellation.
            Files.deleteIfExists(temporaryArchive);
        }
    }

    private static void validateSource(Path source) throws IOException {
        // Checked on its own so a linked world directory gets a link-specific message instead of
        // the generic not-a-directory one.
        if (Files.isSymbolicLink(source)) {
            throw new IOException("A symbolic link cannot be used as the world directory: " + source);
        }
        if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The selected world directory does not exist or is not a directory: " + source);
        }
    }

    private static SourceManifest collectSourceEntries(Path source, BackupCancellationToken cancellationToken)
            throws IOException {
        List<SourceEntry> entries = new ArrayList<>();
        // walkFileTree does not follow symbolic links by default, so links arrive in visitFile and
        // are rejected there; visitFileFailed is not overridden, so an unreadable entry or any
        // thrown IOException, cancellation included, aborts the whole walk.
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException {
                checkCancellation(cancellationToken);
                if (Files.isSymbolicLink(directory) || attributes.isSymbolicLink()) {
                    throw new IOException("World backups do not follow symbolic-link directories: " + directory);
                }
                // The source root is left out because writeArchive writes its own top-level folder
                // entry.
                if (!directory.equals(source)) {
                    // Directories record zero time and size, so their zip entries get time value 0
                    // and a directory's timestamp changing never makes the two manifests differ.
                    entries.add(new SourceEntry(directory, true, 0L, 0L));
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                checkCancellation(cancellationToken);
                if (Files.isSymbolicLink(file) || attributes.isSymbolicLink()) {
                    throw new IOException("World backups do not include symbolic links: " + file);
                }
                // Pipes, device files and other special files abort the backup instead of being
                // read.
                if (!attributes.isRegularFile()) {
                    throw new IOException("World backups only support regular files and directories: " + file);
                }
                entries.add(new SourceEntry(file, false, attributes.lastModifiedTime().toMillis(), attributes.size()));
                return FileVisitResult.CONTINUE;
            }
        });

        // Sorting by forward-slash relative path gives the same order on every platform, which the
        // manifest equality check needs, and puts each directory before its contents because a
        // parent's path is a prefix of its children's.
        entries.sort(Comparator.comparing(entry -> portableRelativePath(source, entry.path())));
        long totalFiles = 0L;
        long totalBytes = 0L;
        try {
            for (SourceEntry entry : entries) {
                if (!entry.directory()) {
                    // addExact turns overflow into an IOException instead of wrapping to negative
                    // totals, which BackupProgress would reject.
                    totalFiles = Math.addExact(totalFiles, 1L);
                    totalBytes = Math.addExact(totalBytes, entry.size());
                }
            }
        } catch (ArithmeticException exception) {
            throw new IOException("The world is too large to represent backup progress safely", exception);
        }
        // List.copyOf makes the manifest immutable; its record equality is what the
        // before-and-after comparison uses.
        return new SourceManifest(List.copyOf(entries), totalFiles, totalBytes);
    }

    /**
     * The root is checked first, so the world folder is only created beneath a verified real
     * directory.
     */
    private static void prepareBackupDirectory(Path backupRoot, Path worldBackupDirectory) throws IOException {
        ensureRealDirectory(backupRoot, "backup root");
        ensureRealDirectory(worldBackupDirectory, "world backup directory");
    }

    /**
     * Links are rejected both before and after createDirectories, so a link that appears during
     * creation is still refused; an existing directory returns without creating anything.
     */
    private static void ensureRealDirectory(Path directory, String description) throws IOException {
        rejectSymbolicPathComponents(directory, description);
        if (Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("The " + description + " is not a directory: " + directory);
            }
            return;
        }

        Files.createDirectories(directory);
        rejectSymbolicPathComponents(directory, description);
    }

    /**
     * Walks from the filesystem root one component at a time, testing each prefix without
     * following links: /a/b/c tests /a, /a/b, then /a/b/c; components that do not exist yet are
     * skipped.
     */
    private static void rejectSymbolicPathComponents(Path path, String description) throws IOException {
        Path absolutePath = path.toAbsolutePath().normalize();
        Path root = absolutePath.getRoot();
        if (root == null) {
            throw new IOException("The " + description + " must be an absolute path: " + path);
        }

        Path current = root;
        for (Path component : absolutePath) {
            current = current.resolve(component);
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(current)) {
                throw new IOException("A symbolic-link path component cannot be used for the "
                        + description + ": " + current);
            }
        }
    }

    private static BackupCounters writeArchive(
            Path source,
            String safeWorldName,
            SourceManifest sourceManifest,
            Path target,
            BackupCancellationToken cancellationToken,
            BackupProgressListener progressListener
    ) throws IOException {
        long files = 0L;
        long bytes = 0L;
        byte[] buffer = new byte[COPY_BUFFER_SIZE];

        // Without CREATE the target must already exist, which createTempFile guarantees; closing
        // the stream writes the zip central directory before createBackup re-walks and moves the
        // file.
        try (ZipOutputStream output = new ZipOutputStream(
                new BufferedOutputStream(Files.newOutputStream(target, StandardOpenOption.TRUNCATE_EXISTING)))) {
            // Favors throughput over compression ratio.
            output.setLevel(Deflater.BEST_SPEED);

            // An explicit root folder entry makes the archive open as one top-level folder even
            // for an empty world.
            ZipEntry rootEntry = new ZipEntry(safeWorldName + "/");
            output.putNextEntry(rootEntry);
            output.closeEntry();

            for (SourceEntry sourceEntry : sourceManifest.entries()) {
                checkCancellation(cancellationToken);
                String relativePath = portableRelativePath(source, sourceEntry.path());
                // Directory entries end in '/', which is how zip readers and ZipEntry.isDirectory
                // recognise them; for example a region folder becomes MyWorld/region/.
                String archivePath = safeWorldName + "/" + relativePath + (sourceEntry.directory() ? "/" : "");
                validateArchivePath(archivePath, safeWorldName);

                ZipEntry zipEntry = new ZipEntry(archivePath);
                // Files keep their modification time; directories carry 0 from the manifest.
                zipEntry.setTime(sourceEntry.lastModifiedMillis());
                output.putNextEntry(zipEntry);

                if (!sourceEntry.directory()) {
                    // The manifest may be stale by now, so a file replaced by a link or special
                    // file since the walk aborts the backup instead of being read.
                    if (Files.isSymbolicLink(sourceEntry.path())
                            || !Files.isRegularFile(sourceEntry.path(), LinkOption.NOFOLLOW_LINKS)) {
                        throw new IOException("A world file changed type while it was being backed up: "
                                + sourceEntry.path());
                    }
                    try (InputStream input = new BufferedInputStream(Files.newInputStream(sourceEntry.path()))) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Polling per buffer lets large files be stopped mid-copy.
                            checkCancellation(cancellationToken);
                            output.write(buffer, 0, read);
                            // Counts bytes actually read, not the manifest size; these counts end
                            // up in BackupResult.
                            bytes = Math.addExact(bytes, read);
                        }
                    } catch (ArithmeticException exception) {
                        throw new IOException("The world backup exceeded the supported byte count", exception);
                    }
                    files++;
                    // Reported only once each regular file finishes, never for directories, on the
                    // thread running the backup.
                    progressListener.onProgress(new BackupProgress(sourceManifest.totalFiles(), sourceManifest.totalBytes(),
                            files, bytes, relativePath));
                }

                // Closes directory and file entries alike.
                output.closeEntry();
            }
        }

        return new BackupCounters(files, bytes);
    }

    /**
     * Tries <timestamp>.zip, then <timestamp>_2.zip, _3 and so on. createFile fails atomically
     * when a name exists, so two concurrent backups cannot claim the same name; the temp archive
     * then replaces the empty reservation.
     */
    private static Path moveToAvailableName(Path source, Path directory, String timestamp) throws IOException {
        for (int sequence = 1; sequence < Integer.MAX_VALUE; sequence++) {
            String suffix = sequence == 1 ? "" : "_" + sequence;
            Path candidate = directory.resolve(timestamp + suffix + ".zip").normalize();
            if (!candidate.startsWith(directory)) {
                throw new IOException("The generated backup path escapes its destination directory");
            }
            // Cleared only after the move succeeds; if the move throws, the finally block deletes
            // the empty reservation so no zero-byte archive is left.
            boolean reserved = false;
            try {
                Files.createFile(candidate);
                reserved = true;
                moveAtomicallyReplacingReservation(source, candidate);
                reserved = false;
                return candidate;
            } catch (FileAlreadyExistsException ignored) {
                // The name is taken; try the next sequence number.
            } finally {
                if (reserved) {
                    Files.deleteIfExists(candidate);
                }
            }
        }
        // Reached only once every sequence number below Integer.MAX_VALUE was taken.
        throw new IOException("Could not allocate a unique world backup filename");
    }

    private static void moveAtomicallyReplacingReservation(Path source, Path target) throws IOException {
        try {
            // REPLACE_EXISTING is needed because the reservation file already occupies the target.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // The reservation already makes target existence atomic. The fallback replaces only that
            // reservation; the actual rename remains as close to atomic as the filesystem allows.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void forceFile(Path file) throws IOException {
        try (var channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            // Passing true flushes file metadata as well as content.
            channel.force(true);
        }
    }

    private static String sanitizeWorldName(String requestedName, Path source) {
        // getFileName is null only for a root path such as /, which falls back to world.
        String fallback = source.getFileName() == null ? "world" : source.getFileName().toString();
        String candidate = requestedName == null || requestedName.isBlank() ? fallback : requestedName.trim();
        StringBuilder sanitized = new StringBuilder(candidate.length());
        // Each unsafe code point becomes exactly one underscore, so the name stays within 80 code
        // points; for example a:b? becomes a_b_.
        candidate.codePoints().limit(MAX_BACKUP_NAME_CODE_POINTS).forEach(codePoint ->
                sanitized.appendCodePoint(isUnsafeNameCharacter(codePoint) ? '_' : codePoint)
        );

        // strip and the loop drop trailing whitespace, dots and spaces, which Windows does not
        // keep on folder names; World. . becomes World.
        String result = sanitized.toString().strip();
        while (result.endsWith(".") || result.endsWith(" ")) {
            result = result.substring(0, result.length() - 1);
        }
        // A name of only dots and spaces is empty by now and falls back to world.
        if (result.isBlank() || result.equals(".") || result.equals("..")) {
            result = "world";
        }

        // Reserve Windows device names on every platform so generated archives remain portable.
        String deviceName = result;
        // Only text before the first dot is compared: nul.backup yields NUL, so the result becomes
        // _nul.backup, while COM10 is not in the set and stays as is.
        int extensionIndex = deviceName.indexOf('.');
        if (extensionIndex >= 0) {
            deviceName = deviceName.substring(0, extensionIndex);
        }
        if (WINDOWS_RESERVED_NAMES.contains(deviceName.toUpperCase(Locale.ROOT))) {
            result = "_" + result;
        }
        return result;
    }

    private static boolean isUnsafeNameCharacter(int codePoint) {
        // Control characters plus the characters Windows forbids in file names, including both
        // path separators.
        return Character.isISOControl(codePoint)
                || codePoint == '<'
                || codePoint == '>'
                || codePoint == ':'
                || codePoint == '"'
                || codePoint == '/'
                || codePoint == '\\'
                || codePoint == '|'
                || codePoint == '?'
                || codePoint == '*';
    }

    private static String portableRelativePath(Path source, Path entry) {
        // Any result that is absolute or climbs out with '..' is refused before it can become an
        // archive path.
        Path relative = source.relativize(entry).normalize();
        if (relative.isAbsolute() || relative.startsWith("..")) {
            throw new IllegalArgumentException("World entry resolves outside the source directory: " + entry);
        }
        // Windows separators become '/', as zip entry names use; region\r.0.0.mca becomes
        // region/r.0.0.mca.
        return relative.toString().replace('\\', '/');
    }

    private static void validateArchivePath(String archivePath, String safeWorldName) throws IOException {
        // The backup code constructs these paths itself; verify its invariants before writing them.
        String expectedPrefix = safeWorldName + "/";
        if (archivePath.startsWith("/")
                || archivePath.startsWith("\\")
                || archivePath.contains("\\")
                || !archivePath.startsWith(expectedPrefix)) {
            throw new IOException("Unsafe path rejected while creating the world backup: " + archivePath);
        }
        String relativePath = archivePath.substring(expectedPrefix.length());
        // split drops trailing empty strings, so a directory path ending in '/' passes; only exact
        // '.' and '..' components are refused.
        for (String component : relativePath.split("/")) {
            if (component.equals(".") || component.equals("..")) {
                throw new IOException("Unsafe path rejected while creating the world backup: " + archivePath);
            }
        }
    }

    /**
     * BackupCancelledException extends IOException, so callers catching IOException also receive
     * cancellations unless they catch it first.
     */
    private static void checkCancellation(BackupCancellationToken cancellationToken)
            throws BackupCancelledException {
        if (cancellationToken.isCancellationRequested()) {
            throw new BackupCancelledException();
        }
    }

    /**
     * path is absolute; directories carry zero time and size, and equality over all four fields
     * drives change detection.
     */
    private record SourceEntry(Path path, boolean directory, long lastModifiedMillis, long size) {
    }

    /**
     * Totals cover regular files only and feed every BackupProgress update.
     */
    private record SourceManifest(List<SourceEntry> entries, long totalFiles, long totalBytes) {
    }

    /**
     * Counts actually written, returned unchanged in BackupResult.
     */
    private record BackupCounters(long files, long bytes) {
    }
}
