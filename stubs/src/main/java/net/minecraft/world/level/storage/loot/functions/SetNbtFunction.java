// Stand-in for the game's (Minecraft 1.20.1) loot function that merges a copy of an NBT tag into the
// stack's tag.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public class SetNbtFunction implements LootItemFunction {
    private final CompoundTag tag;

    private SetNbtFunction(CompoundTag tag) {
        this.tag = tag;
    }

    /** setTag */
    public static LootItemFunction.Builder m_81187_(CompoundTag tag) {
        return () -> new SetNbtFunction(tag.m_6426_());
    }

    @Override
    public LootItemFunctionType m_7162_() {
        return LootItemFunctions.f_80739_;
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        stack.m_41784_().merge(tag);
        return stack;
    }
}
