// Stand-in for the game's (Minecraft 1.20.1) registry of loot entry types: the one type the mod names.
package net.minecraft.world.level.storage.loot.entries;

public class LootPoolEntries {
    public static final LootPoolEntryType f_79619_ = new LootPoolEntryType();
}
