/*
 * Holds the counts and estimated duration of one pre-analysis. Construction rejects any negative
 * count with an IllegalArgumentException.
 */
package com.velnenix.forceblend.client.ui;

import java.time.Duration;

/// Immutable summary of one ForceBlend pre-analysis.
public record WorldAnalysisView(
        int affectedChunks,
        int selectedChunks,
        int deferredChunks,
        int affectedRegions,
        int scannedChunks,
        Duration estimatedDuration
) {
    /// Creates a validated analysis-summary snapshot.
    public WorldAnalysisView {
        if (affectedChunks < 0 || selectedChunks < 0 || deferredChunks < 0
                || affectedRegions < 0 || scannedChunks < 0) {
            throw new IllegalArgumentException("World analysis values cannot be negative");
        }
        // A null estimate becomes zero, so readers of estimatedDuration never see null.
        estimatedDuration = estimatedDuration == null ? Duration.ZERO : estimatedDuration;
    }
}
