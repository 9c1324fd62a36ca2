package com.velnenix.forceblend.config;

import java.util.List;
import java.util.Objects;

/**
 * @param warnings invalid values ignored while loading the file
 */
public record ConfigLoadResult(ForceBlendConfig config, List<String> warnings) {
    public ConfigLoadResult {
        Objects.requireNonNull(config, "config");
        // Copied so the result cannot change afterwards; a null list or null entry throws.
        warnings = List.copyOf(Objects.requireNonNull(warnings, "warnings"));
    }
}
