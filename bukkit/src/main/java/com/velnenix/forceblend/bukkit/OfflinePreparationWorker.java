/*
 * Entry point of the child JVM that OfflinePreparation.run starts. It parses the positional
 * arguments into a ForceBlendConfig and a target list, and holds WorldLeases on all targets while
 * OfflinePreparation.execute runs. It exits 0 on success, or 1 after printing the error. A watcher
 * thread halts the process with status 2 when its standard input ends.
 */
package com.velnenix.forceblend.bukkit;

import com.velnenix.forceblend.config.ForceBlendConfig;
import com.velnenix.forceblend.config.RunMode;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public final class OfflinePreparationWorker {
    private OfflinePreparationWorker() {
    }

    public static void main(String[] args) {
        // Autoflushing UTF-8 output lets the parent, which reads UTF-8, see each line as soon as
        // it is printed.
        PrintStream output = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        // Halt as soon as the owning process closes our stdin, so the worker never outlives it.
        Thread owner = new Thread(() -> {
            try {
                while (System.in.read() != -1) {
                }
            } catch (Exception exception) {
                System.err.println("Owner pipe failed: " + exception);
            }
            Runtime.getRuntime().halt(2);
        }, "forceblend-owner-watch");
        owner.setDaemon(true);
        owner.start();
        int status = 0;
        try {
            // Arguments from index 7 onward are world directories; the earlier indexes hold fixed
            // settings.
            List<Path> targets = Arrays.stream(args).skip(7).map(Path::of).toList();
            ForceBlendConfig config = new ForceBlendConfig(true, true,
                    Boolean.parseBoolean(args[5]), Long.parseLong(args[2]),
                    Integer.parseInt(args[3]), RunMode.valueOf(args[4]));
            // try-with-resources closes the leases when execute returns or throws.
            try (WorldLeases leases = WorldLeases.acquire(targets)) {
                OfflinePreparation.execute(targets, Path.of(args[0]), args[1],
                    config, output::println, leases, Boolean.parseBoolean(args[6]));
            }
        } catch (Exception exception) {
            output.println("Offline worker refused: " + exception);
            status = 1;
        }
        // supervise checks this status of 0 or 1, and the watcher's halt(2) also counts there as a
        // failure.
        System.exit(status);
    }
}
