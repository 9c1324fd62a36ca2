/*
 * Checks which game versions SupportedMinecraftVersions.profileFor accepts and the marker format
 * each gets: 1.18 releases the legacy old-noise format, and 1.19 up to 26.3 the section range.
 * Unlisted patch levels, pre-releases, the empty string, a number too large for an int, and null
 * are expected to throw IllegalArgumentException.
 */
package com.velnenix.forceblend.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SupportedMinecraftVersionsTest {
	@Test
	void supportedVersionsGetTheirMarkerFormat() {
		for (String version : new String[] {"1.18", "1.18.2"}) {
			assertEquals(BlendingDataFormat.LEGACY_OLD_NOISE, SupportedMinecraftVersions.profileFor(version).format());
		}
		for (String version : new String[] {"1.19", "1.20.3", "1.20.6", "1.21.11", "26.1.5", "26.2", "26.3"}) {
			assertEquals(BlendingDataFormat.SECTION_RANGE, SupportedMinecraftVersions.profileFor(version).format());
		}
	}

	@Test
	void otherVersionsAreRefused() {
		for (String version : new String[] {"1.17.1", "1.18.3", "1.19.5", "1.21.12", "26.2.1", "26.3.1", "26.4",
				"1.21.4-pre1", "", "99999999999.1"}) {
			assertThrows(IllegalArgumentException.class, () -> SupportedMinecraftVersions.profileFor(version), version);
		}
		assertThrows(IllegalArgumentException.class, () -> SupportedMinecraftVersions.profileFor(null));
	}
}
