// Stand-in for the Bukkit API: the running server, as plugins see it.
package org.bukkit;

import java.io.File;
import java.util.List;

import org.bukkit.plugin.PluginManager;

public interface Server {
	String getName();

	String getBukkitVersion();

	List<World> getWorlds();

	File getWorldContainer();

	PluginManager getPluginManager();

	boolean isPrimaryThread();
}
