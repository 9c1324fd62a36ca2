/*
 * Lifecycle states carried by ProcessingRegionEvent for one region file.
 */
package com.velnenix.forceblend.processing;

public enum RegionEventState {
	STARTED,
	COMPLETED,
	FAILED
}
