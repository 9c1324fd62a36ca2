// Stand-in for the Bukkit API: a plugin's settings, read from YAML.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Paths here are plain map keys, unlike Bukkit's dotted section paths, and getValues ignores deep.
 */
public class FileConfiguration {
	private final Map<String, Object> values;

	public FileConfiguration(Map<String, Object> values) {
		this.values = values == null ? Map.of() : values;
	}

	public Object get(String path) {
		return values.get(path);
	}

	public Map<String, Object> getValues(boolean deep) {
		return new LinkedHashMap<>(values);
	}

	public boolean getBoolean(String path, boolean fallback) {
		return get(path) instanceof Boolean value ? value : fallback;
	}
}
