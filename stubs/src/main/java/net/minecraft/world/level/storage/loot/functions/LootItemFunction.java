// Stand-in for the game's (Minecraft 1.20.1) loot function: changes a stack as it is created.
package net.minecraft.world.level.storage.loot.functions;

import java.util.function.BiFunction;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    /** getType */
    LootItemFunctionType m_7162_();

    interface Builder {
        LootItemFunction build();
    }
}
