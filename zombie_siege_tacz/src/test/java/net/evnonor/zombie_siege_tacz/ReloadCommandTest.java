/*
 * Drives the mod's config reload command through a ModHarness built once over a temporary game
 * directory. One test rewrites gun tag weights on disk and checks that loot changes only after the
 * reload command runs. It then checks that a malformed file is reported as failed while the last
 * good settings keep applying. The other test checks which permission levels may run the commands.
 */
package net.evnonor.zombie_siege_tacz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.item.ItemStack;

class ReloadCommandTest {
    @TempDir
    static Path gameDir;
    /**
     * Static and built once, so both tests share one game state, including the tags file the first
     * test rewrites.
     */
    static ModHarness mod;

    @BeforeAll
    static void start() {
        mod = new ModHarness(gameDir);
    }

    /**
     * Rolls the table 300 times, flattens the rolled stacks, keeps guns and returns their distinct
     * GunId tag values.
     */
    private static List<String> gunsIn(String table) {
        return ModHarness.roll(mod.load(table), 300).stream().flatMap(List::stream)
                .filter(ModHarness::isGun).map(stack -> stack.getTag().getString("GunId")).distinct().toList();
    }

    @Test
    void editedTagsApplyAfterReloadAndTheGamesReload() throws Exception {
        // Loading the table first caches the current settings, so the edit below cannot take
        // effect until a reload.
        mod.load("minecraft:chests/simple_dungeon");
        JsonObject tags = mod.json(ModHarness.TAGS);
        for (Map.Entry<String, JsonElement> gun : tags.entrySet()) {
            // Only tacz:m870 keeps a weight (1) and every other gun gets 0, so after the reload it
            // is the only id that can appear.
            gun.getValue().getAsJsonObject().addProperty("weight", gun.getKey().equals("tacz:m870") ? 1 : 0);
        }
        mod.write(ModHarness.TAGS, tags);
        assertTrue(gunsIn("minecraft:chests/simple_dungeon").size() > 5, "the cached settings stay until the reload");

        assertEquals(List.of("Zombie Siege configs reloaded (tags: OK, tables: OK, overrides: OK)."
                + " Run /reload to apply them to loot tables."), mod.op("zombie_siege_tacz reload"));
        assertEquals(List.of("tacz:m870"), gunsIn("minecraft:chests/simple_dungeon"));

        // A broken file fails, and the last good settings stay in use.
        mod.write(ModHarness.TAGS, "{ \"tacz:ak47\": ");
        assertEquals(List.of("[error] Zombie Siege config reload had errors (tags: FAILED, tables: OK, overrides: OK);"
                + " see latest.log. Run /reload to apply what did load."), mod.op("zombie_siege_tacz reload"));
        assertEquals(List.of("tacz:m870"), gunsIn("minecraft:chests/simple_dungeon"));
    }

    @Test
    void sourcesBelowLevelTwoAreRefused() throws Exception {
        // Sources at level 1 or 0 are rejected with a syntax exception, while a level 2 source
        // gets the odds header.
        assertThrows(CommandSyntaxException.class, () -> mod.run(1, "zombie_siege_tacz reload"));
        assertThrows(CommandSyntaxException.class, () -> mod.run(0, "zombie_siege_tacz odds minecraft:chests/igloo_chest"));
        assertEquals("Odds for minecraft:chests/igloo_chest:", mod.run(2, "zombie_siege_tacz odds minecraft:chests/igloo_chest").get(0));
    }
}
