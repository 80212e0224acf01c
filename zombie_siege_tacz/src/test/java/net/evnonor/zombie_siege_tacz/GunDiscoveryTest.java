/*
 * Builds gun packs under the game dir's tacz folder, one as a folder and one as a zip, before the
 * harness exists, so the first chest load discovers them. Each file at
 * data/<namespace>/index/guns/<name>.json becomes the tags key <namespace>:<name>, and a later
 * reload with autoDiscoverGuns off must neither read new packs nor reset edited weights.
 */
package net.evnonor.zombie_siege_tacz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GunDiscoveryTest {
    @TempDir
    static Path gameDir;

    private static void gunFile(Path pack, String namespace, String name) throws Exception {
        // For folder_pack, folder_ns and carbine.json this gives
        // folder_pack/data/folder_ns/index/guns/carbine.json.
        Path file = pack.resolve("data").resolve(namespace).resolve("index/guns").resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{}");
    }

    @Test
    void gunsOfFolderAndZipPacksAreAddedWithWeightZero() throws Exception {
        Path packs = Files.createDirectories(gameDir.resolve("tacz"));
        gunFile(packs.resolve("folder_pack"), "folder_ns", "carbine.json");
        gunFile(packs.resolve("folder_pack"), "tacz", "ak47.json");
        try (OutputStream file = Files.newOutputStream(packs.resolve("zip_pack.zip"));
             ZipOutputStream zip = new ZipOutputStream(file)) {
            // Only the first entry sits directly at the gun index path; the nested one and the one
            // under assets are expected to be left out.
            for (String entry : List.of("data/zip_ns/index/guns/marksman.json", "data/zip_ns/index/guns/old/nested.json",
                    "assets/zip_ns/index/guns/model.json")) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write("{}".getBytes());
                zip.closeEntry();
            }
        }

        ModHarness mod = new ModHarness(gameDir);
        mod.load("minecraft:chests/simple_dungeon");
        JsonObject tags = mod.json(ModHarness.TAGS);
        // 70 seeded plus folder_ns:carbine and zip_ns:marksman; tacz:ak47 is already seeded and
        // keeps its weight 4 instead of being reset to 0.
        assertEquals(72, tags.size());
        String discovered = "{\"weight\":0,\"ammoTag\":\"\",\"ammoMin\":1,\"ammoMax\":1,\"firemode\":\"\",\"attachments\":{}}";
        assertEquals(discovered, tags.get("folder_ns:carbine").toString());
        assertEquals(discovered, tags.get("zip_ns:marksman").toString());
        assertEquals(4, tags.getAsJsonObject("tacz:ak47").get("weight").getAsInt());

        // A weight given by hand stays; with autoDiscoverGuns off, new packs are not read.
        tags.getAsJsonObject("folder_ns:carbine").addProperty("weight", 3);
        mod.write(ModHarness.TAGS, tags);
        gunFile(packs.resolve("second_pack"), "second_ns", "pistol.json");
        JsonObject tables = mod.json(ModHarness.TABLES);
        tables.addProperty("autoDiscoverGuns", false);
        mod.write(ModHarness.TABLES, tables);
        mod.op("zombie_siege_tacz reload");

        tags = mod.json(ModHarness.TAGS);
        assertEquals(3, tags.getAsJsonObject("folder_ns:carbine").get("weight").getAsInt());
        assertFalse(tags.has("second_ns:pistol"));
    }
}
