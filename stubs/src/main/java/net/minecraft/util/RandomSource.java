// Stand-in for the game's (Minecraft 1.20.1) random source: a seeded java.util.Random.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    private RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    /** nextInt: 0 <= result < bound */
    public int m_188503_(int bound) {
        return random.nextInt(bound);
    }
}
