package com.velnenix.forceblend.processing;

/**
 * Receives region-level progress as well as the opt-in detailed chunk and region event streams.
 */
@FunctionalInterface
public interface ProcessingProgressListener {
	ProcessingProgressListener NO_OP = progress -> {
	};

	void onProgress(ProcessingProgress progress);

	/** Whether the detailed region and chunk events should be delivered. */
	default boolean detailedEventsEnabled() {
		return false;
	}

	default void onRegionEvent(ProcessingRegionEvent event) {
	}

	default void onChunkEvent(ChunkProcessingEvent event) {
	}
}
