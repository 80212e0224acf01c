/*
 * Rolls seeded chests from loot tables the mod has filled and checks each chest against the tags
 * config. Gun ids must be keys there, and ammo must carry a gun's ammoTag with a count inside that
 * gun's ammoMin..ammoMax. All tests share one ModHarness built once over a static temp game dir,
 * so config edits and item-registry changes made by one test are seen by the others. Count checks
 * use bands around the expected share, which roll's fixed seeds keep repeatable.
 */
package net.evnonor.zombie_siege_tacz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

class ChestLootTest {
    @TempDir
    static Path gameDir;
    static ModHarness mod;

    @BeforeAll
    static void start() {
        mod = new ModHarness(gameDir);
    }

    @Test
    void chestTableRollsGunsAndAmmoOfTheTagsFile() throws Exception {
        List<List<ItemStack>> chests = ModHarness.roll(mod.load("minecraft:chests/simple_dungeon"), 2000);
        JsonObject tags = mod.json(ModHarness.TAGS);
        // With 2000 chests the 75/5/15/5 split expects 1500, 100, 300 and 100; the bands at the
        // end allow about ±100 for empty, ±50 for each 5% kind and ±80 for ammo only.
        int empty = 0, gunOnly = 0, ammoOnly = 0, both = 0;
        for (List<ItemStack> chest : chests) {
            if (chest.isEmpty()) {
                empty++;
                continue;
            }
            ItemStack first = chest.get(0);
            if (ModHarness.isGun(first)) {
                assertTrue(tags.has(first.getTag().getString("GunId")), first.toString());
            }
            // A one-stack chest is gun only if that stack is a gun and ammo only otherwise; two or
            // more stacks count as gun plus ammo, read with the gun first and its ammo second.
            if (chest.size() == 1 && ModHarness.isGun(first)) {
                gunOnly++;
            } else if (chest.size() == 1) {
                ammoOnly++;
                String ammoId = first.getTag().getString("AmmoId");
                // Ammo alone names no gun, so it passes if any tags entry uses that AmmoId and
                // allows this count.
                assertTrue(tags.entrySet().stream().map(e -> e.getValue().getAsJsonObject()).anyMatch(gun ->
                        gun.get("ammoTag").getAsString().equals(ammoId) && fits(first.getCount(), gun)), first.toString());
            } else {
                both++;
                JsonObject gun = tags.getAsJsonObject(first.getTag().getString("GunId"));
                ItemStack ammo = chest.get(1);
                assertEquals(ModHarness.AMMO, ammo.getItem().getId());
                assertEquals(gun.get("ammoTag").getAsString(), ammo.getTag().getString("AmmoId"));
                assertTrue(fits(ammo.getCount(), gun), ammo.toString());
            }
        }
        // The seeded minecraft odds are 75/5/15/5 per chest.
        assertTrue(empty > 1400 && empty < 1600, "empty " + empty);
        assertTrue(gunOnly > 50 && gunOnly < 150, "gun only " + gunOnly);
        assertTrue(ammoOnly > 220 && ammoOnly < 380, "ammo only " + ammoOnly);
        assertTrue(both > 50 && both < 150, "both " + both);
    }

    /**
     * Both bounds are inclusive: with ammoMin 4 and ammoMax 24, counts 4 and 24 pass and 25 fails.
     */
    private static boolean fits(int count, JsonObject gun) {
        return count >= gun.get("ammoMin").getAsInt() && count <= gun.get("ammoMax").getAsInt();
    }

    @Test
    void nonChestTableGetsNoPool() {
        // Only chests/ tables get the pool, so all 500 zombie rolls must come back empty.
        assertTrue(ModHarness.roll(mod.load("minecraft:entities/zombie"), 500).stream().allMatch(List::isEmpty));
    }

    @Test
    void theGunModsItemsDecideTheEntries() {
        try {
            // With the ammo item unregistered, every stack that rolls must be a gun.
            ForgeRegistries.ITEMS.unregister(ModHarness.AMMO);
            List<List<ItemStack>> chests = ModHarness.roll(mod.load("minecraft:chests/igloo_chest"), 500);
            assertTrue(chests.stream().flatMap(List::stream).allMatch(ModHarness::isGun));
            // Without ammo entries the gun-only entries get their weight: 25% of chests, not 5%.
            long withGun = chests.stream().filter(chest -> !chest.isEmpty()).count();
            // 500 chests at 25% expect 125, inside the 90..160 band.
            assertTrue(withGun > 90 && withGun < 160, withGun + " chests with a gun");

            // With the gun item gone and ammo back, the table must roll nothing, so no entry is
            // made without the gun item.
            ForgeRegistries.ITEMS.unregister(ModHarness.GUN);
            ForgeRegistries.ITEMS.register(new Item(ModHarness.AMMO));
            assertTrue(ModHarness.roll(mod.load("minecraft:chests/igloo_chest"), 500).stream().allMatch(List::isEmpty));
        } finally {
            // The registry is shared by the whole class, so both items are put back even when an
            // assertion fails.
            ForgeRegistries.ITEMS.register(new Item(ModHarness.GUN));
            ForgeRegistries.ITEMS.register(new Item(ModHarness.AMMO));
        }
    }

    @Test
    void fireModesAndAttachmentsLandInTheGunTag() throws Exception {
        mod.load("minecraft:chests/armory"); // writes the config files
        JsonObject tags = mod.json(ModHarness.TAGS);
        // Padded spaces, a lowercase slot, a list form, an unknown slot and a 'none' choice are
        // each matched to an expected tag below.
        tags.add("test:auto_gun", JsonParser.parseString("""
                {"weight": 1, "firemode": " auto ", "attachments": {
                  "scope": {"test:red_dot": 1},
                  "MUZZLE": ["test:silencer", "test:silencer"],
                  "wings": {"test:wing": 1},
                  "grip": {"none": 5}}}"""));
        tags.add("test:odd_gun", JsonParser.parseString("{\"weight\": 1, \"firemode\": \"turbo\"}"));
        mod.write(ModHarness.TAGS, tags);
        // The override keeps only the two test guns and sets every weight but gunOnlyWeight to 0,
        // so each chest holds exactly one of them.
        mod.write(ModHarness.OVERRIDES, """
                {"overrides": {"minecraft:chests/armory": {"allowedGuns": ["test:auto_gun", "test:odd_gun"],
                  "emptyWeight": 0, "gunOnlyWeight": 1, "ammoOnlyWeight": 0, "bothWeight": 0}}}""");
        // The reload makes the edited files take effect before the table is loaded again.
        mod.op("zombie_siege_tacz reload");

        List<List<ItemStack>> chests = ModHarness.roll(mod.load("minecraft:chests/armory"), 40);
        assertTrue(chests.stream().allMatch(chest -> chest.size() == 1));
        // orElseThrow fails the test if either gun never rolls in the 40 chests.
        CompoundTag auto = chests.stream().map(chest -> chest.get(0).getTag())
                .filter(tag -> tag.getString("GunId").equals("test:auto_gun")).findFirst().orElseThrow();
        CompoundTag odd = chests.stream().map(chest -> chest.get(0).getTag())
                .filter(tag -> tag.getString("GunId").equals("test:odd_gun")).findFirst().orElseThrow();

        // The mode is trimmed and upper-cased; an unknown mode such as turbo writes no GunFireMode
        // at all.
        assertEquals("AUTO", auto.getString("GunFireMode"));
        assertFalse(odd.contains("GunFireMode"));
        // The slot key is upper-cased into the Attachment tag name, and the attachment is stored
        // as a tacz:attachment stack whose tag carries AttachmentId.
        CompoundTag scope = auto.getCompound("AttachmentSCOPE");
        assertEquals("tacz:attachment", scope.getString("id"));
        assertEquals("test:red_dot", scope.getCompound("tag").getString("AttachmentId"));
        assertEquals("test:silencer", auto.getCompound("AttachmentMUZZLE").getCompound("tag").getString("AttachmentId"));
        // The wings slot, and a grip whose only choice is none, produce no attachment tag.
        assertFalse(auto.contains("AttachmentWINGS"));
        assertFalse(auto.contains("AttachmentGRIP"));
        assertFalse(odd.contains("AttachmentSCOPE"));
    }
}
