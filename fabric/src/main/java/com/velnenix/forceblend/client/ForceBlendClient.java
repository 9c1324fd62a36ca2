/*
 * Logs once, when the client side starts, which Minecraft version is running and the supported
 * release range, reading the version from the mod container whose id is "minecraft".
 */
package com.velnenix.forceblend.client;

import com.velnenix.forceblend.version.SupportedMinecraftVersions;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Client-environment Fabric entrypoint.
public final class ForceBlendClient implements ClientModInitializer {
    /// The mod identifier.
    public static final String MOD_ID = "forceblend";

    /// The mod-owned logger.
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /// Logs the detected Minecraft version and the supported range.
    @Override
    public void onInitializeClient() {
        // A missing "minecraft" container gives the literal text "unknown" rather than an
        // exception, so a lack of version metadata does not stop client startup.
        String minecraftVersion = FabricLoader.getInstance().getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        LOGGER.info(
                "ForceBlend initialized for Minecraft {}. Supported stable releases: {}. "
                        + "Processing is restricted to local Overworld chunks.",
                minecraftVersion,
                SupportedMinecraftVersions.SUPPORTED_RANGE);
    }
}
