// Stand-in for the game's (Minecraft 1.20.1) single-result loot entry and its builder, SRG member names
// as the mod calls them: its functions apply, in order, to each stack it creates.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootPoolSingletonContainer {
    private final int weight;
    private final LootItemCondition[] conditions;
    private final LootItemFunction[] functions;

    protected LootPoolSingletonContainer(int weight, int quality, LootItemCondition[] conditions,
                                         LootItemFunction[] functions) {
        this.weight = weight;
        this.conditions = conditions;
        this.functions = functions;
    }

    /** getType */
    public abstract LootPoolEntryType m_6751_();

    /** createItemStack */
    protected abstract void m_6948_(Consumer<ItemStack> output, LootContext context);

    /**
     * Quality is dropped by the constructor, so this weight ignores luck; in the game an entry's
     * weight is its weight plus quality times luck, floored and kept at zero or above.
     */
    public int getWeight() {
        return weight;
    }

    public boolean canRun(LootContext context) {
        for (LootItemCondition condition : conditions) {
            if (!condition.test(context)) return false;
        }
        return true;
    }

    public void createItems(Consumer<ItemStack> output, LootContext context) {
        m_6948_(stack -> {
            for (LootItemFunction function : functions) {
                stack = function.apply(stack, context);
            }
            output.accept(stack);
        }, context);
    }

    interface EntryFactory {
        LootPoolSingletonContainer create(int weight, int quality, LootItemCondition[] conditions,
                                          LootItemFunction[] functions);
    }

    static Builder<?> simpleBuilder(EntryFactory factory) {
        return new SimpleBuilder(factory);
    }

    public abstract static class Builder<T extends Builder<T>> {
        protected int f_79702_ = 1; // weight
        protected int f_79703_ = 0; // quality
        private final List<LootItemFunction> functions = new ArrayList<>();

        /** getThis */
        protected abstract T m_6897_();

        /** build */
        public abstract LootPoolSingletonContainer m_7512_();

        /** setWeight */
        public T m_79707_(int weight) {
            f_79702_ = weight;
            return m_6897_();
        }

        /** apply */
        public T m_79078_(LootItemFunction.Builder function) {
            functions.add(function.build());
            return m_6897_();
        }

        /** getFunctions */
        protected LootItemFunction[] m_79706_() {
            return functions.toArray(new LootItemFunction[0]);
        }

        /** getConditions: none, as nothing here adds one. */
        protected LootItemCondition[] m_79651_() {
            // In the game this returns the conditions added through the builder, so here a built
            // entry has none and canRun passes.
            return new LootItemCondition[0];
        }
    }

    private static final class SimpleBuilder extends Builder<SimpleBuilder> {
        private final EntryFactory factory;

        SimpleBuilder(EntryFactory factory) {
            this.factory = factory;
        }

        @Override
        protected SimpleBuilder m_6897_() {
            return this;
        }

        @Override
        public LootPoolSingletonContainer m_7512_() {
            return factory.create(f_79702_, f_79703_, m_79651_(), m_79706_());
        }
    }
}
