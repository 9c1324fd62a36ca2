package com.velnenix.forceblend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.LocalDateTime;

/**
 * The completion marker of a world, the same forceblendonce.json that the Fabric server's
 * WorldPreparer writes, so either form skips a world the other prepared.
 */
public final class WorldPreparationState {
    private static final String MARKER_FILE = "forceblendonce.json";

    private WorldPreparationState() {
    }

    public static boolean isComplete(Path world) {
        return Files.exists(world.resolve(MARKER_FILE), LinkOption.NOFOLLOW_LINKS);
    }

    public static void markComplete(Path world) throws IOException {
        Files.writeString(world.resolve(MARKER_FILE),
                "{\n  \"prepared\": \"" + LocalDateTime.now() + "\"\n}\n", StandardCharsets.UTF_8);
    }
}
