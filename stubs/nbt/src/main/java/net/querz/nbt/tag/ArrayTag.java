// Stand-in for the net.querz NBT library: byte, int and long array tags, the value being the array.
package net.querz.nbt.tag;

public class ArrayTag<T> extends Tag<T> {
	private final byte id;

	public ArrayTag(int id, T value) {
		super(value);
		this.id = (byte) id;
	}

	@Override
	public byte getID() {
		return id;
	}
}
