/*
 * Runs the odds command against a shared harness and compares its output line by line: the
 * per-chest split, the gun ranking, and why a table is not injected. The single chest load in
 * @BeforeAll writes the seeded configs that all tests read. One test rewrites the tables file and
 * always restores the saved text and reloads, because the other tests expect the seeded blacklist
 * and odds and JUnit does not fix the test order.
 */
package net.evnonor.zombie_siege_tacz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OddsCommandTest {
    @TempDir
    static Path gameDir;
    static ModHarness mod;

    @BeforeAll
    static void start() {
        mod = new ModHarness(gameDir);
        mod.load("minecraft:chests/simple_dungeon");
    }

    @Test
    void injectedTableShowsTheSplitPerChestAndTheTopGuns() throws Exception {
        // Eight guns are shown and the rest summed up: 70 minus 8 gives the 62 more.
        assertEquals(List.of(
                "Odds for minecraft:chests/simple_dungeon:",
                "  Odds source: mod-id entry 'minecraft'",
                "  Per chest: nothing 75.0%, gun only 5.1%, ammo only 14.9%, gun + ammo 5.1%",
                "  70 gun(s) can drop, 0 with random attachments. Chance a chest gives each (top 8):",
                "    tacz:m1014  0.4%",
                "    tacz:glock_17  0.3%",
                "    tacz:m1911  0.2%",
                "    tacz:springfield1873  0.2%",
                "    tacz:db_short  0.2%",
                "    tacz:db_long  0.2%",
                "    tacz:ump45  0.2%",
                "    tacz:hk_mp5a5  0.2%",
                "    ...and 62 more"), mod.op("zombie_siege_tacz odds minecraft:chests/simple_dungeon"));
    }

    @Test
    void skippedTablesSayWhy() throws Exception {
        // fake2 is on the seeded blacklist while useWhitelist is off; the entity table fails the
        // chests/ check.
        assertEquals(List.of("Odds for minecraft:chests/fake2:", "  Not injected: this table is on the blacklist."),
                mod.op("zombie_siege_tacz odds minecraft:chests/fake2"));
        assertEquals(List.of("Odds for minecraft:entities/zombie:", "  Not injected: only chests/ tables are injected."),
                mod.op("zombie_siege_tacz odds minecraft:entities/zombie"));
    }

    @Test
    void tableListAndDropChancesRules() throws Exception {
        // The raw text is kept so the finally block can put the file back exactly, even if an
        // assertion fails midway.
        String seeded = Files.readString(mod.config(ModHarness.TABLES));
        try {
            whitelistAndModIdChances(mod.json(ModHarness.TABLES));
        } finally {
            mod.write(ModHarness.TABLES, seeded);
            mod.op("zombie_siege_tacz reload");
        }
    }

    /**
     * Turns the whitelist on with only desert_pyramid listed, gives minecraft a 50/50 empty/gun
     * split and adds an empty other_mod entry, then checks injection and where each table's odds
     * come from.
     */
    private static void whitelistAndModIdChances(JsonObject tables) throws Exception {
        tables.addProperty("useWhitelist", true);
        JsonArray listed = new JsonArray();
        listed.add("minecraft:chests/desert_pyramid");
        tables.add("tables", listed);
        JsonObject minecraft = tables.getAsJsonObject("dropChances").getAsJsonObject("minecraft");
        minecraft.addProperty("emptyWeight", 50);
        minecraft.addProperty("gunOnlyWeight", 50);
        minecraft.addProperty("ammoOnlyWeight", 0);
        minecraft.addProperty("bothWeight", 0);
        tables.getAsJsonObject("dropChances").add("other_mod", new JsonObject());
        mod.write(ModHarness.TABLES, tables);
        mod.op("zombie_siege_tacz reload");

        assertEquals("  Not injected: the whitelist is on and this table is not on it.",
                mod.op("zombie_siege_tacz odds minecraft:chests/simple_dungeon").get(1));
        // Off the whitelist, simple_dungeon gets no pool, so all 200 chests are empty, while the
        // listed desert_pyramid rolls some loot.
        assertTrue(ModHarness.roll(mod.load("minecraft:chests/simple_dungeon"), 200).stream().allMatch(List::isEmpty));
        assertTrue(ModHarness.roll(mod.load("minecraft:chests/desert_pyramid"), 200).stream().anyMatch(c -> !c.isEmpty()));

        List<String> pyramid = mod.op("zombie_siege_tacz odds minecraft:chests/desert_pyramid");
        assertEquals("  Odds source: mod-id entry 'minecraft'", pyramid.get(1));
        assertEquals("  Per chest: nothing 50.0%, gun only 50.0%, ammo only 0.0%, gun + ammo 0.0%", pyramid.get(2));

        // Both crates must be listed because the whitelist stays on.
        tables.getAsJsonArray("tables").add("another_mod:chests/crate");
        tables.getAsJsonArray("tables").add("other_mod:chests/crate");
        mod.write(ModHarness.TABLES, tables);
        mod.op("zombie_siege_tacz reload");
        // another_mod has no dropChances entry, so its odds fall back to built-in defaults, which
        // show the same split as the seeded minecraft entry.
        List<String> builtIn = mod.op("zombie_siege_tacz odds another_mod:chests/crate");
        assertEquals("  Odds source: built-in defaults", builtIn.get(1));
        assertEquals("  Per chest: nothing 75.0%, gun only 5.1%, ammo only 14.9%, gun + ammo 5.1%", builtIn.get(2));
        // A mod-id entry that leaves out a weight keeps its built-in value.
        assertEquals("  Odds source: mod-id entry 'other_mod'", mod.op("zombie_siege_tacz odds other_mod:chests/crate").get(1));
        assertEquals(builtIn.get(2), mod.op("zombie_siege_tacz odds other_mod:chests/crate").get(2));
    }
}
