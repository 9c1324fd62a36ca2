// Stand-in for the Fabric Loader API: the dedicated-server entrypoint type.
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
	void onInitializeServer();
}
