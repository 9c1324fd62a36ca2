// Stand-in for the net.querz NBT library: reads one named big-endian NBT tag, gzip-compressed when
// constructed with true.
package net.querz.nbt.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import net.querz.nbt.tag.ArrayTag;
import net.querz.nbt.tag.ByteTag;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.IntTag;
import net.querz.nbt.tag.ListTag;
import net.querz.nbt.tag.NumberTag;
import net.querz.nbt.tag.StringTag;
import net.querz.nbt.tag.Tag;

/**
 * Reads the tag tree by recursing through read with a depth counter. Unlike the library, short,
 * long, float and double values come back as plain NumberTag, and byte, int and long arrays come
 * back as ArrayTag, rather than as their own tag classes. So instanceof checks against those
 * library classes will not match.
 */
public class NBTDeserializer {
	static final int MAX_DEPTH = 512;

	private final boolean compressed;

	public NBTDeserializer(boolean compressed) {
		this.compressed = compressed;
	}

	public NamedTag fromStream(InputStream stream) throws IOException {
		DataInputStream input = new DataInputStream(compressed ? new GZIPInputStream(stream) : stream);
		int id = input.readUnsignedByte();
		if (id == 0) {
			throw new IOException("Root tag is an end tag");
		}
		String name = input.readUTF();
		return new NamedTag(name, read(input, id, 0));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Tag<?> read(DataInputStream input, int id, int depth) throws IOException {
		if (depth > MAX_DEPTH) {
			throw new IOException("NBT nesting exceeds " + MAX_DEPTH);
		}
		switch (id) {
			case 1: return new ByteTag(input.readByte());
			case 2: return new NumberTag<>(2, input.readShort());
			case 3: return new IntTag(input.readInt());
			case 4: return new NumberTag<>(4, input.readLong());
			case 5: return new NumberTag<>(5, input.readFloat());
			case 6: return new NumberTag<>(6, input.readDouble());
			case 7: {
				byte[] values = new byte[length(input)];
				input.readFully(values);
				return new ArrayTag<>(7, values);
			}
			case 8: return new StringTag(input.readUTF());
			case 9: {
				int elementId = input.readUnsignedByte();
				int size = input.readInt();
				ListTag list = new ListTag<>(elementId);
				for (int index = 0; index < size; index++) {
					list.add(read(input, elementId, depth + 1));
				}
				return list;
			}
			case 10: {
				CompoundTag compound = new CompoundTag();
				for (int childId = input.readUnsignedByte(); childId != 0; childId = input.readUnsignedByte()) {
					String key = input.readUTF();
					compound.put(key, read(input, childId, depth + 1));
				}
				return compound;
			}
			case 11: {
				int[] values = new int[length(input)];
				for (int index = 0; index < values.length; index++) {
					values[index] = input.readInt();
				}
				return new ArrayTag<>(11, values);
			}
			case 12: {
				long[] values = new long[length(input)];
				for (int index = 0; index < values.length; index++) {
					values[index] = input.readLong();
				}
				return new ArrayTag<>(12, values);
			}
			default: throw new IOException("Unknown NBT tag type " + id);
		}
	}

	private static int length(DataInputStream input) throws IOException {
		int length = input.readInt();
		if (length < 0) {
			throw new IOException("Negative NBT array length " + length);
		}
		return length;
	}
}
