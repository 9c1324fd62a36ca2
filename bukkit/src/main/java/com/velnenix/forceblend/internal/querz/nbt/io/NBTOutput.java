/*
 * Contract for writing an NBT tag, either named or raw, within a maximum nesting depth, and for
 * flushing the written output.
 */
package com.velnenix.forceblend.internal.querz.nbt.io;

import com.velnenix.forceblend.internal.querz.nbt.tag.Tag;

import java.io.IOException;

public interface NBTOutput {
	void writeTag(NamedTag tag, int maxDepth) throws IOException;
	void writeTag(Tag<?> tag, int maxDepth) throws IOException;
	void flush() throws IOException;
}
