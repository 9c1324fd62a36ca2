// Stand-in for the net.querz NBT library: the base of every NBT tag.
package net.querz.nbt.tag;

/** One NBT value; getID is the tag type byte of the NBT format. */
public abstract class Tag<T> {
	private final T value;

	protected Tag(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public abstract byte getID();
}
