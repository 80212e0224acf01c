// Stand-in for the game's (Minecraft 1.20.1) NBT compound, SRG member names as the mod calls them;
// values are strings, bytes and nested compounds.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** putString */
    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    /** putByte */
    public void m_128344_(String key, byte value) {
        values.put(key, value);
    }

    /** put */
    public void m_128365_(String key, CompoundTag value) {
        values.put(key, value);
    }

    /** copy: a deep copy, so changes to it never reach this tag. */
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        copy.merge(this);
        return copy;
    }

    /** Host side: copies every key of other into this tag, merging nested compounds. */
    public void merge(CompoundTag other) {
        other.values.forEach((key, value) -> {
            if (value instanceof CompoundTag tag) {
                Object mine = values.get(key);
                CompoundTag target = mine instanceof CompoundTag t ? t : new CompoundTag();
                target.merge(tag);
                values.put(key, target);
            } else {
                values.put(key, value);
            }
        });
    }

    /** Host side: the string under key, or "" when there is none. */
    public String getString(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    /** Host side: the compound under key, or null when there is none. */
    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag t ? t : null;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        values.forEach((key, value) -> {
            if (out.length() > 1) out.append(',');
            out.append(key).append(':');
            out.append(value instanceof String ? "\"" + value + "\"" : value instanceof Byte ? value + "b" : value);
        });
        return out.append('}').toString();
    }
}
