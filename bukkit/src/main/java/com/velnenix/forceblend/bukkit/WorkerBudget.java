/*
 * Sizes the worker pool from a requested thread count, the processor count and a heap size in MiB.
 * configured reads the heap from a system property, which defaults to 512 and must lie in
 * 256–4096. forHeap then caps the threads by both the processor count and the memory.
 */
package com.velnenix.forceblend.bukkit;

record WorkerBudget(int heapMiB, int threads) {
	static final String HEAP_PROPERTY = "forceblend.workerHeapMiB";

	static WorkerBudget configured(int requestedThreads, int processors) {
		String value = System.getProperty(HEAP_PROPERTY, "512");
		int heap;
		try {
			heap = Integer.parseInt(value);
		} catch (NumberFormatException exception) {
			throw new IllegalArgumentException(HEAP_PROPERTY
					+ " must be an integer from 256 to 4096", exception);
		}
		if (heap < 256 || heap > 4_096) {
			throw new IllegalArgumentException(HEAP_PROPERTY
					+ " must be between 256 and 4096");
		}
		return forHeap(requestedThreads, processors, heap);
	}

	static WorkerBudget forHeap(int requestedThreads, int processors,
			int heapMiB) {
		if (requestedThreads < 0 || processors < 1 || heapMiB < 1) {
			throw new IllegalArgumentException(
					"Invalid worker resource budget");
		}
		// Zero means use every processor, and larger requests are cut to the processor count. For
		// example, 0 threads on 8 processors with 512 MiB gives min(8, (512 - 256) / 128 = 2) = 2
		// workers; at 256 MiB the memory limit still floors at 1.
		int requested = requestedThreads == 0 ? processors
				: Math.min(requestedThreads, processors);
		// 256 MiB base overhead, then one worker per 128 MiB
		int memoryLimit = Math.max(1, (heapMiB - 256) / 128);
		return new WorkerBudget(heapMiB, Math.min(requested, memoryLimit));
	}
}
