// Stand-in for the game's (Minecraft 1.20.1) number provider: a whole number drawn for one roll.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

public interface NumberProvider {
    int getInt(LootContext context);
}
