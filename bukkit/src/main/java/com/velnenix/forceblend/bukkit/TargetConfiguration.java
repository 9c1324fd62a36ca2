/*
 * Converts processing settings from either a YAML-style map or a properties file into a
 * ForceBlendConfig. properties() parses the text of each key that is present into Boolean, Long or
 * String values and passes them to processing(). A YAML map goes through the same processing()
 * checks, so both sources share defaults and range rules. worldNames validates a YAML worlds
 * value, and flag reads strict true/false properties for PreStartSettings.
 */
package com.velnenix.forceblend.bukkit;

import com.velnenix.forceblend.config.ForceBlendConfig;
import com.velnenix.forceblend.config.RunMode;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

final class TargetConfiguration {
	/**
	 * The keys both sources may set; PreStartSettings also uses this list to accept file keys and
	 * --key options.
	 */
	static final List<String> PROCESSING_KEYS = List.of(
			"automatic-processing", "automatic-backup", "detailed-logging",
			"maximum-chunks-per-run", "processing-threads", "run-mode");

	private TargetConfiguration() {
	}

	/**
	 * Accepts only a list in which every element is a String; an empty list passes and yields an
	 * empty result.
	 */
	static List<String> worldNames(Object value) {
		if (!(value instanceof List<?> entries)) {
			throw new IllegalArgumentException(
					"worlds must be a YAML list of directory names");
		}
		for (Object entry : entries) {
			if (!(entry instanceof String)) {
				throw new IllegalArgumentException(
						"Every worlds entry must be a string");
			}
		}
		return entries.stream().map(String.class::cast).toList();
	}

	/**
	 * Absent keys take the defaults shown here or from ForceBlendConfig.DEFAULTS. Flags must
	 * already be Boolean objects, so a YAML string such as "yes" fails.
	 */
	static ForceBlendConfig processing(Map<String, Object> values) {
		Object processing = values.getOrDefault("automatic-processing", true);
		Object verbose = values.getOrDefault("detailed-logging", false);
		Object backup = values.getOrDefault("automatic-backup", true);
		if (!(processing instanceof Boolean enabled)
				|| !(verbose instanceof Boolean detailed)
				|| !(backup instanceof Boolean)) {
			throw new IllegalArgumentException(
					"Processing and logging flags must be YAML booleans");
		}
		Object chunksValue = values.getOrDefault("maximum-chunks-per-run",
				ForceBlendConfig.DEFAULTS.maximumChunksPerRun());
		Object threadsValue = values.getOrDefault("processing-threads",
				ForceBlendConfig.DEFAULTS.processingThreads());
		// Text is compared after strip and lowercase, so " Unlimited " selects UNLIMITED_CHUNKS;
		// any other text fails in integer().
		long chunks = "unlimited".equals(normalize(chunksValue))
				? ForceBlendConfig.UNLIMITED_CHUNKS
				: integer(chunksValue, "maximum-chunks-per-run");
		long threads = List.of("all", "auto").contains(
				normalize(threadsValue)) ? ForceBlendConfig.ALL_AVAILABLE_THREADS
				: integer(threadsValue, "processing-threads");
		// The range check runs after keyword mapping, so "auto" and explicit numbers are bounded
		// the same way.
		if (threads < ForceBlendConfig.ALL_AVAILABLE_THREADS
				|| threads > ForceBlendConfig.MAX_CONFIGURED_THREADS) {
			throw new IllegalArgumentException(
					"processing-threads must be between 0 and 256");
		}
		// A missing run-mode falls back to once; non-string values normalize to an empty string
		// and are rejected.
		Object rawRunMode = normalize(values.getOrDefault("run-mode", "once"));
		RunMode runMode;
		if ("once".equals(rawRunMode)) {
			runMode = RunMode.ONCE;
		} else if ("every-open".equals(rawRunMode)) {
			runMode = RunMode.EVERY_OPEN;
		} else {
			throw new IllegalArgumentException(
					"run-mode must be once or every-open");
		}
		// Backups are mandatory before any server-side change, so automatic-backup is checked
		// but always on.
		return new ForceBlendConfig(enabled, true, detailed, chunks,
				(int) threads, runMode);
	}

	/**
	 * Keywords are mapped here so processing() sees Long values, which integer() accepts.
	 * Non-numeric counts throw NumberFormatException from Long.parseLong.
	 */
	static ForceBlendConfig properties(Properties properties) {
		Map<String, Object> values = new HashMap<>();
		for (String key : PROCESSING_KEYS) {
			if (!properties.containsKey(key)) {
				continue;
			}
			String value = properties.getProperty(key).strip()
					.toLowerCase(Locale.ROOT);
			switch (key) {
				// flag is called only for keys that are present, so its fallback is never used
				// here.
				case "automatic-processing", "automatic-backup", "detailed-logging" ->
						values.put(key, flag(properties, key, true));
				case "maximum-chunks-per-run" -> values.put(key,
						"unlimited".equals(value) ? ForceBlendConfig.UNLIMITED_CHUNKS
								: Long.parseLong(value));
				case "processing-threads" -> values.put(key,
						List.of("all", "auto").contains(value) ? ForceBlendConfig.ALL_AVAILABLE_THREADS
								: Long.parseLong(value));
				case "run-mode" -> values.put(key, value);
				default -> throw new IllegalArgumentException(
						"Unsupported processing key: " + key);
			}
		}
		return processing(values);
	}

	/**
	 * Absent keys return the fallback. Present ones must read true or false in any case, so "yes"
	 * or an empty value fails instead of silently reading as false.
	 */
	static boolean flag(Properties properties, String key, boolean fallback) {
		String value = properties.getProperty(key);
		if (value == null) {
			return fallback;
		}
		String normalized = value.strip().toLowerCase(Locale.ROOT);
		if (!List.of("true", "false").contains(normalized)) {
			throw new IllegalArgumentException(key + " must be true or false");
		}
		return Boolean.parseBoolean(normalized);
	}

	/**
	 * Returns an empty string for non-text values, so numbers never match a keyword and go on to
	 * integer().
	 */
	private static String normalize(Object value) {
		return value instanceof String text
				? text.strip().toLowerCase(Locale.ROOT) : "";
	}

	/**
	 * Accepts Integer and Long only, so fractional or quoted numbers are rejected.
	 */
	private static long integer(Object value, String name) {
		if (!(value instanceof Integer) && !(value instanceof Long)) {
			throw new IllegalArgumentException(name
					+ " must be a YAML integer");
		}
		return ((Number) value).longValue();
	}
}
