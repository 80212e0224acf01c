/*
 * Writes one overrides file covering a restricted gun list, an override whose list matches no gun,
 * invalid weights, and padded ids, then checks rolls and odds output for each. @BeforeAll first
 * loads a chest table so the default files exist, then overwrites the overrides file and reloads;
 * the reload message confirms all three files parsed. The harness is shared, so every test reads
 * this same override set.
 */
package net.evnonor.zombie_siege_tacz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.item.ItemStack;

class OverridesTest {
    @TempDir
    static Path gameDir;
    static ModHarness mod;

    @BeforeAll
    static void start() throws Exception {
        mod = new ModHarness(gameDir);
        mod.load("minecraft:chests/simple_dungeon");
        // Per key: weaponsmith allows ak47 and m4a1 but blocks m4a1; jungle_temple allows only an
        // id missing from tags; negative and all_zero carry invalid weights; the spaced key and id
        // need trimming and the list also holds an empty id.
        mod.write(ModHarness.OVERRIDES, """
                {"overrides": {
                  "minecraft:chests/village/village_weaponsmith": {"allowedGuns": ["tacz:ak47", "tacz:m4a1"],
                    "blockedGuns": ["tacz:m4a1"], "emptyWeight": 50, "gunOnlyWeight": 50, "ammoOnlyWeight": 0, "bothWeight": 0},
                  "minecraft:chests/jungle_temple": {"allowedGuns": ["tacz:no_such_gun"], "gunOnlyWeight": 100},
                  "minecraft:chests/negative": {"emptyWeight": -1, "gunOnlyWeight": 100},
                  "minecraft:chests/all_zero": {"emptyWeight": 0, "gunOnlyWeight": 0, "ammoOnlyWeight": 0, "bothWeight": 0},
                  " minecraft:chests/spaced ": {"allowedGuns": [" tacz:ak47 ", ""]}
                }}""");
        assertEquals(List.of("Zombie Siege configs reloaded (tags: OK, tables: OK, overrides: OK)."
                + " Run /reload to apply them to loot tables."), mod.op("zombie_siege_tacz reload"));
    }

    @Test
    void allowedGunsLimitTheTable() throws Exception {
        List<List<ItemStack>> chests = ModHarness.roll(mod.load("minecraft:chests/village/village_weaponsmith"), 400);
        List<String> guns = chests.stream().flatMap(List::stream).map(stack -> stack.getTag().getString("GunId")).toList();
        // gunOnlyWeight 50 of 100 expects 200 guns in 400 chests; the band is 150..250.
        assertTrue(guns.size() > 150 && guns.size() < 250, guns.size() + " guns in 400 chests");
        // Blocking wins over allowing, so m4a1 never appears.
        assertTrue(guns.stream().allMatch("tacz:ak47"::equals), guns.toString());

        List<String> odds = mod.op("zombie_siege_tacz odds minecraft:chests/village/village_weaponsmith");
        assertEquals("  Odds source: override for minecraft:chests/village/village_weaponsmith", odds.get(1));
        // The counts are of the lists as written, 2 and 1.
        assertEquals("  Gun pool restricted by this override (allowedGuns: 2, blockedGuns: 1)", odds.get(2));
        assertEquals("  Per chest: nothing 50.0%, gun only 50.0%, ammo only 0.0%, gun + ammo 0.0%", odds.get(3));
    }

    @Test
    void overrideLeavingNoGunIsIgnoredWithANote() throws Exception {
        List<String> odds = mod.op("zombie_siege_tacz odds minecraft:chests/jungle_temple");
        // The ignored override falls back to the mod-id odds, and the note line pushes the gun
        // summary to index 4, where it shows the full pool of 70.
        assertEquals("  Odds source: mod-id entry 'minecraft'", odds.get(1));
        assertEquals("  Note: override ignored: its allowedGuns/blockedGuns leave no gun with weight > 0"
                + " (check the ids match the keys in the tags file); using the mod-id odds and the full gun pool", odds.get(2));
        assertEquals("  70 gun(s) can drop, 0 with random attachments. Chance a chest gives each (top 8):", odds.get(4));
    }

    @Test
    void invalidWeightsAreSkippedAndKeysAndIdsTrimmed() throws Exception {
        for (String table : List.of("minecraft:chests/negative", "minecraft:chests/all_zero")) {
            // A negative weight, or weights that sum to zero, make the override skipped, so these
            // tables report the mod-id source.
            assertEquals("  Odds source: mod-id entry 'minecraft'", mod.op("zombie_siege_tacz odds " + table).get(1));
        }
        List<String> spaced = mod.op("zombie_siege_tacz odds minecraft:chests/spaced");
        assertEquals("  Odds source: override for minecraft:chests/spaced", spaced.get(1));
        // After trimming, the key matches minecraft:chests/spaced and ' tacz:ak47 ' matches
        // tacz:ak47; the empty id adds no gun, leaving 1.
        assertEquals("  1 gun(s) can drop, 0 with random attachments. Chance a chest gives each (top 8):", spaced.get(4));
    }
}
