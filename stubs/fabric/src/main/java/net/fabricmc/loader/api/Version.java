// Stand-in for the Fabric Loader API: a mod's version.
package net.fabricmc.loader.api;

public interface Version {
	String getFriendlyString();
}
