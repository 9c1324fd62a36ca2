// Stand-in for the Fabric Loader API: the game folder is the working folder, and the only mod known
// is "minecraft", whose version is the system property minecraft.version (absent when unset).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

public interface FabricLoader {
	static FabricLoader getInstance() {
		return new FabricLoader() {
		};
	}

	default Path getGameDir() {
		return Path.of("").toAbsolutePath();
	}

	default Optional<ModContainer> getModContainer(String id) {
		String version = System.getProperty("minecraft.version");
		if (!"minecraft".equals(id) || version == null) {
			return Optional.empty();
		}
		ModContainer minecraft = () -> () -> () -> version;
		return Optional.of(minecraft);
	}
}
