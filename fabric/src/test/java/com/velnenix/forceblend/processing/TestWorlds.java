/*
 * Builds and reads the region files the scanner processes, and also writes level.dat and clears
 * folders for tests. writeRegion lays out two 4096-byte header tables, chunk locations and then
 * timestamps, and stores each chunk from sector 2 on as a 4-byte length, a compression byte and
 * the compressed NBT. An external chunk keeps only the compression byte, flagged with 0x80, and
 * its payload goes to a c.<x>.<z>.mcc file beside the region. readRegion walks the location table
 * and undoes these steps, so a map written and read back keeps its indices.
 */
package com.velnenix.forceblend.processing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.querz.nbt.io.NBTDeserializer;
import net.querz.nbt.io.NBTSerializer;
import net.querz.nbt.io.NamedTag;
import net.querz.nbt.tag.ArrayTag;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.ListTag;

/** Writes and reads the small worlds the tests run on. */
public final class TestWorlds {
	/**
	 * Stored compression bytes, passed to RegionCompression.fromStoredByte when writing and
	 * reading.
	 */
	public static final int GZIP = 1;
	public static final int ZLIB = 2;
	public static final int UNCOMPRESSED = 3;
	public static final int LZ4 = 4;

	private TestWorlds() {
	}

	/** A chunk of a 1.21 world, full or still generating, with heightmaps and light. */
	public static CompoundTag chunk(int x, int z, boolean full) {
		CompoundTag chunk = new CompoundTag();
		chunk.putInt("DataVersion", 3953);
		chunk.putInt("xPos", x);
		chunk.putInt("zPos", z);
		chunk.putString("Status", full ? "minecraft:full" : "minecraft:noise");
		ListTag<CompoundTag> sections = new ListTag<>(10);
		CompoundTag section = new CompoundTag();
		section.putByte("Y", (byte) -4);
		sections.add(section);
		chunk.put("sections", sections);
		CompoundTag heightmaps = new CompoundTag();
		heightmaps.put("WORLD_SURFACE", new ArrayTag<>(12, new long[37]));
		chunk.put("Heightmaps", heightmaps);
		chunk.putBoolean("isLightOn", true);
		return chunk;
	}

	/**
	 * One chunk to write: its tag, its compression byte, and whether its payload goes to an
	 * external .mcc file.
	 */
	public record Stored(CompoundTag tag, int compression, boolean external) {
	}

	/** Full chunks at 0..size-1 on both axes in r.0.0.mca, compressions taking turns. */
	public static Map<Integer, Stored> fullSquare(int size) {
		Map<Integer, Stored> chunks = new TreeMap<>();
		int[] compressions = {ZLIB, GZIP, LZ4, UNCOMPRESSED};
		for (int z = 0; z < size; z++) {
			for (int x = 0; x < size; x++) {
				// Index is x + 32 * z; compressions cycle on (x + z) % 4, so (0, 0) is ZLIB, (1,
				// 0) GZIP, (1, 1) LZ4 and (3, 0) uncompressed.
				chunks.put(x + 32 * z, new Stored(chunk(x, z, true), compressions[(x + z) % 4], false));
			}
		}
		return chunks;
	}

	public static Path writeRegion(Path regionDirectory, int regionX, int regionZ, Map<Integer, Stored> chunks)
			throws IOException {
		Files.createDirectories(regionDirectory);
		Path regionFile = regionDirectory.resolve("r." + regionX + "." + regionZ + ".mca");
		try (RandomAccessFile output = new RandomAccessFile(regionFile.toFile(), "rw")) {
			// The two header tables come first; chunks are packed from sector 2 in the map's
			// iteration order.
			output.setLength(8192);
			int sector = 2;
			for (Map.Entry<Integer, Stored> entry : chunks.entrySet()) {
				Stored stored = entry.getValue();
				ByteArrayOutputStream payload = new ByteArrayOutputStream();
				try (OutputStream compressed = RegionCompression.fromStoredByte(stored.compression()).compress(payload)) {
					new NBTSerializer(false).toStream(new NamedTag("", stored.tag()), compressed);
				}
				byte[] bytes = payload.toByteArray();
				output.seek(sector * 4096L);
				if (stored.external()) {
					output.writeInt(1);
					// The length counts only the compression byte, so the region holds no payload
					// and readRegion fetches the .mcc file, named here from the chunk's own xPos
					// and zPos.
					output.writeByte(stored.compression() | 0x80);
					Files.write(regionDirectory.resolve("c." + stored.tag().getInt("xPos") + "."
							+ stored.tag().getInt("zPos") + ".mcc"), bytes);
				} else {
					// The length includes the compression byte, hence the + 1.
					output.writeInt(bytes.length + 1);
					output.writeByte(stored.compression());
					output.write(bytes);
				}
				// Sectors round up the payload plus its 5 header bytes: a 300-byte payload needs
				// (300 + 5 + 4095) / 4096 = 1 sector.
				int sectors = stored.external() ? 1 : (bytes.length + 5 + 4095) / 4096;
				output.seek(entry.getKey() * 4L);
				// The start sector goes in the upper 24 bits and the sector count in the low 8, so
				// sector 2 with 1 sector is 0x201.
				output.writeInt(sector << 8 | sectors);
				output.seek(4096 + entry.getKey() * 4L);
				output.writeInt(1_700_000_000);
				sector += sectors;
			}
			output.setLength(sector * 4096L);
		}
		return regionFile;
	}

	/** Every chunk of a region, by index, decoded. */
	public static Map<Integer, CompoundTag> readRegion(Path regionFile) throws IOException {
		Map<Integer, CompoundTag> chunks = new TreeMap<>();
		try (RandomAccessFile input = new RandomAccessFile(regionFile.toFile(), "r")) {
			for (int index = 0; index < 1024; index++) {
				input.seek(index * 4L);
				int location = input.readInt();
				// A zero location marks an absent chunk.
				if (location == 0) {
					continue;
				}
				input.seek((location >>> 8) * 4096L);
				int length = input.readInt();
				int compression = input.readUnsignedByte();
				// length - 1 leaves out the compression byte; for an external chunk this reads
				// nothing.
				byte[] payload = new byte[length - 1];
				input.readFully(payload);
				if ((compression & 0x80) != 0) {
					payload = Files.readAllBytes(regionFile.resolveSibling("c." + readName(regionFile, index) + ".mcc"));
				}
				try (InputStream decompressed = RegionCompression.fromStoredByte(compression)
						.decompress(new ByteArrayInputStream(payload))) {
					chunks.put(index, (CompoundTag) new NBTDeserializer(false).fromStream(decompressed).getTag());
				}
			}
		}
		return chunks;
	}

	private static String readName(Path regionFile, int index) {
		String[] parts = regionFile.getFileName().toString().split("\\.");
		// Rebuilds chunk coordinates from the region name and the index: in r.-1.0.mca, index 31
		// gives x = -32 + 31 = -1 and z = 0, so c.-1.0.mcc.
		return (Integer.parseInt(parts[1]) * 32 + (index & 31)) + "." + (Integer.parseInt(parts[2]) * 32 + (index >>> 5));
	}

	/** Removes what an earlier run left in a folder the tests reuse. */
	public static void delete(Path directory) throws IOException {
		if (Files.exists(directory)) {
			try (Stream<Path> paths = Files.walk(directory)) {
				// Reverse order puts children before their folders, so each folder is empty when
				// it is deleted.
				for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
					Files.delete(path);
				}
			}
		}
	}

	/** A gzip level.dat naming the game version. */
	public static void writeLevelDat(Path world, String version) throws IOException {
		CompoundTag versionTag = new CompoundTag();
		versionTag.putString("Name", version);
		CompoundTag data = new CompoundTag();
		data.put("Version", versionTag);
		data.putInt("DataVersion", 3953);
		CompoundTag root = new CompoundTag();
		root.put("Data", data);
		Files.createDirectories(world);
		try (OutputStream output = Files.newOutputStream(world.resolve("level.dat"))) {
			new NBTSerializer(true).toStream(new NamedTag("", root), output);
		}
	}
}
