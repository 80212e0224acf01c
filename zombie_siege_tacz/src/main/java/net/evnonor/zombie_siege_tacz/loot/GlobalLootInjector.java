/*
 * Adds a gun pool, and usually an ammo pool, to loot tables as they load. Two JSON files in the
 * config directory drive it. One file chooses which tables are affected, in whitelist or blacklist
 * mode, and the other maps gun ids to a weight and ammo settings. On each LootTableLoadEvent,
 * onLootLoad reads both files again, picks one gun id by weight and builds pools whose items carry
 * that gun id and its ammo id as NBT strings. Missing files are written with defaults, and default
 * gun entries missing from an existing gun file are merged back and saved.
 */
package net.evnonor.zombie_siege_tacz.loot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.functions.SetNbtFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every field is static, so the config files and cachedConfig are shared by any instance
 * registered on the bus.
 */
public class GlobalLootInjector
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Namespace for both item lookups. When that mod is absent, the gun lookup returns air (the
     * registry's default) and nothing is injected.
     */
    private static final String EXTERNAL_MOD_ID = "tacz";
    /**
     * Paths under EXTERNAL_MOD_ID for the single gun item and the single ammo item; the specific
     * gun or ammo type is chosen by NBT, not by item.
     */
    private static final String GUN_ITEM = "modern_kinetic_gun";
    private static final String AMMO_ITEM = "ammo";

    /**
     * Chance that the gun entry yields its item each time the table is rolled, 0.2 being one time
     * in five.
     */
    private static final float GUN_CHANCE = 0.2f;
    /**
     * Chance for the ammo entry, checked separately from the gun chance, so ammo can appear
     * without the gun and the reverse.
     */
    private static final float AMMO_CHANCE = 0.4f;

    /**
     * Holds the gun map: keys are the ids written as GunId, values are TagEntry objects.
     */
    private static final File CONFIG_FILE =
            FMLPaths.CONFIGDIR.get()
                    .resolve("zombie_siege_tacz_tags.json")
                    .toFile();

    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().create();

    /**
     * Overwritten by every loadConfig call, with an empty map when loading fails.
     */
    private static Map<String, TagEntry> cachedConfig;

    // ===================== CONFIG STRUCTURE =====================

    public static class TagEntry
    {
        /**
         * Relative weight in pickWeighted; 0 keeps a gun in the file but stops it being picked
         * unless every weight is 0 or less.
         */
        public int weight = 1;
        /**
         * When null, only the gun pool is added for this gun.
         */
        public String ammoTag = null;
        /**
         * ammoMin and ammoMax are the inclusive bounds of the uniform ammo stack size, for example
         * 4 to 24 for the default handguns.
         */
        public int ammoMin = 1;
        public int ammoMax = 1;
    }

    /**
     * Gson fills it through the no-arg constructor, so fields missing from the JSON keep these
     * defaults.
     */
    private static class TableConfig
    {
        /**
         * false means blacklist mode: every table not named in tables is injected.
         */
        public boolean useWhitelist = false;
        public List<String> tables = new ArrayList<>();
    }

    // ===================== LOOT TABLE HANDLER =====================

    @SubscribeEvent
    public void onLootLoad(LootTableLoadEvent event)
    {
        // Read from disk on every table load, so edits apply the next time loot tables are loaded.
        TableConfig tableConfig = loadTableConfig();
        ResourceLocation tableId = event.getName();

        boolean shouldInject;

        if (tableConfig.useWhitelist)
        {
            // Tables are matched as full "namespace:path" strings, for example
            // "minecraft:chests/fake1", so the whole id must match exactly.
            shouldInject = tableConfig.tables.contains(tableId.toString());
        }
        else
        {
            // Example: in the default blacklist mode, "minecraft:chests/fake1" is skipped, while
            // any table not in the list is injected.
            shouldInject = !tableConfig.tables.contains(tableId.toString());
        }

        if (!shouldInject)
            return;

        Item gun = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation(EXTERNAL_MOD_ID, GUN_ITEM));
        // A null result or the default item means the gun item is not registered, so injection
        // stops before the gun config file is read or created.
        if (gun == null || gun == Items.f_41852_)
            return;

        Map<String, TagEntry> config = loadConfig();
        // An empty map is also what loadConfig returns after an error, so a broken gun file turns
        // injection off.
        if (config.isEmpty())
            return;

        // The pick happens once per table load. Every roll of this table therefore offers the same
        // gun id until loot tables are loaded again.
        String chosenTag = pickWeighted(config);
        TagEntry entry = config.get(chosenTag);
        // Defensive check: pickWeighted returns an existing key of this map, so a null here would
        // come only from a null value in the JSON.
        if (entry == null)
            return;

        // ---- GUN POOL ----
        CompoundTag gunTag = new CompoundTag();
        // The chosen key, for example "tacz:glock_17", is stored as the GunId string on each gun
        // this pool produces.
        gunTag.m_128359_("GunId", chosenTag);

        // One pool with a constant single roll. Its only entry is the gun with gunTag set on it,
        // gated by GUN_CHANCE.
        LootPool gunPool = LootPool.m_79043_()
                .m_165133_(ConstantValue.m_165692_(1))
                .m_79076_(LootItem.m_79579_(gun)
                        .m_79078_(SetNbtFunction.m_81187_(gunTag))
                        .m_79080_(LootItemRandomChanceCondition.m_81927_(GUN_CHANCE)))
                .m_79082_();

        // The pool is added before the ammo item lookup, so a missing ammo item still leaves the
        // gun pool in the table.
        event.getTable().addPool(gunPool);

        // ---- AMMO POOL ----
        if (entry.ammoTag != null)
        {
            Item ammo = ForgeRegistries.ITEMS.getValue(
                    new ResourceLocation(EXTERNAL_MOD_ID, AMMO_ITEM));

            // Returning here skips only the ammo pool; the gun pool has already been added.
            if (ammo == null || ammo == Items.f_41852_)
                return;

            CompoundTag ammoTag = new CompoundTag();
            // Stores entry.ammoTag as the AmmoId string, for example "tacz:9mm" for the glock_17
            // default.
            ammoTag.m_128359_("AmmoId", entry.ammoTag);

            // Same shape as the gun pool, plus a stack count drawn uniformly between ammoMin and
            // ammoMax and a separate AMMO_CHANCE condition.
            LootPool ammoPool = LootPool.m_79043_()
                    .m_165133_(ConstantValue.m_165692_(1))
                    .m_79076_(LootItem.m_79579_(ammo)
                            .m_79078_(SetNbtFunction.m_81187_(ammoTag))
                            .m_79078_(SetItemCountFunction.m_165412_(
                                    UniformGenerator.m_165780_(entry.ammoMin, entry.ammoMax)))
                            .m_79080_(LootItemRandomChanceCondition.m_81927_(AMMO_CHANCE)))
                    .m_79082_();

            event.getTable().addPool(ammoPool);
        }
    }

    // ===================== TABLE CONFIG =====================

    private static final File TABLES_CONFIG_FILE =
            FMLPaths.CONFIGDIR.get()
                    .resolve("zombie_siege_tacz_tables.json")
                    .toFile();

    /**
     * Returns the file contents, or defaults when the file is missing. On any error it returns a
     * fresh TableConfig, which means blacklist mode with an empty list, so every table is
     * injected.
     */
    private static TableConfig loadTableConfig()
    {
        try
        {
            if (!TABLES_CONFIG_FILE.exists())
            {
                // The defaults keep blacklist mode and name three tables to skip, giving the user
                // an example list to edit.
                TableConfig defaults = new TableConfig();

                defaults.tables.add("minecraft:chests/fake1");
                defaults.tables.add("minecraft:chests/fake2");
                defaults.tables.add("minecraft:chests/fake3");

                try (FileWriter writer = new FileWriter(TABLES_CONFIG_FILE))
                {
                    GSON.toJson(defaults, writer);
                }

                // The defaults are returned only after the file write succeeds. If the write
                // throws, the catch below returns an empty TableConfig instead.
                return defaults;
            }

            try (FileReader reader = new FileReader(TABLES_CONFIG_FILE))
            {
                TableConfig config =
                        GSON.fromJson(reader, TableConfig.class);

                // Gson returns null for an empty file, so that case falls back to the
                // blacklist-everything-else default.
                if (config == null)
                    config = new TableConfig();

                return config;
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Failed loading loot table config", e);
            return new TableConfig();
        }
    }

    // ===================== TAG CONFIG =====================

    private void saveConfig(Map<String, TagEntry> map)
    {
        // Overwrites the whole file. Errors are logged and swallowed, so callers never see a
        // failed write.
        try (FileWriter writer = new FileWriter(CONFIG_FILE))
        {
            GSON.toJson(map, writer);
        }
        catch (Exception e)
        {
            LOGGER.error("Failed saving config", e);
        }
    }

    /**
     * Merges the file with the built-in defaults, caches the result and returns it. Keys added by
     * the user are kept, but a default gun deleted from the file is added back; to disable one,
     * set its weight to 0.
     */
    private Map<String, TagEntry> loadConfig()
    {
        try
        {
            if (!CONFIG_FILE.exists())
            {
                // If this write fails, the read below throws because the file is absent, and the
                // catch leaves an empty map.
                saveConfig(getDefaultTags());
            }

            Map<String, TagEntry> loaded;

            // Gson needs a TypeToken to keep the generic Map<String, TagEntry> type; a raw
            // Map.class would not deserialize the values as TagEntry.
            Type type = new TypeToken<Map<String, TagEntry>>() {}.getType();

            try (FileReader reader = new FileReader(CONFIG_FILE))
            {
                loaded = GSON.fromJson(reader, type);
            }

            // Null means the file was empty; the loop below then refills it with every default and
            // saves it.
            if (loaded == null)
                loaded = new LinkedHashMap<>();

            Map<String, TagEntry> defaults = getDefaultTags();
            boolean changed = false;

            for (String key : defaults.keySet())
            {
                // Only missing keys are added. An existing entry is never overwritten, even if its
                // values differ from the defaults.
                if (!loaded.containsKey(key))
                {
                    loaded.put(key, defaults.get(key));
                    changed = true;
                }
            }

            // The file is rewritten only when something was added, so a complete file is left as
            // it is.
            if (changed)
                saveConfig(loaded);

            cachedConfig = loaded;
        }
        catch (Exception e)
        {
            LOGGER.error("Failed loading config", e);
            cachedConfig = new LinkedHashMap<>();
        }

        return cachedConfig;
    }

    // ===================== DEFAULT TAGS =====================

    private Map<String, TagEntry> getDefaultTags()
    {
        // LinkedHashMap keeps insertion order, which sets the order in which entries are written
        // to a new file.
        Map<String, TagEntry> defaults = new LinkedHashMap<>();

        // HANDGUNS
        TagEntry tag;

        // Each line adds one gun id with its weight and ammo settings. Weights are relative to the
        // whole map, so glock_17 at 7 is seven times as likely as deagle_golden at 1.
        tag = new TagEntry(); tag.weight = 7; tag.ammoTag = "tacz:9mm"; tag.ammoMin = 4; tag.ammoMax = 24; defaults.put("tacz:glock_17", tag);
        tag = new TagEntry(); tag.weight = 6; tag.ammoTag = "tacz:45acp"; tag.ammoMin = 4; tag.ammoMax = 24; defaults.put("tacz:m1911", tag);
        tag = new TagEntry(); tag.weight = 5; tag.ammoTag = "tacz:45acp"; tag.ammoMin = 4; tag.ammoMax = 24; defaults.put("tacz:p320", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:9mm"; tag.ammoMin = 4; tag.ammoMax = 24; defaults.put("tacz:cz75", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:9mm"; tag.ammoMin = 4; tag.ammoMax = 24; defaults.put("tacz:b93r", tag);
        tag = new TagEntry(); tag.weight = 2; tag.ammoTag = "tacz:50ae"; tag.ammoMin = 4; tag.ammoMax = 24; defaults.put("tacz:timeless50", tag);
        tag = new TagEntry(); tag.weight = 3; tag.ammoTag = "tacz:50ae"; tag.ammoMin = 4; tag.ammoMax = 24; defaults.put("tacz:deagle", tag);
        tag = new TagEntry(); tag.weight = 1; tag.ammoTag = "tacz:357mag"; tag.ammoMin = 4; tag.ammoMax = 24; defaults.put("tacz:deagle_golden", tag);

        // SNIPERS / MARKSMAN
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:30_06"; tag.ammoMin = 1; tag.ammoMax = 10; defaults.put("tacz:m700", tag);
        // Heavier calibres get smaller stacks: 1 to 5 here, against 1 to 10 for the other guns in
        // this group.
        tag = new TagEntry(); tag.weight = 1; tag.ammoTag = "tacz:50bmg"; tag.ammoMin = 1; tag.ammoMax = 5; defaults.put("tacz:m107", tag);
        tag = new TagEntry(); tag.weight = 6; tag.ammoTag = "tacz:45_70"; tag.ammoMin = 1; tag.ammoMax = 10; defaults.put("tacz:springfield1873", tag);
        tag = new TagEntry(); tag.weight = 1; tag.ammoTag = "tacz:50bmg"; tag.ammoMin = 1; tag.ammoMax = 5; defaults.put("tacz:m95", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:338"; tag.ammoMin = 1; tag.ammoMax = 10; defaults.put("tacz:ai_awp", tag);

        // ASSAULT RIFLES / DMRs
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:762x39"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:sks_tactical", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:762x39"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:type_81", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:58x42"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:qbz_95", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:762x39"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:ak47", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:556x45"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:hk416d", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:556x45"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:m4a1", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:556x45"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:m16a1", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:308"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:hk_g3", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:556x45"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:m16a4", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:556x45"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:spr15hb", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:308"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:mk14", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:556x45"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:scar_l", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:308"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:scar_h", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:556x45"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:g36k", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:556x45"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:aug", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:308"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:fn_fal", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:58x42"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:qbz_191", tag);

        // SHOTGUNS
        tag = new TagEntry(); tag.weight = 6; tag.ammoTag = "tacz:12g"; tag.ammoMin = 2; tag.ammoMax = 6; defaults.put("tacz:db_short", tag);
        tag = new TagEntry(); tag.weight = 6; tag.ammoTag = "tacz:12g"; tag.ammoMin = 2; tag.ammoMax = 6; defaults.put("tacz:db_long", tag);
        tag = new TagEntry(); tag.weight = 5; tag.ammoTag = "tacz:12g"; tag.ammoMin = 2; tag.ammoMax = 6; defaults.put("tacz:m870", tag);
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:12g"; tag.ammoMin = 2; tag.ammoMax = 8; defaults.put("tacz:spas_12", tag);
        tag = new TagEntry(); tag.weight = 3; tag.ammoTag = "tacz:12g"; tag.ammoMin = 2; tag.ammoMax = 12; defaults.put("tacz:aa12", tag);
        // m1014 has the highest default weight, 10, making it the single most likely pick.
        tag = new TagEntry(); tag.weight = 10; tag.ammoTag = "tacz:12g"; tag.ammoMin = 2; tag.ammoMax = 10; defaults.put("tacz:m1014", tag);

        // SMG / PDW
        tag = new TagEntry(); tag.weight = 6; tag.ammoTag = "tacz:45acp"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:ump45", tag);
        tag = new TagEntry(); tag.weight = 5; tag.ammoTag = "tacz:9mm"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:uzi", tag);
        tag = new TagEntry(); tag.weight = 6; tag.ammoTag = "tacz:9mm"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:hk_mp5a5", tag);
        tag = new TagEntry(); tag.weight = 5; tag.ammoTag = "tacz:45acp"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:vector45", tag);
        tag = new TagEntry(); tag.weight = 5; tag.ammoTag = "tacz:57x28"; tag.ammoMin = 8; tag.ammoMax = 36; defaults.put("tacz:p90", tag);

        // MACHINE GUNS / EXPLOSIVE / SPECIALIZED
        tag = new TagEntry(); tag.weight = 4; tag.ammoTag = "tacz:762x39"; tag.ammoMin = 12; tag.ammoMax = 48; defaults.put("tacz:rpk", tag);
        tag = new TagEntry(); tag.weight = 2; tag.ammoTag = "tacz:556x45"; tag.ammoMin = 16; tag.ammoMax = 64; defaults.put("tacz:m249", tag);
        tag = new TagEntry(); tag.weight = 2; tag.ammoTag = "tacz:308"; tag.ammoMin = 16; tag.ammoMax = 64; defaults.put("tacz:fn_evolys", tag);
        tag = new TagEntry(); tag.weight = 1; tag.ammoTag = "tacz:308"; tag.ammoMin = 32; tag.ammoMax = 96; defaults.put("tacz:minigun", tag);
        // Lower weight for explosive weapons
        tag = new TagEntry(); tag.weight = 1; tag.ammoTag = "tacz:40mm"; tag.ammoMin = 0; tag.ammoMax = 6; defaults.put("tacz:m320", tag);
        tag = new TagEntry(); tag.weight = 1; tag.ammoTag = "tacz:rpg_rocket"; tag.ammoMin = 0; tag.ammoMax = 3; defaults.put("tacz:rpg7", tag);

        // Built from new objects on each call, so loadConfig can put these entries into the loaded
        // map without sharing them with later calls.
        return defaults;
    }

    // ===================== WEIGHT PICK =====================

    private String pickWeighted(Map<String, TagEntry> map)
    {
        // Null entries count as weight 0, so a null value in the JSON does not throw here.
        int total = map.values().stream()
                .mapToInt(t -> t == null ? 0 : t.weight)
                .sum();

        // Reached only when every weight is zero or negative; a null entry counts as 0. The caller
        // has already ensured the map is non-empty, so a first key exists.
        if (total <= 0)
            return map.keySet().iterator().next();

        // roll falls in 0 to total-1, so each key gets a span of rolls equal to its weight.
        int roll = new Random().nextInt(total);

        for (Map.Entry<String, TagEntry> e : map.entrySet())
        {
            // Worked example with A=7, B=6 and C=5, giving a total of 18. Rolls 0 to 6 pick A, 7
            // to 12 pick B and 13 to 17 pick C. A roll of 9 gives 9-7=2, then 2-6=-4, which
            // returns B.
            roll -= e.getValue() == null ? 0 : e.getValue().weight;
            if (roll < 0)
                return e.getKey();
        }

        // Fallback if the walk ends without the roll dropping below zero; it returns the first
        // key, like the zero-total case.
        return map.keySet().iterator().next();
    }
}
