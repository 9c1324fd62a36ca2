/*
 * Runs the analyse-then-apply pipeline of WorldProcessor, and the one-pass RegionScanner.process,
 * on a world written by writeWorld in a temporary folder. The tests check the plan and report
 * counts, that analysis writes nothing and that a chunk limit defers the rest. They also check
 * that a region changed between analysis and apply is refused before any write, and that a 1.18
 * profile writes a different marker. Files are compared through contents(), whose keys carry each
 * file's modification time, so an unchanged key set means no file was touched or created.
 */
package com.velnenix.forceblend.processing;

import static com.velnenix.forceblend.processing.TestWorlds.GZIP;
import static com.velnenix.forceblend.processing.TestWorlds.ZLIB;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnenix.forceblend.version.SupportedMinecraftVersions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.querz.nbt.io.NBTSerializer;
import net.querz.nbt.io.NamedTag;
import net.querz.nbt.tag.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegionScannerTest {
	@TempDir
	Path world;

	/**
	 * r.0.0: a 16x16 square of full chunks, (0, 0) stored externally and (15, 15) already prepared;
	 * r.-1.0: an incomplete chunk with an unsafe marker and one without; r.5.5: an incomplete chunk.
	 */
	private Path writeWorld() throws IOException {
		Path regions = world.resolve("region");
		// Square index is x + 32 * z, so (15, 15) sits at 15 + 480 = 495 and (0, 0) at 0; both of
		// these entries are replaced below.
		Map<Integer, TestWorlds.Stored> square = TestWorlds.fullSquare(16);
		square.put(0, new TestWorlds.Stored(TestWorlds.chunk(0, 0, true), ZLIB, true));
		CompoundTag prepared = TestWorlds.chunk(15, 15, true);
		CompoundTag marker = new CompoundTag();
		marker.putInt("min_section", -4);
		marker.putInt("max_section", 20);
		prepared.put("blending_data", marker);
		// (15, 15) already carries a marker with the range -4 to 20 and is expected to stay
		// untouched, keeping its Heightmaps after apply.
		square.put(15 + 32 * 15, new TestWorlds.Stored(prepared, GZIP, false));
		TestWorlds.writeRegion(regions, 0, 0, square);
		// In r.-1.0, chunk (-1, 0) lands at index 31 because -1 & 31 is 31, and (-1, 1) at 31 + 32
		// = 63; the first is not full yet carries the marker, which apply is expected to remove as
		// a repair.
		CompoundTag unsafe = TestWorlds.chunk(-1, 0, false);
		unsafe.put("blending_data", marker);
		TestWorlds.writeRegion(regions, -1, 0, Map.of(
				31, new TestWorlds.Stored(unsafe, ZLIB, false),
				63, new TestWorlds.Stored(TestWorlds.chunk(-1, 1, false), TestWorlds.LZ4, false)));
		// Chunk (160, 160) falls in region 5, 5 since 160 / 32 is 5; this far region is expected
		// to be read but never written.
		TestWorlds.writeRegion(regions, 5, 5, Map.of(0, new TestWorlds.Stored(TestWorlds.chunk(160, 160, false), GZIP, false)));
		return regions;
	}

	private static Map<String, byte[]> contents(Path directory) throws IOException {
		Map<String, byte[]> files = new TreeMap<>();
		try (Stream<Path> paths = Files.list(directory)) {
			for (Path path : paths.toList()) {
				// The modification time in the key lets a key-set comparison catch a rewrite that
				// keeps the same bytes.
				files.put(path.getFileName() + "@" + Files.getLastModifiedTime(path), Files.readAllBytes(path));
			}
		}
		return files;
	}

	/**
	 * A prepared chunk carries the section-range marker and has lost its Heightmaps and isLightOn.
	 */
	private static void assertPrepared(CompoundTag chunk) {
		CompoundTag marker = chunk.getCompoundTag("blending_data");
		assertEquals(-4, marker.getInt("min_section"));
		assertEquals(20, marker.getInt("max_section"));
		assertFalse(chunk.containsKey("Heightmaps"));
		assertFalse(chunk.containsKey("isLightOn"));
	}

	private static void assertUntouched(CompoundTag chunk) {
		assertFalse(chunk.containsKey("blending_data"));
		assertTrue(chunk.containsKey("Heightmaps"));
	}

	@Test
	void analysisWritesNothingAndApplyPreparesTheFrontier() throws IOException {
		Path regions = writeWorld();
		Map<String, byte[]> before = contents(regions);
		byte[] farRegion = Files.readAllBytes(regions.resolve("r.5.5.mca"));
		List<ProcessingProgress> progress = new ArrayList<>();
		List<Object> events = new ArrayList<>();
		ProcessingProgressListener listener = new ProcessingProgressListener() {
			@Override
			public void onProgress(ProcessingProgress update) {
				progress.add(update);
			}

			@Override
			public void onRegionEvent(ProcessingRegionEvent event) {
				events.add(event);
			}

			@Override
			public void onChunkEvent(ChunkProcessingEvent event) {
				events.add(event);
			}
		};

		ProcessingPlan plan = WorldProcessor.analyze("test", world,
				SupportedMinecraftVersions.profileFor("1.21.4"), ProcessingOptions.DEFAULT, listener);
		// The 259 chunks are 256 in r.0.0, 2 in r.-1.0 and 1 in r.5.5; the first byte total covers
		// all three region files and the second leaves out r.5.5, which apply leaves byte for byte
		// unchanged.
		assertEquals(new ProcessingPlanSummary(3, 259, 252, 252, 252, 0, 2, 2,
				Files.size(regions.resolve("r.0.0.mca")) + Files.size(regions.resolve("r.-1.0.mca"))
						+ farRegion.length,
				Files.size(regions.resolve("r.0.0.mca")) + Files.size(regions.resolve("r.-1.0.mca"))), plan.summary());
		Map<String, byte[]> afterAnalysis = contents(regions);
		assertEquals(before.keySet(), afterAnalysis.keySet());
		before.forEach((name, bytes) -> assertArrayEquals(bytes, afterAnalysis.get(name), name));

		ProcessingReport report = WorldProcessor.apply(plan, listener);
		// 251 prepared plus 1 repaired make the 252 selected chunks; the repaired one is r.-1.0
		// index 31, which loses its marker but keeps its Heightmaps.
		assertEquals(new ProcessingReport(3, 259, 252, 251, 1, 6, 1), report);
		Map<Integer, CompoundTag> square = TestWorlds.readRegion(regions.resolve("r.0.0.mca"));
		assertPrepared(square.get(0));
		assertPrepared(square.get(1));
		assertPrepared(square.get(2));
		// Index 7 + 32 * 7, the middle of the square, is expected to stay unmarked.
		assertUntouched(square.get(7 + 32 * 7));
		assertTrue(square.get(15 + 32 * 15).containsKey("Heightmaps"));
		Map<Integer, CompoundTag> edge = TestWorlds.readRegion(regions.resolve("r.-1.0.mca"));
		assertFalse(edge.get(31).containsKey("blending_data"));
		assertTrue(edge.get(31).containsKey("Heightmaps"));
		assertUntouched(edge.get(63));
		assertArrayEquals(farRegion, Files.readAllBytes(regions.resolve("r.5.5.mca")));
		assertEquals(ProcessingPhase.COMPLETE, progress.get(progress.size() - 1).phase());
		assertTrue(progress.stream().anyMatch(update -> update.phase() == ProcessingPhase.ANALYSIS_COMPLETE));
		// This listener keeps the default detailedEventsEnabled, and no region or chunk events are
		// expected from analysis or apply.
		assertTrue(events.isEmpty());

		ProcessingPlan again = WorldProcessor.analyze("test", world,
				SupportedMinecraftVersions.profileFor("1.21.4"), ProcessingOptions.DEFAULT);
		assertEquals(0, again.summary().affectedChunks());
		// A second analysis finds nothing to do: the 251 chunks just prepared plus (15, 15) make
		// 252 already prepared.
		assertEquals(252, again.alreadyPreparedChunks());
	}

	@Test
	void chunkLimitDefersTheRestAndDetailedEventsArriveWhenAsked() throws IOException {
		Path regions = writeWorld();
		List<ChunkProcessingEvent> chunkEvents = new ArrayList<>();
		List<ProcessingRegionEvent> regionEvents = new ArrayList<>();
		ProcessingProgressListener listener = new ProcessingProgressListener() {
			@Override
			public void onProgress(ProcessingProgress update) {
			}

			@Override
			public boolean detailedEventsEnabled() {
				return true;
			}

			@Override
			public void onRegionEvent(ProcessingRegionEvent event) {
				regionEvents.add(event);
			}

			@Override
			public void onChunkEvent(ChunkProcessingEvent event) {
				chunkEvents.add(event);
			}
		};
		ProcessingPlan plan = WorldProcessor.analyze("test", world,
				SupportedMinecraftVersions.profileFor("1.21.4"), new ProcessingOptions(2, 10), listener);
		// A limit of 10 chunks selects 10 of the 252 and defers 242; with detailed events on,
		// analysis gives 259 chunk events, as many as there are chunks, and 6 region events.
		assertEquals(10, plan.summary().selectedChunks());
		assertEquals(242, plan.summary().deferredChunks());
		assertEquals(2, plan.summary().selectedRegions());
		assertEquals(259, chunkEvents.size());
		assertEquals(6, regionEvents.size());

		ProcessingReport report = WorldProcessor.apply(plan, listener);
		// The 10 selected are the repair at r.-1.0 index 31 plus r.0.0 indices 0 to 8, so index 8
		// is prepared and index 9 untouched, and apply adds exactly 10 APPLYING chunk events.
		assertEquals(9, report.preparedChunks());
		assertEquals(1, report.repairedChunks());
		assertEquals(259 - 10 - 1, report.skippedChunks());
		assertEquals(10, chunkEvents.stream().filter(event -> event.phase() == ProcessingPhase.APPLYING).count());
		assertEquals(RegionEventState.COMPLETED, regionEvents.get(regionEvents.size() - 1).state());
		Map<Integer, CompoundTag> square = TestWorlds.readRegion(regions.resolve("r.0.0.mca"));
		assertPrepared(square.get(8));
		assertUntouched(square.get(9));
		assertFalse(TestWorlds.readRegion(regions.resolve("r.-1.0.mca")).get(31).containsKey("blending_data"));
	}

	@Test
	void regionChangedAfterAnalysisIsRefusedBeforeAnythingIsWritten() throws IOException {
		Path regions = writeWorld();
		ProcessingPlan plan = WorldProcessor.analyze("test", world,
				SupportedMinecraftVersions.profileFor("1.21.4"), ProcessingOptions.DEFAULT);
		// The external payload of r.0.0 changes; r.-1.0, checked first, is unchanged but not written.
		CompoundTag changed = TestWorlds.chunk(0, 0, true);
		// The extra key changes the external c.0.0.mcc payload after analysis without touching
		// r.0.0.mca itself.
		changed.putInt("changed", 1);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		try (OutputStream compressed = RegionCompression.ZLIB.compress(payload)) {
			new NBTSerializer(false).toStream(new NamedTag("", changed), compressed);
		}
		Files.write(regions.resolve("c.0.0.mcc"), payload.toByteArray());
		Map<String, byte[]> before = contents(regions);

		// Apply is expected to fail naming r.0.0.mca and leave every file's bytes and modification
		// time as they were.
		IOException failure = assertThrows(IOException.class, () -> WorldProcessor.apply(plan));
		assertTrue(failure.getMessage().contains("r.0.0.mca"), failure.getMessage());
		Map<String, byte[]> after = contents(regions);
		assertEquals(before.keySet(), after.keySet());
		before.forEach((name, bytes) -> assertArrayEquals(bytes, after.get(name), name));

		Path edge = regions.resolve("r.-1.0.mca");
		ProcessingPlan again = WorldProcessor.analyze("test", world,
				SupportedMinecraftVersions.profileFor("1.21.4"), ProcessingOptions.DEFAULT);
		// Only the modification time of r.-1.0 moves, by 5 seconds, with the bytes unchanged; a
		// fresh plan is still refused, so a time change alone counts as a change.
		Files.setLastModifiedTime(edge, FileTime.fromMillis(Files.getLastModifiedTime(edge).toMillis() + 5_000));
		failure = assertThrows(IOException.class, () -> WorldProcessor.apply(again));
		assertTrue(failure.getMessage().contains("r.-1.0.mca"), failure.getMessage());
	}

	@Test
	void processReachesTheSameResultInOnePass() throws IOException {
		Path regions = writeWorld();
		// process takes the region folder itself, where WorldProcessor takes the world folder, and
		// is expected to give the same report as analyze followed by apply.
		ProcessingReport report = RegionScanner.process("test", regions, SupportedMinecraftVersions.profileFor("1.21.4"));
		assertEquals(new ProcessingReport(3, 259, 252, 251, 1, 6, 1), report);
		assertPrepared(TestWorlds.readRegion(regions.resolve("r.0.0.mca")).get(0));
		assertFalse(TestWorlds.readRegion(regions.resolve("r.-1.0.mca")).get(31).containsKey("blending_data"));
	}

	@Test
	void legacyProfileWritesTheOldNoiseMarker() throws IOException {
		Path regions = world.resolve("region");
		TestWorlds.writeRegion(regions, 0, 0, TestWorlds.fullSquare(2));
		ProcessingReport report = WorldProcessor.process("test", world, SupportedMinecraftVersions.profileFor("1.18.2"));
		assertEquals(4, report.preparedChunks());
		// Index 33 is chunk (1, 1); under a 1.18.2 profile it gets old_noise and no section range.
		CompoundTag chunk = TestWorlds.readRegion(regions.resolve("r.0.0.mca")).get(33);
		assertTrue(chunk.getCompoundTag("blending_data").getBoolean("old_noise"));
		assertFalse(chunk.getCompoundTag("blending_data").containsKey("min_section"));
	}

	@Test
	void worldWithoutRegionsGivesAnEmptyPlan() throws IOException {
		ProcessingPlan plan = WorldProcessor.analyze("test", world,
				SupportedMinecraftVersions.profileFor("1.21.4"), ProcessingOptions.DEFAULT);
		assertEquals(0, plan.summary().regionFiles());
		// With no region folder the plan is empty and apply gives a report equal to the empty one
		// plus all zeros.
		assertEquals(ProcessingReport.EMPTY.add(new ProcessingReport(0, 0, 0, 0, 0, 0, 0)), WorldProcessor.apply(plan));
	}
}
