// Stand-in for a Bukkit server (it reports itself as CraftBukkit): a plain server that runs in the
// working folder. It loads plugins/*.jar by their plugin.yml (name, main, load), enables STARTUP
// plugins, loads the world named by level-name in server.properties (default "world"), enables
// POSTWORLD plugins, fires ServerLoadEvent, then runs until "stop" or the end of its input and
// disables its plugins. The Bukkit version is the system property bukkit.version.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager {
	private static final Logger LOGGER = Logger.getLogger("Server");

	private final Thread primaryThread = Thread.currentThread();
	private final Path folder = Path.of("").toAbsolutePath();
	private final String bukkitVersion;
	private final List<World> worlds = new ArrayList<>();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final List<String> loadOrders = new ArrayList<>();
	private final List<Listener> listeners = new ArrayList<>();
	private final List<Plugin> listenerOwners = new ArrayList<>();

	private StandInServer(String bukkitVersion) {
		this.bukkitVersion = bukkitVersion;
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
		String version = System.getProperty("bukkit.version");
		if (version == null) {
			System.err.println("Give the Bukkit version: java -Dbukkit.version=1.21.4-R0.1-SNAPSHOT -jar <this jar>");
			System.exit(1);
		}
		new StandInServer(version).run();
	}

	private void run() throws IOException {
		LOGGER.info("Starting CraftBukkit stand-in for Bukkit " + bukkitVersion + " in " + folder);
		loadPlugins();
		enablePlugins("STARTUP");
		String levelName = "world";
		Path properties = folder.resolve("server.properties");
		if (Files.isRegularFile(properties)) {
			Properties values = new Properties();
			try (Reader reader = Files.newBufferedReader(properties, StandardCharsets.UTF_8)) {
				values.load(reader);
			}
			levelName = values.getProperty("level-name", "world");
		}
		String worldName = levelName;
		World world = () -> worldName;
		worlds.add(world);
		fire(new WorldInitEvent(world));
		LOGGER.info("Loaded world " + worldName);
		fire(new WorldLoadEvent(world));
		enablePlugins("POSTWORLD");
		fire(new ServerLoadEvent(ServerLoadEvent.LoadType.STARTUP));
		LOGGER.info("Done; type stop to stop the server");

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = input.readLine(); line != null && !line.strip().equals("stop"); line = input.readLine()) {
			LOGGER.info("Unknown command: " + line);
		}
		LOGGER.info("Stopping the server");
		// Plugins are disabled in load order here, whereas Bukkit disables them in reverse order.
		for (JavaPlugin plugin : plugins) {
			disablePlugin(plugin);
		}
	}

	private void loadPlugins() throws IOException {
		Path pluginFolder = folder.resolve("plugins");
		if (!Files.isDirectory(pluginFolder)) {
			return;
		}
		List<Path> jars = new ArrayList<>();
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(pluginFolder, "*.jar")) {
			entries.forEach(jars::add);
		}
		// Plugins load in jar file-name order and the depend and softdepend entries of plugin.yml
		// are ignored, unlike Bukkit, which loads a plugin after those it depends on.
		jars.sort(null);
		for (Path jar : jars) {
			try {
				Map<String, Object> description;
				try (ZipFile zip = new ZipFile(jar.toFile());
						InputStream yaml = zip.getInputStream(zip.getEntry("plugin.yml"))) {
					description = new Yaml().load(yaml);
				}
				String name = (String) description.get("name");
				ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
				JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
						.getDeclaredConstructor()
						.newInstance();
				plugin.initialize(this, name, pluginFolder.resolve(name), jar.toFile());
				plugins.add(plugin);
				loadOrders.add(String.valueOf(description.getOrDefault("load", "POSTWORLD")));
				LOGGER.info("Loading " + name + " from " + jar.getFileName());
				plugin.onLoad();
			} catch (ReflectiveOperationException | RuntimeException exception) {
				LOGGER.log(Level.SEVERE, "Could not load " + jar.getFileName(), exception);
			}
		}
	}

	private void enablePlugins(String loadOrder) {
		for (int index = 0; index < plugins.size(); index++) {
			if (loadOrders.get(index).equals(loadOrder)) {
				LOGGER.info("Enabling " + plugins.get(index).getName());
				plugins.get(index).setEnabled(true);
			}
		}
	}

	private void fire(Event event) {
		for (int index = 0; index < listeners.size(); index++) {
			if (!listenerOwners.get(index).isEnabled()) {
				continue;
			}
			// Handlers run in registration order with no regard to priority, unlike Bukkit, which
			// calls them by EventPriority.
			for (Method method : listeners.get(index).getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listeners.get(index), event);
					} catch (IllegalAccessException | InvocationTargetException exception) {
						LOGGER.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
								+ " to " + listenerOwners.get(index).getName(), exception);
					}
				}
			}
		}
	}

	@Override
	public String getName() {
		return "CraftBukkit";
	}

	@Override
	public String getBukkitVersion() {
		return bukkitVersion;
	}

	@Override
	public List<World> getWorlds() {
		return List.copyOf(worlds);
	}

	@Override
	public File getWorldContainer() {
		return folder.toFile();
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public boolean isPrimaryThread() {
		return Thread.currentThread() == primaryThread;
	}

	@Override
	public Plugin[] getPlugins() {
		return plugins.toArray(Plugin[]::new);
	}

	@Override
	public void disablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) {
			LOGGER.info("Disabling " + plugin.getName());
			((JavaPlugin) plugin).setEnabled(false);
		}
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		// No check that the plugin is enabled, unlike Bukkit, which throws
		// IllegalPluginAccessException when a disabled plugin registers listeners.
		listeners.add(listener);
		listenerOwners.add(plugin);
	}
}
