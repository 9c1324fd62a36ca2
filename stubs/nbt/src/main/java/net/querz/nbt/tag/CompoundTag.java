// Stand-in for the net.querz NBT library: named tags in insertion order.
package net.querz.nbt.tag;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag extends Tag<Map<String, Tag<?>>> {
	public CompoundTag() {
		super(new LinkedHashMap<>());
	}

	@Override
	public byte getID() {
		return 10;
	}

	public Tag<?> get(String key) {
		return getValue().get(key);
	}

	public Tag<?> put(String key, Tag<?> tag) {
		return getValue().put(key, tag);
	}

	public Tag<?> remove(String key) {
		return getValue().remove(key);
	}

	public boolean containsKey(String key) {
		return getValue().containsKey(key);
	}

	public void putBoolean(String key, boolean value) {
		put(key, new ByteTag((byte) (value ? 1 : 0)));
	}

	public void putByte(String key, byte value) {
		put(key, new ByteTag(value));
	}

	public void putInt(String key, int value) {
		put(key, new IntTag(value));
	}

	public void putString(String key, String value) {
		put(key, new StringTag(value));
	}

	/** Null when the key is missing or holds another type; likewise getListTag. */
	public CompoundTag getCompoundTag(String key) {
		return get(key) instanceof CompoundTag tag ? tag : null;
	}

	public ListTag<?> getListTag(String key) {
		return get(key) instanceof ListTag<?> tag ? tag : null;
	}

	/** 0, "" and false when the key is missing or not of that kind. */
	public int getInt(String key) {
		return get(key) instanceof NumberTag<?> tag ? tag.asInt() : 0;
	}

	public String getString(String key) {
		return get(key) instanceof StringTag tag ? tag.getValue() : "";
	}

	public boolean getBoolean(String key) {
		return get(key) instanceof NumberTag<?> tag && tag.asByte() != 0;
	}
}
