// Stand-in for the game's (Minecraft 1.20.1) uniform number provider: whole numbers from min to max,
// both inclusive.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

public class UniformGenerator implements NumberProvider {
    private final float min;
    private final float max;

    private UniformGenerator(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /** between */
    public static UniformGenerator m_165780_(float min, float max) {
        return new UniformGenerator(min, max);
    }

    @Override
    public int getInt(LootContext context) {
        int low = Math.round(min);
        int high = Math.round(max);
        return high <= low ? low : low + context.m_230907_().m_188503_(high - low + 1);
    }
}
