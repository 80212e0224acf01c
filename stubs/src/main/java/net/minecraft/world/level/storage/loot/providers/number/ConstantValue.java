// Stand-in for the game's (Minecraft 1.20.1) constant number provider.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

public class ConstantValue implements NumberProvider {
    private final float value;

    private ConstantValue(float value) {
        this.value = value;
    }

    /** exactly */
    public static ConstantValue m_165692_(float value) {
        return new ConstantValue(value);
    }

    /**
     * Unlike the game's, has no getFloat, only getInt.
     */
    @Override
    public int getInt(LootContext context) {
        return Math.round(value);
    }
}
