/*
 * Runs the plugin's startup work inside the server during onEnable, before any world has loaded.
 * It validates the configured world directories and reads the analysis and preparation switches.
 * It then either hands the targets to OfflinePreparation, which runs a separate worker process, or
 * runs a read-only WorldProcessor analysis for each world. Any IOException or
 * IllegalArgumentException disables the plugin, and event listeners are registered only when no
 * exception occurred. The trace helper writes lifecycle messages only when detailed-logging is
 * true.
 */
package com.velnenix.forceblend.bukkit;

import com.velnenix.forceblend.config.ForceBlendConfig;
import com.velnenix.forceblend.processing.ProcessingOptions;
import com.velnenix.forceblend.processing.ProcessingPlan;
import com.velnenix.forceblend.processing.WorldProcessor;
import com.velnenix.forceblend.version.BlendingProfile;
import com.velnenix.forceblend.version.SupportedMinecraftVersions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both the plugin and its own event listener; the listener methods only trace lifecycle
 * events.
 */
public final class ForceBlendPlugin extends JavaPlugin implements Listener {
    @Override
    public void onLoad() {
        trace("Lifecycle: onLoad");
    }

    @Override
    public void onEnable() {
        trace("Lifecycle: onEnable; loaded worlds=" + getServer().getWorlds().size());
        // Refuses to run once any world is loaded, because startup work edits world files on disk.
        // The plugin disables itself and returns before even writing its default config.
        if (!getServer().getWorlds().isEmpty()) {
            getLogger().severe("Startup work refused: worlds already loaded. Use a full server restart.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Writes the bundled config.yml only when none exists, so the getConfig reads below see
        // either the user's values or the defaults.
        saveDefaultConfig();
        // preparationAttempted and stage only shape the failure message in the catch block: stage
        // names the step that threw, and once preparation has begun the message warns about
        // backups instead of claiming no data changed.
        boolean preparationAttempted = false;
        String stage = "target validation";
        try {
            List<Path> targets = WorldTargets.validate(
                    getServer().getWorldContainer().toPath(),
                    TargetConfiguration.worldNames(getConfig().get("worlds")));
            for (Path target : targets) {
                trace("Validated directory: " + target);
            }

            stage = "configuration";
            Object analysis = getConfig().get("analysis-enabled");
            // Accepts only a real Boolean, so a quoted value such as "true" fails here rather than
            // being coerced.
            if (!(analysis instanceof Boolean enabled)) {
                throw new IllegalArgumentException("analysis-enabled must be a YAML boolean");
            }
            Object preparation = getConfig().get("preparation-enabled");
            if (!(preparation instanceof Boolean prepare)) {
                throw new IllegalArgumentException("preparation-enabled must be a YAML boolean");
            }
            ForceBlendConfig processing = TargetConfiguration.processing(getConfig().getValues(false));
            // Branch order gives preparation priority: when both switches are true only
            // preparation runs, and analysis runs only when preparation is false.
            if (!processing.automaticProcessingEnabled()) {
                getLogger().info("Automatic processing is disabled; skipping startup work");
            } else if (prepare) {
                stage = "offline ownership checks";
                // All checks below must pass before preparationAttempted is set, so a refusal
                // still reports that no world data changed.
                if (!getServer().isPrimaryThread()) {
                    throw new IOException("Preparation requires the startup thread");
                }
                // getPlugins includes this plugin itself, so any second plugin aborts preparation.
                for (Plugin plugin : getServer().getPluginManager().getPlugins()) {
                    if (plugin != this) {
                        throw new IOException("In-server offline preparation requires ForceBlend as the only plugin; use pre-start preparation when other plugins are installed");
                    }
                }
                // Only these four values of getServer().getName() are accepted; any other server
                // name aborts before preparation starts.
                if (!List.of("Spigot", "CraftBukkit", "Paper", "Purpur").contains(getServer().getName())) {
                    throw new IOException("Unverified server implementation; offline preparation refused");
                }
                preparationAttempted = true;
                // Blocks the startup thread until the worker process exits. The world container
                // serves as the backup base, and the Minecraft version is derived from the Bukkit
                // version string.
                OfflinePreparation.run(
                        targets,
                        getServer().getWorldContainer().toPath(),
                        BukkitVersion.minecraftVersion(getServer().getBukkitVersion()),
                        processing,
                        getLogger());
            } else if (enabled) {
                stage = "read-only analysis";
                String version = BukkitVersion.minecraftVersion(getServer().getBukkitVersion());
                BlendingProfile profile = SupportedMinecraftVersions.profileFor(version);
                for (Path target : targets) {
                    Path terrain = WorldTargets.terrainDirectory(target);
                    // Analysis runs in this process, one world at a time. The chunk limit is
                    // clamped to int range, so a configured 5000000000 becomes 2147483647, and
                    // having no limit maps to UNLIMITED_CHUNKS.
                    ProcessingPlan plan = WorldProcessor.analyze(
                            target.getFileName().toString(),
                            terrain,
                            profile,
                            new ProcessingOptions(
                                    processing.resolvedProcessingThreads(Runtime.getRuntime().availableProcessors()),
                                    processing.hasChunkLimit()
                                            ? (int) Math.min(Integer.MAX_VALUE, processing.maximumChunksPerRun())
                                            : ProcessingOptions.UNLIMITED_CHUNKS));
                    getLogger().info("Read-only blending analysis: discovered="
                            + plan.summary().discoveredChunks() + "; affected=" + plan.summary().affectedChunks()
                            + "; selected=" + plan.summary().selectedChunks()
                            + "; deferred=" + plan.summary().deferredChunks());
                }
            }
        } catch (IOException | IllegalArgumentException exception) {
            // Once preparation has begun, world data may already have changed, so the message
            // points to the backups instead of the failed stage.
            getLogger().log(Level.SEVERE,
                    preparationAttempted
                            ? "Offline preparation failed; inspect retained backups before opening targets"
                            : "Startup " + stage + " failed; no world data changed",
                    exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Reached when startup work succeeded or was skipped, so the lifecycle traces below never
        // run after a failure.
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("ForceBlend enabled; startup work finished");
    }

    @EventHandler
    public void onWorldInit(WorldInitEvent event) {
        trace("Lifecycle: WorldInitEvent; world=" + event.getWorld().getName());
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        trace("Lifecycle: WorldLoadEvent; world=" + event.getWorld().getName());
    }

    @EventHandler
    public void onServerLoad(ServerLoadEvent event) {
        trace("Lifecycle: ServerLoadEvent; type=" + event.getType());
    }

    @Override
    public void onDisable() {
        trace("Lifecycle: onDisable");
    }

    /**
     * Reads detailed-logging on every call with false as the fallback, so it reflects whatever
     * getConfig holds at that moment.
     */
    private void trace(String message) {
        if (getConfig().getBoolean("detailed-logging", false)) {
            getLogger().info(message);
        }
    }
}
