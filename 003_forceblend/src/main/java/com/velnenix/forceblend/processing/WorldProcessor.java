package com.velnenix.forceblend.processing;

import com.velnenix.forceblend.version.BlendingProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * Locates the Overworld region directory without following links outside the
 * selected world, then delegates the region traversal to
 * {@link RegionScanner}.
 */
public final class WorldProcessor {

    private static final String REGION_DIRECTORY_NAME = "region";

    private WorldProcessor() {
    }

    public static ProcessingReport process(
            String levelId,
            Path overworldDirectory,
            BlendingProfile profile) throws IOException {
        // Both paths are normalized first, so the startsWith check compares resolved components
        // and a ".." segment cannot pass.
        Path normalizedOverworld = overworldDirectory.toAbsolutePath().normalize();
        Path regionDirectory = normalizedOverworld.resolve(REGION_DIRECTORY_NAME).normalize();
        if (!regionDirectory.startsWith(normalizedOverworld)) {
            throw new IOException("Region directory resolves outside the selected Overworld: " + regionDirectory);
        }
        // Tested before the existence check, so a link is rejected rather than treated as a
        // missing directory.
        if (Files.isSymbolicLink(regionDirectory)) {
            throw new IOException("Symbolic links are not allowed for the region directory: " + regionDirectory);
        }
        // A world with no region directory yields an empty report instead of an error.
        if (!Files.exists(regionDirectory, LinkOption.NOFOLLOW_LINKS)) {
            return ProcessingReport.EMPTY;
        }
        if (!Files.isDirectory(regionDirectory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The Overworld region path is not a directory: " + regionDirectory);
        }
        return RegionScanner.process(levelId, regionDirectory, profile);
    }
}
