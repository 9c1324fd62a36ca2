// Stand-in for the net.querz NBT library: the string tag.
package net.querz.nbt.tag;

public class StringTag extends Tag<String> {
	public StringTag(String value) {
		super(value);
	}

	@Override
	public byte getID() {
		return 8;
	}
}
