// Stand-in for the net.querz NBT library: a list of tags of one type.
package net.querz.nbt.tag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListTag<T extends Tag<?>> extends Tag<List<T>> implements Iterable<T> {
	private byte elementId;

	public ListTag(int elementId) {
		super(new ArrayList<>());
		this.elementId = (byte) elementId;
	}

	@Override
	public byte getID() {
		return 9;
	}

	public byte getElementID() {
		return elementId;
	}

	public void add(T tag) {
		if (getValue().isEmpty() && elementId == 0) {
			elementId = tag.getID();
		} else if (tag.getID() != elementId) {
			throw new IllegalArgumentException("List of type " + elementId + " cannot hold type " + tag.getID());
		}
		getValue().add(tag);
	}

	public int size() {
		return getValue().size();
	}

	/** Fails with ClassCastException unless the list holds compounds (or nothing). */
	@SuppressWarnings("unchecked")
	public ListTag<CompoundTag> asCompoundTagList() {
		if (!getValue().isEmpty() && elementId != 10) {
			throw new ClassCastException("List of type " + elementId + " is not a list of compounds");
		}
		return (ListTag<CompoundTag>) this;
	}

	@Override
	public Iterator<T> iterator() {
		return getValue().iterator();
	}
}
