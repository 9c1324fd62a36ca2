// Stand-in for the net.querz NBT library: byte, short, int, long, float and double tags.
package net.querz.nbt.tag;

public class NumberTag<T extends Number> extends Tag<T> {
	private final byte id;

	public NumberTag(int id, T value) {
		super(value);
		this.id = (byte) id;
	}

	@Override
	public byte getID() {
		return id;
	}

	public byte asByte() {
		return getValue().byteValue();
	}

	public int asInt() {
		return getValue().intValue();
	}
}
