/*
 * Reads and writes the settings as a UTF-8 properties file at one absolute, normalized path.
 * loadOrCreate writes the defaults when the file is absent; otherwise it parses each key
 * leniently, where a missing key takes its default and an unreadable value takes its default plus
 * a warning in the returned ConfigLoadResult. save serializes to a temporary file in the same
 * directory, forces it to disk and moves it over the target, atomically when the file system
 * allows. Both public operations synchronize on the store instance and check for symbolic links
 * before touching the file.
 */
package com.velnenix.forceblend.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

/**
 * Strict editable configuration store.
 */
public final class ForceBlendConfigStore {
    private static final String FILE_NAME = "forceblend.properties";
    /**
     * These keys are both the names serialize writes and the names the readers look up, so
     * renaming one makes existing files fall back to the default for that setting.
     */
    private static final String AUTOMATIC_PROCESSING = "automatic-processing";
    private static final String AUTOMATIC_BACKUP = "automatic-backup";
    private static final String DETAILED_LOGGING = "detailed-logging";
    private static final String MAXIMUM_CHUNKS = "maximum-chunks-per-run";
    private static final String PROCESSING_THREADS = "processing-threads";

    private final Path configFile;

    /**
     * normalize removes '.' and '..' segments; a root such as '/' has no file name and is
     * rejected.
     */
    public ForceBlendConfigStore(Path configFile) {
        this.configFile = Objects.requireNonNull(configFile, "configFile")
                .toAbsolutePath()
                .normalize();
        if (this.configFile.getFileName() == null) {
            throw new IllegalArgumentException(
                    "The configuration path must point to a file"
            );
        }
    }

    /**
     * Builds the path without creating anything: a game directory of /games/mc gives
     * /games/mc/config/forceblend.properties.
     */
    public static Path defaultPath(Path gameDirectory) {
        Objects.requireNonNull(gameDirectory, "gameDirectory");
        return gameDirectory.toAbsolutePath()
                .normalize()
                .resolve("config")
                .resolve(FILE_NAME);
    }

    public Path configFile() {
        return configFile;
    }

    public synchronized ConfigLoadResult loadOrCreate() throws IOException {
        // NOFOLLOW_LINKS checks the path itself, so a symbolic link, even one whose target is
        // missing, counts as present and is then rejected instead of being treated as absent.
        if (!Files.exists(configFile, LinkOption.NOFOLLOW_LINKS)) {
            // A first run writes the defaults and returns them with no warnings; a failed write
            // propagates the IOException.
            save(ForceBlendConfig.DEFAULTS);
            return new ConfigLoadResult(ForceBlendConfig.DEFAULTS, List.of());
        }
        rejectSymbolicLink(configFile, "configuration file");
        if (!Files.isRegularFile(configFile, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException(
                    "The ForceBlend configuration path is not a regular file: " + configFile
            );
        }

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            // Properties.load skips lines starting with '#' or '!', so the header written by
            // serialize is ignored; keys not read below have no effect.
            properties.load(reader);
        }

        List<String> warnings = new ArrayList<>();
        ForceBlendConfig defaults = ForceBlendConfig.DEFAULTS;
        // Each reader returns either its default or a value the record constructor accepts, so
        // this construction cannot throw whatever the file holds; warnings are appended in field
        // order.
        ForceBlendConfig config = new ForceBlendConfig(
                readBoolean(
                        properties,
                        AUTOMATIC_PROCESSING,
                        defaults.automaticProcessingEnabled(),
                        warnings
                ),
                readBoolean(
                        properties,
                        AUTOMATIC_BACKUP,
                        defaults.automaticBackupEnabled(),
                        warnings
                ),
                readBoolean(
                        properties,
                        DETAILED_LOGGING,
                        defaults.detailedLoggingEnabled(),
                        warnings
                ),
                readChunkLimit(
                        properties,
                        defaults.maximumChunksPerRun(),
                        warnings
                ),
                readThreadCount(
                        properties,
                        defaults.processingThreads(),
                        warnings
                )
        );
        return new ConfigLoadResult(config, warnings);
    }

    public synchronized void save(ForceBlendConfig config) throws IOException {
        Objects.requireNonNull(config, "config");
        Path parent = configFile.getParent();
        if (parent == null) {
            throw new IOException("The configuration path has no parent directory: " + configFile);
        }
        // An existing parent must be a real directory; a missing one is created together with any
        // missing ancestors.
        if (Files.exists(parent, LinkOption.NOFOLLOW_LINKS)) {
            rejectSymbolicLink(parent, "configuration directory");
            if (!Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException(
                        "The ForceBlend configuration parent is not a directory: " + parent
                );
            }
        } else {
            Files.createDirectories(parent);
        }
        if (Files.exists(configFile, LinkOption.NOFOLLOW_LINKS)) {
            rejectSymbolicLink(configFile, "configuration file");
        }

        byte[] encoded = serialize(config).getBytes(StandardCharsets.UTF_8);
        // Creating the temporary file in the target's own directory keeps the later move on one
        // file system, which an atomic move requires.
        Path temporaryFile = Files.createTempFile(
                parent,
                ".forceblend-config-",
                ".tmp"
        );
        try {
            // The channel is opened without CREATE, so it only opens the empty file createTempFile
            // just made.
            try (FileChannel channel = FileChannel.open(
                    temporaryFile,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING
            )) {
                ByteBuffer buffer = ByteBuffer.wrap(encoded);
                // FileChannel.write may write fewer bytes than remain, so it loops until the
                // buffer is drained.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                // force(true) pushes the bytes and metadata to the storage device before the file
                // is moved into place.
                channel.force(true);
            }
            // The target is checked again right before the move, since it may have become a link
            // while the temporary file was written.
            if (Files.exists(configFile, LinkOption.NOFOLLOW_LINKS)) {
                rejectSymbolicLink(configFile, "configuration file");
            }
            replaceAtomically(temporaryFile, configFile);
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // after any failure it removes the leftover file.
            Files.deleteIfExists(temporaryFile);
        }
    }

    /**
     * The sentinels are written as words: a chunk limit of 0 and 0 threads produce
     * 'maximum-chunks-per-run=unlimited' and 'processing-threads=all', which the readers map back
     * to 0, so saving and loading round-trips.
     */
    private static String serialize(ForceBlendConfig config) {
        return "# ForceBlend settings\n"
                + "# Use 'unlimited' for no per-run chunk limit and 'all' for every available processor.\n"
                + AUTOMATIC_PROCESSING + "="
                + config.automaticProcessingEnabled() + "\n"
                + AUTOMATIC_BACKUP + "="
                + config.automaticBackupEnabled() + "\n"
                + DETAILED_LOGGING + "="
                + config.detailedLoggingEnabled() + "\n"
                + MAXIMUM_CHUNKS + "="
                + (config.hasChunkLimit()
                    ? config.maximumChunksPerRun()
                    : "unlimited") + "\n"
                + PROCESSING_THREADS + "="
                + (config.usesAllAvailableThreads()
                    ? "all"
                    : config.processingThreads()) + "\n";
    }

    /**
     * Trimming and lower-casing accept ' TRUE ' as true; any other text, an empty value included,
     * keeps the default and adds a warning quoting the raw value.
     */
    private static boolean readBoolean(
            Properties properties,
            String key,
            boolean defaultValue,
            List<String> warnings
    ) {
        String rawValue = properties.getProperty(key);
        if (rawValue == null) {
            return defaultValue;
        }
        String normalizedValue = rawValue.trim().toLowerCase(Locale.ROOT);
        if (normalizedValue.equals("true")) {
            return true;
        }
        if (normalizedValue.equals("false")) {
            return false;
        }
        warnings.add(
                "Invalid value for '" + key + "': '" + rawValue
                        + "'; using " + defaultValue
        );
        return defaultValue;
    }

    private static long readChunkLimit(
            Properties properties,
            long defaultValue,
            List<String> warnings
    ) {
        String rawValue = properties.getProperty(MAXIMUM_CHUNKS);
        if (rawValue == null) {
            return defaultValue;
        }
        String normalizedValue = rawValue.trim().toLowerCase(Locale.ROOT);
        // Both 'unlimited' and '0' mean no limit; '500' gives 500, while '-5', '1.5' or a number
        // beyond the long range falls through to a warning and the default.
        if (normalizedValue.equals("unlimited") || normalizedValue.equals("0")) {
            return ForceBlendConfig.UNLIMITED_CHUNKS;
        }
        try {
            long parsedValue = Long.parseLong(normalizedValue);
            if (parsedValue > 0L) {
                return parsedValue;
            }
        } catch (NumberFormatException ignored) {
            // Reported below.
        }
        warnings.add(
                "Invalid value for '" + MAXIMUM_CHUNKS + "': '" + rawValue
                        + "'; using unlimited"
        );
        return defaultValue;
    }

    private static int readThreadCount(
            Properties properties,
            int defaultValue,
            List<String> warnings
    ) {
        String rawValue = properties.getProperty(PROCESSING_THREADS);
        if (rawValue == null) {
            return defaultValue;
        }
        String normalizedValue = rawValue.trim().toLowerCase(Locale.ROOT);
        // 'all', 'auto' and '0' all select every processor; '300' is above 256 and, like
        // non-numeric text, is replaced by the default with a warning.
        if (normalizedValue.equals("all")
                || normalizedValue.equals("auto")
                || normalizedValue.equals("0")) {
            return ForceBlendConfig.ALL_AVAILABLE_THREADS;
        }
        try {
            int parsedValue = Integer.parseInt(normalizedValue);
            if (parsedValue >= 1
                    && parsedValue <= ForceBlendConfig.MAX_CONFIGURED_THREADS) {
                return parsedValue;
            }
        } catch (NumberFormatException ignored) {
            // Reported below.
        }
        warnings.add(
                "Invalid value for '" + PROCESSING_THREADS + "': '" + rawValue
                        + "'; using all"
        );
        return defaultValue;
    }

    private static void rejectSymbolicLink(Path path, String description)
            throws IOException {
        if (Files.isSymbolicLink(path)) {
            throw new IOException(
                    "A symbolic link cannot be used as the ForceBlend " + description + ": " + path
            );
        }
    }

    /**
     * Tries a replacing atomic rename first; when the file system cannot do that, it falls back to
     * a plain replacing move, which need not be atomic.
     */
    private static void replaceAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(
                    source,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
