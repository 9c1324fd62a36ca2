/*
 * Reads and writes the settings as a UTF-8 properties file whose path is made absolute and
 * normalized at construction. loadOrCreate writes DEFAULTS when the file is missing, and otherwise
 * parses each key leniently, so a bad value falls back to its default with a warning instead of
 * failing the load. save writes fixed-layout text to a temporary file beside the target, flushes
 * it and moves it into place, refusing symbolic links for the file and its parent. Both public
 * methods synchronize on the store instance.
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

/** Safe, canonical persistence for operator-controlled ForceBlend settings. */
public record ForceBlendConfigStore(Path configFile) {

    /**
     * These keys are written by serialize and read by the matching helpers; renaming one makes
     * older files silently fall back to the default for that key.
     */
    private static final String FILE_NAME = "forceblend.properties";
    private static final String AUTOMATIC_PROCESSING = "automatic-processing";
    private static final String AUTOMATIC_BACKUP = "automatic-backup";
    private static final String DETAILED_LOGGING = "detailed-logging";
    private static final String MAXIMUM_CHUNKS = "maximum-chunks-per-run";
    private static final String PROCESSING_THREADS = "processing-threads";
    private static final String RUN_MODE = "run-mode";

    /**
     * Normalizing here means later checks and the parent lookup in save see an absolute path
     * without '.' or '..' parts; a path with no file name, such as a filesystem root, is rejected.
     */
    public ForceBlendConfigStore {
        configFile = Objects.requireNonNull(configFile, "configFile").toAbsolutePath().normalize();
        if (configFile.getFileName() == null) {
            throw new IllegalArgumentException("The configuration path must point to a file");
        }
    }

    /**
     * Resolves to <gameDirectory>/config/forceblend.properties.
     */
    public static Path defaultPath(Path gameDirectory) {
        Objects.requireNonNull(gameDirectory, "gameDirectory");
        return gameDirectory.toAbsolutePath().normalize().resolve("config").resolve(FILE_NAME);
    }

    public synchronized ConfigLoadResult loadOrCreate() throws IOException {
        // A missing file is created from DEFAULTS, so a first run returns the defaults with no
        // warnings.
        if (!Files.exists(configFile, LinkOption.NOFOLLOW_LINKS)) {
            save(ForceBlendConfig.DEFAULTS);
            return new ConfigLoadResult(ForceBlendConfig.DEFAULTS, List.of());
        }
        // Checking for a link first gives it its own error message, since isRegularFile with
        // NOFOLLOW_LINKS would only report false for it.
        rejectSymbolicLink(configFile, "configuration file");
        if (!Files.isRegularFile(configFile, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The ForceBlend configuration path is not a regular file: " + configFile);
        }

        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        final List<String> warnings = new ArrayList<>();
        final ForceBlendConfig defaults = ForceBlendConfig.DEFAULTS;
        // Each field is read independently: a missing key silently takes its default, and an
        // invalid one takes its default and adds a warning, so one bad line never discards the
        // others.
        return new ConfigLoadResult(new ForceBlendConfig(
                readBoolean(properties, AUTOMATIC_PROCESSING, defaults.automaticProcessingEnabled(), warnings),
                readBoolean(properties, AUTOMATIC_BACKUP, defaults.automaticBackupEnabled(), warnings),
                readBoolean(properties, DETAILED_LOGGING, defaults.detailedLoggingEnabled(), warnings),
                readChunkLimit(properties, defaults.maximumChunksPerRun(), warnings),
                readThreadCount(properties, defaults.processingThreads(), warnings),
                readRunMode(properties, warnings)
        ), warnings);
    }

    public synchronized void save(ForceBlendConfig config) throws IOException {
        Objects.requireNonNull(config, "config");
        final Path parent = configFile.getParent();
        if (parent == null) {
            throw new IOException("The configuration path has no parent directory: " + configFile);
        }
        // An existing parent must be a real directory rather than a link, and a missing one is
        // created along with any missing ancestors.
        if (Files.exists(parent, LinkOption.NOFOLLOW_LINKS)) {
            rejectSymbolicLink(parent, "configuration directory");
            if (!Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("The ForceBlend configuration parent is not a directory: " + parent);
            }
        } else {
            Files.createDirectories(parent);
        }
        if (Files.exists(configFile, LinkOption.NOFOLLOW_LINKS)) {
            rejectSymbolicLink(configFile, "configuration file");
        }

        final byte[] encoded = serialize(config).getBytes(StandardCharsets.UTF_8);
        // The temporary file sits in the target's own directory so the move stays on one
        // filesystem, where an atomic rename is possible.
        final Path temporaryFile = Files.createTempFile(parent, ".forceblend-config-", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(
                    temporaryFile, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                final ByteBuffer buffer = ByteBuffer.wrap(encoded);
                // A single write may not consume the whole buffer, so this loops until every byte
                // is written.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                // Forces data and metadata to storage so the contents are durable before the file
                // takes the configuration name.
                channel.force(true);
            }
            // Checked again just before the move, because the target may have been replaced by a
            // link while the temporary file was written.
            if (Files.exists(configFile, LinkOption.NOFOLLOW_LINKS)) {
                rejectSymbolicLink(configFile, "configuration file");
            }
            replaceAtomically(temporaryFile, configFile);
        } finally {
            // After a successful move the temporary file no longer exists and this does nothing;
            // after a failure it removes the leftover.
            Files.deleteIfExists(temporaryFile);
        }
    }

    /**
     * Writes keys in a fixed order and spells out the sentinels: a zero chunk limit becomes
     * 'unlimited' and zero threads becomes 'all', both of which the readers map back to zero.
     */
    private static String serialize(ForceBlendConfig config) {
        return "# ForceBlend settings\n"
                + "# Use 'unlimited' for no per-run chunk limit and 'all' for every available processor.\n"
                + AUTOMATIC_PROCESSING + '=' + config.automaticProcessingEnabled() + '\n'
                + AUTOMATIC_BACKUP + '=' + config.automaticBackupEnabled() + '\n'
                + DETAILED_LOGGING + '=' + config.detailedLoggingEnabled() + '\n'
                + MAXIMUM_CHUNKS + '=' + (config.hasChunkLimit() ? config.maximumChunksPerRun() : "unlimited") + '\n'
                + PROCESSING_THREADS + '=' + (config.usesAllAvailableThreads() ? "all" : config.processingThreads()) + '\n'
                + RUN_MODE + '=' + config.runMode().value() + '\n';
    }

    /**
     * Accepts only 'true' or 'false' after trimming and ignoring case, so ' TRUE ' gives true,
     * while 'yes' or '1' warns and returns the default.
     */
    private static boolean readBoolean(Properties properties, String key, boolean defaultValue,
                                       List<String> warnings) {
        final String rawValue = properties.getProperty(key);
        if (rawValue == null) {
            return defaultValue;
        }
        final String normalizedValue = rawValue.trim().toLowerCase(Locale.ROOT);
        if (normalizedValue.equals("true")) {
            return true;
        }
        if (normalizedValue.equals("false")) {
            return false;
        }
        warnings.add("Invalid value for '" + key + "': '" + rawValue + "'; using " + defaultValue);
        return defaultValue;
    }

    /**
     * 'unlimited' and '0' both map to the unlimited sentinel. Anything else must parse as a
     * positive long, so '-5', '1.5' or a number beyond the long range warns and returns the
     * default, which DEFAULTS sets to unlimited.
     */
    private static long readChunkLimit(Properties properties, long defaultValue, List<String> warnings) {
        final String rawValue = properties.getProperty(MAXIMUM_CHUNKS);
        if (rawValue == null) {
            return defaultValue;
        }
        final String normalizedValue = rawValue.trim().toLowerCase(Locale.ROOT);
        if (normalizedValue.equals("unlimited") || normalizedValue.equals("0")) {
            return ForceBlendConfig.UNLIMITED_CHUNKS;
        }
        try {
            final long parsedValue = Long.parseLong(normalizedValue);
            if (parsedValue > 0L) {
                return parsedValue;
            }
        } catch (NumberFormatException ignored) {
            // Reported by the warning below.
        }
        warnings.add("Invalid value for '" + MAXIMUM_CHUNKS + "': '" + rawValue + "'; using unlimited");
        return defaultValue;
    }

    /**
     * Accepts 'all', 'auto' or '0' as the all-processors sentinel, otherwise an integer from 1 to
     * 256. '300' or 'four' warns and returns the default, which DEFAULTS sets to all.
     */
    private static int readThreadCount(Properties properties, int defaultValue, List<String> warnings) {
        final String rawValue = properties.getProperty(PROCESSING_THREADS);
        if (rawValue == null) {
            return defaultValue;
        }
        final String normalizedValue = rawValue.trim().toLowerCase(Locale.ROOT);
        if (normalizedValue.equals("all") || normalizedValue.equals("auto") || normalizedValue.equals("0")) {
            return ForceBlendConfig.ALL_AVAILABLE_THREADS;
        }
        try {
            final int parsedValue = Integer.parseInt(normalizedValue);
            if (parsedValue >= 1 && parsedValue <= ForceBlendConfig.MAX_CONFIGURED_THREADS) {
                return parsedValue;
            }
        } catch (NumberFormatException ignored) {
            // Reported by the warning below.
        }
        warnings.add("Invalid value for '" + PROCESSING_THREADS + "': '" + rawValue + "'; using all");
        return defaultValue;
    }

    /**
     * Matches the trimmed, lower-cased text against each RunMode's value(). A missing key returns
     * ONCE silently, and an unmatched value returns ONCE with a warning.
     */
    private static RunMode readRunMode(Properties properties, List<String> warnings) {
        final String value = properties.getProperty(RUN_MODE);
        if (value == null) {
            return RunMode.ONCE;
        }
        final String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (RunMode mode : RunMode.values()) {
            if (mode.value().equals(normalized)) {
                return mode;
            }
        }
        warnings.add("Invalid value for '" + RUN_MODE + "': '" + value + "'; using once");
        return RunMode.ONCE;
    }

    /**
     * Files.isSymbolicLink inspects the path itself without following it, so even a link that
     * points to a valid file is rejected.
     */
    private static void rejectSymbolicLink(Path path, String description) throws IOException {
        if (Files.isSymbolicLink(path)) {
            throw new IOException("A symbolic link cannot be used as the ForceBlend " + description + ": " + path);
        }
    }

    /**
     * Tries an atomic replacing move first, and where the filesystem cannot do that, falls back to
     * a plain replacing move, which may not be atomic.
     */
    private static void replaceAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
