// Stand-in for the Mod Menu API: the entrypoint type whose factory opens a mod's settings.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
	default ConfigScreenFactory<?> getModConfigScreenFactory() {
		return parent -> null;
	}
}
