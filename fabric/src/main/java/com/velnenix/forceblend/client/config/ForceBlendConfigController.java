/*
 * Loads ForceBlend settings from a file under the Fabric game directory and runs the edit-and-save
 * cycle behind the settings dialog. Both public methods build a fresh store, log every load
 * warning, and fall back to ForceBlendConfig.DEFAULTS when loading throws an IOException or
 * RuntimeException, so a failed load never reaches the caller. openEditor passes the loaded values
 * to the desktop UI and writes back only when the dialog returns an edited config. Save failures
 * are logged and shown to the user in a dialog instead of being thrown.
 */
package com.velnenix.forceblend.client.config;

import com.velnenix.forceblend.client.ForceBlendClient;
import com.velnenix.forceblend.client.ui.ForceBlendDesktopUi;
import com.velnenix.forceblend.config.ConfigLoadResult;
import com.velnenix.forceblend.config.ForceBlendConfig;
import com.velnenix.forceblend.config.ForceBlendConfigStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

public final class ForceBlendConfigController {

    private ForceBlendConfigController() {
    }

    /**
     * Returns the session config. Any IOException or RuntimeException from loadOrCreate is logged
     * with the file path, and DEFAULTS is used for this session only, with nothing written.
     */
    public static ForceBlendConfig load() {
        ForceBlendConfigStore store = store();
        try {
            ConfigLoadResult result = store.loadOrCreate();
            result.warnings().forEach(warning -> ForceBlendClient.LOGGER.warn("ForceBlend config: {}", warning));
            return result.config();
        } catch (IOException | RuntimeException exception) {
            ForceBlendClient.LOGGER.error(
                    "Could not load {}; using ForceBlend defaults for this session",
                    store.configFile(),
                    exception);
            return ForceBlendConfig.DEFAULTS;
        }
    }

    public static void openEditor() {
        ForceBlendConfigStore store = store();
        ForceBlendConfig current;
        try {
            ConfigLoadResult result = store.loadOrCreate();
            result.warnings().forEach(warning -> ForceBlendClient.LOGGER.warn("ForceBlend config: {}", warning));
            current = result.config();
        } catch (IOException | RuntimeException exception) {
            ForceBlendClient.LOGGER.error("Could not load {}; opening defaults", store.configFile(), exception);
            current = ForceBlendConfig.DEFAULTS;
        }

        // This call blocks until the dialog closes. An empty result covers Cancel, a closed
        // dialog, a headless JVM or a display failure, and in all of these nothing is saved.
        Optional<ForceBlendConfig> edited = ForceBlendDesktopUi.editConfiguration(current);
        if (edited.isEmpty()) {
            return;
        }
        try {
            store.save(edited.orElseThrow());
            ForceBlendClient.LOGGER.info("Saved ForceBlend settings to {}", store.configFile());
        } catch (IOException | RuntimeException exception) {
            ForceBlendClient.LOGGER.error("Could not save ForceBlend settings to {}", store.configFile(), exception);
            ForceBlendDesktopUi.showSettingsFailure(exception);
        }
    }

    /**
     * The store is built on each call rather than cached, so the path is resolved from the game
     * directory again for every load or save.
     */
    private static ForceBlendConfigStore store() {
        Path gameDirectory = FabricLoader.getInstance().getGameDir();
        return new ForceBlendConfigStore(ForceBlendConfigStore.defaultPath(gameDirectory));
    }
}
