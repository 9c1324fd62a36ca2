package com.velnenix.forceblend.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ForceBlendClient implements ClientModInitializer {
	public static final String MOD_ID = "forceblend";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitializeClient() {
		// Falls back to "unknown" instead of throwing, so initialization never fails on missing
		// metadata.
		String minecraftVersion = FabricLoader.getInstance()
				.getModContainer("minecraft")
				.map(container -> container.getMetadata().getVersion().getFriendlyString())
				.orElse("unknown");

		// The supported range is a fixed string here, not read from SupportedMinecraftVersions.
		LOGGER.info(
				"ForceBlend initialized for Minecraft {}. Supported stable releases: {}. Processing is restricted to local Overworld chunks.",
				minecraftVersion,
				"1.18-1.21.11 and 26.1-26.3");
	}
}
