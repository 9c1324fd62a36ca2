/*
 * Contract for reading one NBT tag, either named or raw, within a maximum nesting depth.
 */
package com.velnenix.forceblend.internal.querz.nbt.io;

import com.velnenix.forceblend.internal.querz.nbt.tag.Tag;

import java.io.IOException;

public interface NBTInput {
	NamedTag readTag(int maxDepth) throws IOException;
	Tag<?> readRawTag(int maxDepth) throws IOException;
}
