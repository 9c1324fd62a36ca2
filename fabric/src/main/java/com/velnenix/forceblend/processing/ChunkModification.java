/*
 * Outcomes of one chunk pass; changed() is true only for PREPARED and REPAIRED_UNSAFE_MARKER, the
 * two outcomes that alter the chunk tag.
 */
package com.velnenix.forceblend.processing;

public enum ChunkModification {
	PREPARED(true),
	REPAIRED_UNSAFE_MARKER(true),
	ALREADY_PREPARED(false),
	SKIPPED_INCOMPLETE(false),
	SKIPPED_NOT_SELECTED(false),
	SKIPPED_NATIVE_MIGRATION(false);

	private final boolean changed;

	ChunkModification(boolean changed) {
		this.changed = changed;
	}

	public boolean changed() {
		return changed;
	}
}
