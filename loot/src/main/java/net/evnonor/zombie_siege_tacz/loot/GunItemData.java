package net.evnonor.zombie_siege_tacz.loot;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Builds raw {@link CompoundTag} fragments in TACZ's firearm item data layout, so gun stacks and their
 * attachments can be written as plain string data with no compile-time TACZ API dependency.
 */
final class GunItemData {
    static final String KEY_GUN_ID = "GunId";
    static final String KEY_FIRE_MODE = "GunFireMode";
    static final String KEY_AMMO_ID = "AmmoId";
    static final String ATTACHMENT_KEY_PREFIX = "Attachment";

    private static final String ATTACHMENT_ITEM_ID = "tacz:attachment";

    private GunItemData() {
    }

    /**
     * Builds an item-stack-shaped entry holding one attachment item, with the attachment id nested
     * under "tag".
     */
    static CompoundTag attachmentEntry(String attachmentId) {
        CompoundTag inner = new CompoundTag();
        inner.putString("AttachmentId", attachmentId);

        CompoundTag entry = new CompoundTag();
        entry.putString("id", ATTACHMENT_ITEM_ID);
        entry.putByte("Count", (byte) 1);
        entry.put("tag", inner);
        return entry;
    }

    static void write(ItemStack stack, CompoundTag tag) {
        CustomData existing = stack.get(DataComponents.CUSTOM_DATA);
        // Copy rather than edit the stored tag so the stack's existing component is never mutated
        // in place; a stack with no custom data starts from an empty tag.
        CompoundTag merged = existing == null ? new CompoundTag() : existing.copyTag();
        // Keys in tag overwrite same-named keys already on the stack; other existing keys are
        // kept.
        merged.merge(tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(merged));
    }
}
