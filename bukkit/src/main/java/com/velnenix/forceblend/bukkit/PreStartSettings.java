/*
 * Builds the pre-start settings by merging a properties file with command-line options. load first
 * picks the settings file: an explicit --settings path, or one of two default names in the world
 * container. It reads the file as UTF-8, rejects unknown keys, and then lets --<processing-key>
 * options override the file's values. The container becomes a real path, and the world list comes
 * from explicit arguments or from the file. TargetConfiguration turns the processing keys and
 * flags into typed values.
 */
package com.velnenix.forceblend.bukkit;

import com.velnenix.forceblend.config.ForceBlendConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

record PreStartSettings(Path container, List<String> worlds, String version,
		ForceBlendConfig processing, boolean preparationEnabled,
		boolean analysisEnabled, boolean accepted) {

	static final String FILE_NAME =
			"forceblend-settings-and-acceptance.properties";
	static final String LEGACY_FILE_NAME = "forceblend-prestart.properties";

	static PreStartSettings load(Map<String, String> options,
			List<String> explicitWorlds) throws IOException {
		// An explicit --settings path wins; otherwise the default name is looked up in
		// --world-container, or in the working directory when that option is absent.
		Path file = options.containsKey("--settings")
				? Path.of(options.get("--settings"))
				: defaultFile(Path.of(options.getOrDefault(
						"--world-container", ".")));
		file = file.toAbsolutePath().normalize();
		Properties properties = new Properties();
		// A missing default file is allowed and leaves every setting at its fallback, but a
		// missing explicit file is an error.
		if (options.containsKey("--settings")
				&& !Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Explicit settings file does not exist: "
					+ file);
		}
		if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			// NOFOLLOW_LINKS makes a symbolic link count as not regular, so a linked settings file
			// is refused rather than read.
			if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
				throw new IOException(
						"Settings must be a regular, unlinked file: " + file);
			}
			try (BufferedReader input =
					Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				properties.load(input);
			}
		}
		// Indexed keys must look like worlds.0 or worlds.N without leading zeros, so worlds.01 or
		// worlds.x fail here, and worldNames can parse the suffix without further checks.
		for (String key : properties.stringPropertyNames()) {
			if (TargetConfiguration.PROCESSING_KEYS.contains(key)
					|| List.of("accept-world-preparation", "analysis-enabled",
							"preparation-enabled", "worlds", "world-container",
							"minecraft-version").contains(key)
					|| key.matches("worlds\\.(0|[1-9][0-9]*)")) {
				continue;
			}
			throw new IllegalArgumentException("Unknown setting: " + key);
		}
		// Only options whose name after -- is a processing key are copied over the file values;
		// --action is accepted but not used here, and any other key fails.
		for (Map.Entry<String, String> option : options.entrySet()) {
			String key = option.getKey();
			if (key.startsWith("--")
					&& TargetConfiguration.PROCESSING_KEYS.contains(
							key.substring(2))) {
				properties.setProperty(key.substring(2), option.getValue());
			} else if (!List.of("--settings", "--world-container",
					"--minecraft-version", "--action").contains(key)) {
				throw new IllegalArgumentException("Unknown option: " + key);
			}
		}
		// A world-container taken from the file is resolved against the settings file's own
		// directory, while the option is used as given.
		Path container = options.containsKey("--world-container")
				? Path.of(options.get("--world-container"))
				: file.getParent().resolve(properties.getProperty(
						"world-container", "."));
		List<String> worlds = explicitWorlds.isEmpty()
				? worldNames(properties) : List.copyOf(explicitWorlds);
		// toRealPath requires the container to exist and resolves its links; the version option
		// overrides the file value. Preparation defaults on, while analysis and acceptance default
		// off.
		return new PreStartSettings(container.toRealPath(), worlds,
				options.getOrDefault("--minecraft-version",
						properties.getProperty("minecraft-version", "")).strip(),
				TargetConfiguration.properties(properties),
				TargetConfiguration.flag(properties,
						"preparation-enabled", true),
				TargetConfiguration.flag(properties,
						"analysis-enabled", false),
				TargetConfiguration.flag(properties,
						"accept-world-preparation", false));
	}

	/**
	 * Refuses to choose when both the current and legacy names exist; if neither exists, the
	 * current name is returned and load treats it as absent.
	 */
	private static Path defaultFile(Path directory) throws IOException {
		Path current = directory.resolve(FILE_NAME);
		Path legacy = directory.resolve(LEGACY_FILE_NAME);
		if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
				&& Files.exists(legacy, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Both settings filenames exist; keep one or "
					+ "select a file explicitly with --settings");
		}
		return Files.exists(current, LinkOption.NOFOLLOW_LINKS) ? current
				: Files.exists(legacy, LinkOption.NOFOLLOW_LINKS) ? legacy
				: current;
	}

	/**
	 * Reads world names from either indexed keys or a comma list, never both. The TreeMap orders
	 * by numeric index, so worlds.10 follows worlds.2, and gaps are allowed. The list "a, b,"
	 * yields "a", "b" and a trailing blank entry, because split with -1 keeps empty fields.
	 */
	private static List<String> worldNames(Properties properties) {
		Map<Integer, String> indexed = new TreeMap<>();
		for (String key : properties.stringPropertyNames()) {
			if (!key.startsWith("worlds.")) {
				continue;
			}
			indexed.put(Integer.parseInt(key.substring(7)),
					properties.getProperty(key));
		}
		String list = properties.getProperty("worlds", "");
		if (!indexed.isEmpty()) {
			if (!list.isBlank()) {
				throw new IllegalArgumentException(
						"Use worlds or worlds.N, not both");
			}
			return List.copyOf(indexed.values());
		}
		return list.isBlank() ? List.of()
				: Arrays.stream(list.split(",", -1)).map(String::strip).toList();
	}
}
