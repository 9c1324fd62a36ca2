/*
 * Reduces a Bukkit API version to its text before the first hyphen, minus any trailing .build.N
 * suffix.
 */
package com.velnenix.forceblend.bukkit;

final class BukkitVersion {
    private BukkitVersion() {
    }

    static String minecraftVersion(String apiVersion) {
        return apiVersion.split("-", 2)[0].replaceFirst("\\.build\\.\\d+$", "");
    }
}
