// Stand-in for the game's (Minecraft 1.20.1) item constants: only air, the item registry's default.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item f_41852_ = new Item(new ResourceLocation("minecraft", "air"));
}
