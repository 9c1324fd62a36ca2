// Stand-in for the Mod Menu API: makes a settings screen over the parent screen.
package com.terraformersmc.modmenu.api;

@FunctionalInterface
public interface ConfigScreenFactory<S> {
	S create(Object parent);
}
