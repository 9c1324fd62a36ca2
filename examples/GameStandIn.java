// The game's part for the ForceBlend Fabric mod, which cannot run inside Minecraft here: it does
// what Minecraft and Mod Menu do with the mod. It calls the client entrypoint, then for each world
// id given what the world-open mixins call, opening the world only on true; then the dedicated
// server entrypoint; then presses Mod Menu's config button. The game folder is the working folder;
// the game version is the system property minecraft.version.

import com.terraformersmc.modmenu.api.ModMenuApi;
import com.velnenix.forceblend.client.ForceBlendClient;
import com.velnenix.forceblend.client.WorldOpenHandler;
import com.velnenix.forceblend.client.config.ReflectiveModMenuLanguageAdapter;
import com.velnenix.forceblend.server.ForceBlendServer;

public class GameStandIn {
    public static void main(String[] worldIds) throws Exception {
        new ForceBlendClient().onInitializeClient();
        for (String levelId : worldIds) {
            boolean open = WorldOpenHandler.beforeWorldOpen(levelId);
            System.out.println(open ? "Opening world '" + levelId + "'" : "World '" + levelId + "' stays shut");
        }
        new ForceBlendServer().onInitializeServer();
        ModMenuApi modMenu = new ReflectiveModMenuLanguageAdapter().create(null, "forceblend", ModMenuApi.class);
        modMenu.getModConfigScreenFactory().create("title screen");
    }
}
