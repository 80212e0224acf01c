// Stand-in for the game's (Minecraft 1.20.1) loot entry type: a marker, as entry (de)serialization is
// not modelled.
package net.minecraft.world.level.storage.loot.entries;

public class LootPoolEntryType {
}
