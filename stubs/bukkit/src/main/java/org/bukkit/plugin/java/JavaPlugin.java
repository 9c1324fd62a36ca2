// Stand-in for the Bukkit API: the base class of a plugin's main class. The stand-in server hands
// each plugin its name, data folder plugins/<name>/, jar and a logger named after it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private String name;
	private Path dataFolder;
	private File jar;
	private Logger logger;
	private FileConfiguration config;
	private boolean enabled;

	/** Called by the server once, before onLoad. */
	public final void initialize(Server server, String name, Path dataFolder, File jar) {
		this.server = server;
		this.name = name;
		this.dataFolder = dataFolder;
		this.jar = jar;
		this.logger = Logger.getLogger(name);
	}

	public void onLoad() {
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public final Server getServer() {
		return server;
	}

	@Override
	public final String getName() {
		return name;
	}

	public final Logger getLogger() {
		return logger;
	}

	@Override
	public final boolean isEnabled() {
		return enabled;
	}

	/** Called by the server's plugin manager. */
	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	/** Copies the jar's config.yml into the data folder unless one is there. */
	public void saveDefaultConfig() {
		Path file = dataFolder.resolve("config.yml");
		if (Files.exists(file)) {
			return;
		}
		try (ZipFile zip = new ZipFile(jar); InputStream input = zip.getInputStream(zip.getEntry("config.yml"))) {
			Files.createDirectories(dataFolder);
			Files.copy(input, file);
		} catch (IOException exception) {
			throw new UncheckedIOException("Could not save config.yml of " + name, exception);
		}
		config = null;
	}

	/** The data folder's config.yml, or the jar's while there is none. */
	public FileConfiguration getConfig() {
		if (config == null) {
			Path file = dataFolder.resolve("config.yml");
			try (ZipFile zip = new ZipFile(jar);
					InputStream input = Files.exists(file)
							? Files.newInputStream(file)
							: zip.getInputStream(zip.getEntry("config.yml"))) {
				Map<String, Object> values = new Yaml().load(input);
				config = new FileConfiguration(values);
			} catch (IOException exception) {
				throw new UncheckedIOException("Could not read config.yml of " + name, exception);
			}
		}
		return config;
	}
}
