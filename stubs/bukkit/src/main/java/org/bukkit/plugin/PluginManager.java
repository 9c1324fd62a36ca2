// Stand-in for the Bukkit API: the plugins of the server and their event listeners.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
	Plugin[] getPlugins();

	void disablePlugin(Plugin plugin);

	void registerEvents(Listener listener, Plugin plugin);
}
