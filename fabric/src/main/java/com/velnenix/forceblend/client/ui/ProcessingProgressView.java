package com.velnenix.forceblend.client.ui;

import java.time.Duration;

/// Immutable snapshot of the current ForceBlend processing progress.
public record ProcessingProgressView(
        String phase,
        int completedRegions,
        int totalRegions,
        int completedChunks,
        int totalChunks,
        int affectedChunks,
        String currentRegion,
        Duration elapsed,
        Duration estimatedRemaining
) {
    /// Creates an immutable progress snapshot with safe fallback text.
    public ProcessingProgressView {
        // Fallback text keeps the labels from showing null or blank values.
        phase = phase == null || phase.isBlank() ? "Preparing world" : phase;
        currentRegion = currentRegion == null || currentRegion.isBlank()
                ? "Waiting..."
                : currentRegion;
        // Null durations become zero so chunksPerSecond can call toNanos.
        elapsed = elapsed == null ? Duration.ZERO : elapsed;
        estimatedRemaining = estimatedRemaining == null ? Duration.ZERO : estimatedRemaining;
    }

    /// Returns overall progress in the closed unit interval.
    public double fraction() {
        // Chunks are preferred, then regions, then 0. The clamp keeps overshoot in range, e.g. 5
        // of 4 gives 1.0.
        if (this.totalChunks > 0) {
            return clamp((double) this.completedChunks / this.totalChunks);
        }
        if (this.totalRegions > 0) {
            return clamp((double) this.completedRegions / this.totalRegions);
        }
        return 0.0;
    }

    /// Returns the average number of chunks processed per elapsed second.
    public double chunksPerSecond() {
        // Zero elapsed time yields 0 instead of dividing by zero.
        double seconds = this.elapsed.toNanos() / 1_000_000_000.0;
        return seconds > 0.0 ? this.completedChunks / seconds : 0.0;
    }

    /// Keeps a floating-point value inside the UI progress range.
    private static double clamp(double value) {
        return Math.max(0.0, Math.min(value, 1.0));
    }
}
