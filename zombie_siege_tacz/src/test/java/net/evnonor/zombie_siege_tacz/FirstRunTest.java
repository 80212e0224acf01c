/*
 * Checks what the first chest-table load writes into a fresh config dir, and that a reload fills
 * back missing default keys and tag entries while keeping values edited by hand. It builds its own
 * ModHarness over a new temp game dir, so the files start absent.
 */
package net.evnonor.zombie_siege_tacz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirstRunTest {
    @TempDir
    static Path gameDir;

    @Test
    void firstChestLoadWritesTheFilesAndLaterLoadsMergeMissingDefaults() throws Exception {
        ModHarness mod = new ModHarness(gameDir);
        mod.load("minecraft:entities/zombie");
        // Only a chests/ table makes the mod read or write its config, so the tables file must not
        // exist yet.
        assertFalse(Files.exists(mod.config(ModHarness.TABLES)), "a non-chest table reads no config");

        mod.load("minecraft:chests/simple_dungeon");
        JsonObject tables = mod.json(ModHarness.TABLES);
        assertFalse(tables.get("useWhitelist").getAsBoolean());
        assertEquals("[\"minecraft:chests/fake1\",\"minecraft:chests/fake2\",\"minecraft:chests/fake3\"]",
                tables.get("tables").toString());
        assertTrue(tables.get("autoDiscoverGuns").getAsBoolean());
        String seededChances = "{\"emptyWeight\":75,\"gunOnlyWeight\":5,\"ammoOnlyWeight\":15,\"bothWeight\":5}";
        // List.copyOf of the key set also pins the order: minecraft first, then
        // doomsday_functionality.
        assertEquals(List.of("minecraft", "doomsday_functionality"), List.copyOf(tables.getAsJsonObject("dropChances").keySet()));
        assertEquals(seededChances, tables.getAsJsonObject("dropChances").get("minecraft").toString());
        assertEquals(seededChances, tables.getAsJsonObject("dropChances").get("doomsday_functionality").toString());

        JsonObject tags = mod.json(ModHarness.TAGS);
        // 70 seeded guns; an unedited entry has an empty firemode and no attachments.
        assertEquals(70, tags.size());
        assertEquals("{\"weight\":7,\"ammoTag\":\"tacz:9mm\",\"ammoMin\":4,\"ammoMax\":24,\"firemode\":\"\",\"attachments\":{}}",
                tags.get("tacz:glock_17").toString());

        JsonObject overrides = mod.json(ModHarness.OVERRIDES).getAsJsonObject("overrides");
        assertEquals(List.of("minecraft:chests/example_replace_me"), List.copyOf(overrides.keySet()));

        // Deleting an entry and a key and changing two values, then reloading, shows which side
        // wins: deleted defaults come back and edited values stay.
        tags.remove("tacz:glock_17");
        tags.getAsJsonObject("tacz:m1911").addProperty("weight", 9);
        mod.write(ModHarness.TAGS, tags);
        tables.remove("autoDiscoverGuns");
        tables.addProperty("useWhitelist", true);
        mod.write(ModHarness.TABLES, tables);
        mod.op("zombie_siege_tacz reload");

        tags = mod.json(ModHarness.TAGS);
        assertEquals(7, tags.getAsJsonObject("tacz:glock_17").get("weight").getAsInt());
        assertEquals(9, tags.getAsJsonObject("tacz:m1911").get("weight").getAsInt());
        tables = mod.json(ModHarness.TABLES);
        assertTrue(tables.get("autoDiscoverGuns").getAsBoolean());
        assertTrue(tables.get("useWhitelist").getAsBoolean());
    }
}
