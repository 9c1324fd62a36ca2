/*
 * On dedicated server startup, this finds the world folder named by server.properties and hands it
 * to WorldPreparer, but only if that folder already exists. A missing properties file falls back
 * to "world", and a missing world folder just logs and returns.
 */
package com.velnenix.forceblend.server;

import com.velnenix.forceblend.WorldPreparer;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class ForceBlendServer implements DedicatedServerModInitializer {
    @Override
    public void onInitializeServer() {
        // The path is made absolute and normalized so the later startsWith check compares like
        // with like.
        Path gameDirectory = FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize();
        String levelName = "world";

        Path properties = gameDirectory.resolve("server.properties");
        if (Files.isRegularFile(properties)) {
            Properties values = new Properties();
            try (Reader reader = Files.newBufferedReader(properties, StandardCharsets.UTF_8)) {
                values.load(reader);
            } catch (IOException exception) {
                throw new IllegalStateException("ForceBlend Once could not read " + properties, exception);
            }
            // The value is trimmed because Properties keeps trailing spaces in values; an absent
            // key gives "world".
            levelName = values.getProperty("level-name", "world").trim();
        }
        Path worldDirectory = gameDirectory.resolve(levelName).normalize();
        // This rejects names such as "../other" that normalize to a path outside the game
        // directory.
        if (!worldDirectory.startsWith(gameDirectory)) {
            throw new IllegalArgumentException("level-name resolves outside the server directory: " + levelName);
        }
        if (!Files.isDirectory(worldDirectory)) {
            WorldPreparer.LOGGER.info("No world at {} yet, nothing for ForceBlend Once to prepare", worldDirectory);
            return;
        }

        WorldPreparer.prepare(levelName, worldDirectory);
    }
}
