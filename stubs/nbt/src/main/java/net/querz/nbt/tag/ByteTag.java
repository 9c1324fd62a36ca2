// Stand-in for the net.querz NBT library: the byte tag, also used for booleans.
package net.querz.nbt.tag;

public class ByteTag extends NumberTag<Byte> {
	public ByteTag(byte value) {
		super(1, value);
	}
}
