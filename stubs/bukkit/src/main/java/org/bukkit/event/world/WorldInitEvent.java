// Stand-in for the Bukkit API: a world is being set up.
package org.bukkit.event.world;

import org.bukkit.World;

public class WorldInitEvent extends WorldEvent {
	public WorldInitEvent(World world) {
		super(world);
	}
}
