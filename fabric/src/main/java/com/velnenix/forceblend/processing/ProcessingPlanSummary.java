/*
 * Plan totals whose constructor rejects negatives and keeps them consistent. Selected chunks never
 * exceed affected chunks, deferred equals affected minus selected, selected regions stay at or
 * below affected regions and region files, and selected bytes stay at or below analyzed bytes.
 */
package com.velnenix.forceblend.processing;

public record ProcessingPlanSummary(
	int regionFiles,
	int discoveredChunks,
	int frontierChunks,
	int affectedChunks,
	int selectedChunks,
	int deferredChunks,
	int affectedRegions,
	int selectedRegions,
	long analyzedRegionBytes,
	long selectedRegionBytes) {

	public ProcessingPlanSummary {
		if (regionFiles < 0 || discoveredChunks < 0 || frontierChunks < 0 || affectedChunks < 0
			|| selectedChunks < 0 || deferredChunks < 0 || affectedRegions < 0 || selectedRegions < 0
			|| analyzedRegionBytes < 0L || selectedRegionBytes < 0L) {
			throw new IllegalArgumentException("Processing plan totals must not be negative");
		}
		// Example: 120 affected and 100 selected require exactly 20 deferred; 19 or 21 throws.
		if (selectedChunks > affectedChunks || deferredChunks != affectedChunks - selectedChunks) {
			throw new IllegalArgumentException("Selected and deferred chunk totals are inconsistent");
		}
		if (selectedRegions > affectedRegions || affectedRegions > regionFiles) {
			throw new IllegalArgumentException("Region selection totals are inconsistent");
		}
		if (selectedRegionBytes > analyzedRegionBytes) {
			throw new IllegalArgumentException("Selected region bytes exceed analyzed bytes");
		}
	}
}
