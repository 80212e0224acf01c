// Stand-in for the game's (Minecraft 1.20.1) loot function type: a marker, as function
// (de)serialization is not modelled.
package net.minecraft.world.level.storage.loot.functions;

public class LootItemFunctionType {
}
