// Stand-in for the net.querz NBT library: the int tag.
package net.querz.nbt.tag;

public class IntTag extends NumberTag<Integer> {
	public IntTag(int value) {
		super(3, value);
	}
}
