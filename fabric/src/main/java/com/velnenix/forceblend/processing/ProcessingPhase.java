/*
 * Stages reported in progress and event objects, from analysis through completion.
 */
package com.velnenix.forceblend.processing;

public enum ProcessingPhase {
	ANALYZING,
	ANALYSIS_COMPLETE,
	VALIDATING,
	APPLYING,
	COMPLETE
}
