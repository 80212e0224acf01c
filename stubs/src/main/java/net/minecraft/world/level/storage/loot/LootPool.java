// Stand-in for the game's (Minecraft 1.20.1) loot pool, SRG member names as the mod calls them: each
// roll picks one entry by weight from those whose conditions hold.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    private final NumberProvider rolls;
    private final List<LootPoolSingletonContainer> entries;

    private LootPool(NumberProvider rolls, List<LootPoolSingletonContainer> entries) {
        this.rolls = rolls;
        this.entries = List.copyOf(entries);
    }

    /** lootPool */
    public static Builder m_79043_() {
        return new Builder();
    }

    void addRandomItems(Consumer<ItemStack> output, LootContext context) {
        // The game's pool also adds bonus rolls from luck and applies pool conditions and
        // functions; this stub has none of these.
        for (int roll = rolls.getInt(context); roll > 0; roll--) {
            List<LootPoolSingletonContainer> usable = new ArrayList<>();
            int total = 0;
            for (LootPoolSingletonContainer entry : entries) {
                if (entry.canRun(context) && entry.getWeight() > 0) {
                    usable.add(entry);
                    total += entry.getWeight();
                }
            }
            if (total == 0) continue;
            // The game skips this random draw when only one entry is usable; this stub always
            // draws, so seeded results can differ.
            int pick = context.m_230907_().m_188503_(total);
            for (LootPoolSingletonContainer entry : usable) {
                pick -= entry.getWeight();
                if (pick < 0) {
                    entry.createItems(output, context);
                    break;
                }
            }
        }
    }

    public static class Builder {
        private NumberProvider rolls;
        private final List<LootPoolSingletonContainer> entries = new ArrayList<>();

        /** setRolls */
        public Builder m_165133_(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        /** add */
        public Builder m_79076_(LootPoolSingletonContainer.Builder<?> entry) {
            entries.add(entry.m_7512_());
            return this;
        }

        /** build */
        public LootPool m_79082_() {
            return new LootPool(rolls, entries);
        }
    }
}
