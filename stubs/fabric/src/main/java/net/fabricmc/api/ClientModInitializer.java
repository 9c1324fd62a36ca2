// Stand-in for the Fabric Loader API: the client entrypoint type.
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
