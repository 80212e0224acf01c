// Stand-in for the game's (Minecraft 1.20.1) loot entry that gives one stack of an item.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class LootItem extends LootPoolSingletonContainer {
    private final Item item;

    private LootItem(Item item, int weight, int quality, LootItemCondition[] conditions,
                     LootItemFunction[] functions) {
        super(weight, quality, conditions, functions);
        this.item = item;
    }

    /** lootTableItem */
    public static Builder<?> m_79579_(Item item) {
        return simpleBuilder((weight, quality, conditions, functions) ->
                new LootItem(item, weight, quality, conditions, functions));
    }

    @Override
    public LootPoolEntryType m_6751_() {
        // Same type constant as EmptyLootItem here; the game gives the item entry its own type.
        return LootPoolEntries.f_79619_;
    }

    @Override
    protected void m_6948_(Consumer<ItemStack> output, LootContext context) {
        output.accept(new ItemStack(item));
    }
}
