// Stand-in for the game's (Minecraft 1.20.1) item stack: item, count and NBT tag; SRG member names as
// the mod calls them.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public class ItemStack {
    private final Item item;
    private int count = 1;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this.item = item;
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** setTag */
    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    /** setCount */
    public void m_41764_(int count) {
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    /** The tag, or null when the stack has none. */
    public CompoundTag getTag() {
        return tag;
    }

    /** A stack of no item or a count of 0 or less is empty, and loot never hands it out. */
    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    @Override
    public String toString() {
        return item + " x" + count + (tag == null ? "" : " " + tag);
    }
}
