package com.velnenix.forceblend.client.ui;

/// User's response to the pre-analysis prompt.
public enum PreAnalysisDecision {
    /// Analyze the world before opening it.
    ANALYZE,
    /// Enter the world without changes.
    ENTER_UNCHANGED,
    /// Cancel opening the world.
    CANCEL
}
