package com.velnenix.forceblend.backup;

import java.io.IOException;

/** Indicates that a world backup was cooperatively cancelled. */
public final class BackupCancelledException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * This extends IOException, so callers that already handle backup I/O failures also catch
     * cancellation.
     */
    public BackupCancelledException() {
        super("World backup was cancelled");
    }
}
