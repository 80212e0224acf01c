// Stand-in for the game's (Minecraft 1.20.1) loot table with Forge's addPool: vanilla pools are not
// modelled, only those added to it.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;

public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();

    public void addPool(LootPool pool) {
        pools.add(pool);
    }

    /** Host side: rolls every pool and hands out each stack that is not empty. */
    public void getRandomItems(LootContext context, Consumer<ItemStack> output) {
        for (LootPool pool : pools) {
            pool.addRandomItems(stack -> {
                if (!stack.isEmpty()) output.accept(stack);
            }, context);
        }
    }
}
