/*
 * Immutable tally of one processing pass. add sums every counter field by field into a new report,
 * and EMPTY, with all counters at zero, is the starting value for such a sum.
 */
package com.velnenix.forceblend.processing;

public record ProcessingReport(
		int regionFiles,
		int discoveredChunks,
		int frontierChunks,
		int preparedChunks,
		int repairedChunks,
		int skippedChunks,
		int alreadyPreparedChunks) {
	public static final ProcessingReport EMPTY = new ProcessingReport(0, 0, 0, 0, 0, 0, 0);

	public ProcessingReport add(ProcessingReport other) {
		return new ProcessingReport(
				regionFiles + other.regionFiles,
				discoveredChunks + other.discoveredChunks,
				frontierChunks + other.frontierChunks,
				preparedChunks + other.preparedChunks,
				repairedChunks + other.repairedChunks,
				skippedChunks + other.skippedChunks,
				alreadyPreparedChunks + other.alreadyPreparedChunks);
	}
}
