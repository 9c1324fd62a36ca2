package com.velnenix.forceblend.client.ui;

/// User's choice after reviewing the world analysis.
public enum WorldOpenDecision {
    /// Apply the affected chunks and enter.
    APPLY,
    /// Create a backup, apply the affected chunks, then enter.
    APPLY_WITH_BACKUP,
    /// Enter the world without changes.
    ENTER_UNCHANGED,
    /// Cancel opening the world.
    CANCEL
}
