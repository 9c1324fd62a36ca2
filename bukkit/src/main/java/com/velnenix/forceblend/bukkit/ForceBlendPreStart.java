/*
 * Command-line entry point that performs the same preparation or analysis outside the server,
 * before it starts. It parses key/value arguments and merges them with a settings file through
 * PreStartSettings.load. It then picks an action, validates the world directories and calls
 * OfflinePreparation.run with a logger that prints to standard output. The exit status reports the
 * outcome: 0 for help, a skipped run or success, and 1 for any IOException or
 * IllegalArgumentException.
 */
package com.velnenix.forceblend.bukkit;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class ForceBlendPreStart {
    private ForceBlendPreStart() {
    }

    public static void main(String[] args) {
        // The status from execute goes straight to System.exit, so a wrapper script can stop
        // server startup whenever it is nonzero.
        System.exit(execute(args, System.out, System.err));
    }

    /**
     * Takes the streams as parameters and returns a status instead of exiting, so output and
     * errors can be captured by the caller.
     */
    static int execute(String[] args, PrintStream output, PrintStream error) {
        // Help is honoured only as the sole argument; --help among other arguments is treated as
        // an ordinary option key.
        if (args.length == 1 && "--help".equals(args[0])) {
            output.println("Stop the server first. " +
                    "Usage: java -jar ForceBlend-bukkit.jar [--settings <properties-file>] " +
                    "[--world-container <directory>] [--world <relative-world>] " +
                    "[--minecraft-version <exact-version>] " +
                    "[--action analyze|prepare|unchanged]. " +
                    "Processing settings may also be overridden with --<setting> <value>.");
            output.println("File acceptance is required. Full backups are mandatory; any nonzero exit must prevent server startup.");
            return 0;
        }
        try {
        List<String> worlds = new ArrayList<>();
        Map<String, String> options = new HashMap<>();
        // Arguments come in key/value pairs; --world may repeat, other options may not.
        for (int index = 0; index < args.length; index += 2) {
            // An odd argument count fails here; for example, [--world, a, --action] reaches index
            // 2 with no value after it.
            if (index + 1 >= args.length) {
                throw new IllegalArgumentException("Missing value for " + args[index]);
            }
            String key = args[index];
            if ("--world".equals(key)) {
                worlds.add(args[index + 1]);
            } else if (options.putIfAbsent(key, args[index + 1]) != null) {
                throw new IllegalArgumentException("Repeated option: " + key);
            }
        }

        PreStartSettings settings = PreStartSettings.load(options, worlds);
        // An explicit --action wins. Otherwise preparation takes priority over analysis, and
        // unchanged is the fallback when both are off.
        String action = options.getOrDefault("--action", settings.preparationEnabled() ? "prepare"
                : settings.analysisEnabled() ? "analyze" : "unchanged");
        if (!List.of("analyze", "prepare", "unchanged").contains(action)) {
            throw new IllegalArgumentException("--action must be analyze, prepare or unchanged");
        }
        // Requesting prepare while preparation is disabled in the settings exits with 0 and no
        // changes rather than failing.
        if (!settings.processing().automaticProcessingEnabled() || "unchanged".equals(action)
                || "prepare".equals(action) && !settings.preparationEnabled()) {
            output.println("Automatic preparation is disabled or unchanged entry selected; no world data changed.");
            return 0;
        }
        // Worlds and version are checked only after the skip test, so an unchanged run needs
        // neither.
        if (settings.worlds().isEmpty() || settings.version().isBlank()) {
            throw new IllegalArgumentException("Set worlds and minecraft-version in the settings file or use --world and --minecraft-version");
        }
        // Only prepare requires the acceptance flag, because analyze writes nothing.
        if ("prepare".equals(action) && !settings.accepted()) {
            throw new IllegalArgumentException("Set accept-world-preparation=true after reading the backup and stopped-server requirements");
        }

        List<Path> targets = WorldTargets.validate(settings.container(), settings.worlds());
        Logger logger = Logger.getAnonymousLogger();
        // Disabling parent handlers keeps records from also reaching the default console handler,
        // so each message prints once as bare text.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { output.println(record.getMessage()); }
            @Override public void flush() { output.flush(); }
            @Override public void close() { output.flush(); }
        });
        if ("analyze".equals(action)) {
            // The trailing true makes the worker stop after analysis for each world, skipping
            // backup, apply and completion marking.
            OfflinePreparation.run(targets, settings.container(), settings.version(),
                    settings.processing(), logger, true);
            output.println("Read-only analysis completed; no backup, terrain or completion changes were made.");
        } else {
            OfflinePreparation.run(targets, settings.container(), settings.version(),
                    settings.processing(), logger);
            output.println("Pre-start preparation succeeded. Start the server normally; keep other editors closed.");
        }
        return 0;
        } catch (IOException | IllegalArgumentException exception) {
            // Every failure ends here with status 1, including a worker that exited nonzero.
            error.println("Pre-start preparation failed: " + exception.getMessage());
            error.println("Do not start the server automatically. Inspect retained backups before retrying.");
            return 1;
        }
    }
}
