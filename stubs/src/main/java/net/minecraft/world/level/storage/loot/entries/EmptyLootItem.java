// Stand-in for the game's (Minecraft 1.20.1) loot entry that gives nothing.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class EmptyLootItem extends LootPoolSingletonContainer {
    private EmptyLootItem(int weight, int quality, LootItemCondition[] conditions, LootItemFunction[] functions) {
        super(weight, quality, conditions, functions);
    }

    /** emptyItem */
    public static Builder<?> m_79533_() {
        return simpleBuilder(EmptyLootItem::new);
    }

    @Override
    public LootPoolEntryType m_6751_() {
        // Same type constant as LootItem here; the game gives the empty entry its own type.
        return LootPoolEntries.f_79619_;
    }

    @Override
    protected void m_6948_(Consumer<ItemStack> output, LootContext context) {
    }
}
