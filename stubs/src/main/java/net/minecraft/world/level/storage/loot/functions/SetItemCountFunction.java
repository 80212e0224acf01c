// Stand-in for the game's (Minecraft 1.20.1) loot function that sets the stack's count from a number
// provider.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class SetItemCountFunction implements LootItemFunction {
    private final NumberProvider count;

    private SetItemCountFunction(NumberProvider count) {
        this.count = count;
    }

    /** setCount */
    public static LootItemFunction.Builder m_165412_(NumberProvider count) {
        return () -> new SetItemCountFunction(count);
    }

    @Override
    public LootItemFunctionType m_7162_() {
        // Same type constant as SetNbtFunction here; the game gives each function its own type.
        return LootItemFunctions.f_80739_;
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        stack.m_41764_(count.getInt(context));
        return stack;
    }
}
