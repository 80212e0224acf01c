// Stand-in for the game's (Minecraft 1.20.1) registry of loot function types: the one type the mod names.
package net.minecraft.world.level.storage.loot.functions;

public class LootItemFunctions {
    public static final LootItemFunctionType f_80739_ = new LootItemFunctionType();
}
