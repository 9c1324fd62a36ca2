// Stand-in for the net.querz NBT library: writes one named big-endian NBT tag, gzip-compressed when
// constructed with true.
package net.querz.nbt.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.querz.nbt.tag.ListTag;
import net.querz.nbt.tag.Tag;

/**
 * Writes each tag by switching on its ID and casting its value. A stub NumberTag or ArrayTag whose
 * value type does not match its ID fails with ClassCastException partway through the stream.
 * Nesting deeper than 512 fails with IOException.
 */
public class NBTSerializer {
	private final boolean compressed;

	public NBTSerializer(boolean compressed) {
		this.compressed = compressed;
	}

	/** Finishes the gzip stream but leaves the given stream open. */
	public void toStream(NamedTag namedTag, OutputStream stream) throws IOException {
		GZIPOutputStream gzip = compressed ? new GZIPOutputStream(stream) : null;
		DataOutputStream output = new DataOutputStream(gzip == null ? stream : gzip);
		output.writeByte(namedTag.getTag().getID());
		output.writeUTF(namedTag.getName() == null ? "" : namedTag.getName());
		write(output, namedTag.getTag(), 0);
		output.flush();
		if (gzip != null) {
			gzip.finish();
		}
	}

	private static void write(DataOutputStream output, Tag<?> tag, int depth) throws IOException {
		if (depth > NBTDeserializer.MAX_DEPTH) {
			throw new IOException("NBT nesting exceeds " + NBTDeserializer.MAX_DEPTH);
		}
		Object value = tag.getValue();
		switch (tag.getID()) {
			case 1 -> output.writeByte((Byte) value);
			case 2 -> output.writeShort((Short) value);
			case 3 -> output.writeInt((Integer) value);
			case 4 -> output.writeLong((Long) value);
			case 5 -> output.writeFloat((Float) value);
			case 6 -> output.writeDouble((Double) value);
			case 7 -> {
				output.writeInt(((byte[]) value).length);
				output.write((byte[]) value);
			}
			case 8 -> output.writeUTF((String) value);
			case 9 -> {
				ListTag<?> list = (ListTag<?>) tag;
				output.writeByte(list.getElementID());
				output.writeInt(list.size());
				for (Tag<?> element : list) {
					write(output, element, depth + 1);
				}
			}
			case 10 -> {
				@SuppressWarnings("unchecked")
				Map<String, Tag<?>> entries = (Map<String, Tag<?>>) value;
				for (Map.Entry<String, Tag<?>> entry : entries.entrySet()) {
					output.writeByte(entry.getValue().getID());
					output.writeUTF(entry.getKey());
					write(output, entry.getValue(), depth + 1);
				}
				output.writeByte(0);
			}
			case 11 -> {
				output.writeInt(((int[]) value).length);
				for (int element : (int[]) value) {
					output.writeInt(element);
				}
			}
			case 12 -> {
				output.writeInt(((long[]) value).length);
				for (long element : (long[]) value) {
					output.writeLong(element);
				}
			}
			default -> throw new IOException("Unknown NBT tag type " + tag.getID());
		}
	}
}
