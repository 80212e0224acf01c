/*
 * Adds one extra loot pool to chest loot tables as they load. The pool holds guns from the
 * external mod, their ammo, or both, plus an empty outcome, and a command reloads the JSON configs
 * and prints a table's odds. Three JSON files in the config folder are read lazily into volatile
 * caches: the per-gun tags map, the table whitelist/blacklist with per-namespace drop weights, and
 * per-table overrides. Each loader writes a seeded file when none exists, and on failure caches an
 * empty or default config only when nothing was cached yet. For each chest table, onLootLoad asks
 * skipReason whether to inject, buildPlan turns gun weights and drop weights into integer entry
 * weights, and the pool is built from item entries, an attachment-rolling function and a custom
 * entry that yields gun and ammo from one pick. Loaded gun entries must pass through
 * resolveEntries before caching, because the pool reads their fire mode and attachment plan from
 * transient fields.
 */
package net.evnonor.zombie_siege_tacz.loot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntries;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryType;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.functions.SetNbtFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GlobalLootInjector {

    private static final Logger         LOGGER           = LogManager.getLogger();
    /**
     * Namespace used to look up both items in the item registry; the specific gun or ammo is named
     * by the GunId and AmmoId strings that onLootLoad writes into their NBT.
     */
    private static final String         EXTERNAL_MOD_ID  = "tacz";
    private static final String         GUN_ITEM         = "modern_kinetic_gun";
    private static final String         AMMO_ITEM        = "ammo";
    /**
     * NBT key for the optional fire mode; it is set only when normalizeFireMode accepted the
     * configured value, otherwise the key is left off the gun tag.
     */
    private static final String         FIRE_MODE_NBT_KEY = "GunFireMode";
    /**
     * Upper-case names that normalizeFireMode accepts after it trims and upper-cases the
     * configured text.
     */
    private static final Set<String>    VALID_FIRE_MODES  = Set.of("AUTO", "SEMI", "BURST");

    // Built-in drop odds, used when no mod-id entry matches a table.
    // The four weights add up to 100.
    private static final int DEFAULT_EMPTY_WEIGHT     = 75;
    /**
     * buildPlan multiplies each of these by a gun's share of the total gun weight and by 100, so
     * with a single gun in the pool the gun-only entry gets weight 500 and the empty entry is
     * scaled to keep its 75 out of 100.
     */
    private static final int DEFAULT_GUN_ONLY_WEIGHT  = 5;
    private static final int DEFAULT_AMMO_ONLY_WEIGHT = 15;
    private static final int DEFAULT_BOTH_WEIGHT      = 5;

    /**
     * Per-gun tags file; read by loadConfig, and written by saveConfig when it is first seeded or
     * when missing defaults or discovered guns were added.
     */
    private static final File CONFIG_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("zombie_siege_tacz_tags.json").toFile();

    /**
     * Pretty printing keeps the rewritten files hand-editable; the adapter reads and writes each
     * attachment slot as a plain {id: weight} object, so a list form in the file comes back as an
     * object after any rewrite, without the ignored entries.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(AttachmentChoices.class, new AttachmentChoicesAdapter())
            .create();

    /**
     * Filled lazily by the get methods and replaced wholesale by the loaders; volatile so a map
     * assigned by the reload command is seen by later readers. Null means not loaded yet, since
     * every loader leaves a non-null value even when it fails.
     */
    private static volatile Map<String, TagEntry>       cachedConfig;
    private static volatile TableConfig                 cachedTableConfig;
    private static volatile Map<String, OverrideEntry>  cachedOverrides;

    /**
     * One gun in the tags file. Only weight decides whether it can drop
     * (0 = never); the rest describes the ammo and the NBT put on the loot item.
     * The transient fields are filled from these values at load time.
     */
    public static class TagEntry {
        public int    weight   = 1;     // odds scale with this; 0 = never drops
        public String ammoTag  = "";    // ammo id written as AmmoId; blank = no ammo
        public int    ammoMin  = 1;     // ammo stack size range
        public int    ammoMax  = 1;
        public String firemode = "";    // optional: AUTO, SEMI or BURST; blank = the gun's default
        public Map<String, AttachmentChoices> attachments = new LinkedHashMap<>(); // slot -> attachment odds

        /**
         * Gson skips transient fields, so after parsing these keep their initial values until
         * resolveEntries fills them; reading them earlier sees no fire mode and no attachments.
         */
        transient String resolvedFireMode = null;               // built by resolveEntries()
        transient List<AttachmentSlot> attachmentPlan = List.of();
    }

    /** Drop odds from zombie_siege_tacz_tables.json, used for all of one mod's chest tables. */
    public static class DropChanceEntry {
        /**
         * Each field starts at its built-in default, so a key left out of the JSON object keeps
         * that default after Gson reads the file.
         */
        public int emptyWeight     = DEFAULT_EMPTY_WEIGHT;
        public int gunOnlyWeight   = DEFAULT_GUN_ONLY_WEIGHT;
        public int ammoOnlyWeight  = DEFAULT_AMMO_ONLY_WEIGHT;
        public int bothWeight      = DEFAULT_BOTH_WEIGHT;
    }

    private static class TableConfig {
        /**
         * useWhitelist decides how tables is read: when true only listed ids are injected, when
         * false listed ids are excluded. Ids are compared as full namespace:path strings.
         */
        public boolean             useWhitelist = false;
        public List<String>        tables       = new ArrayList<>();
        /**
         * Keyed by table namespace; buildPlan looks up the table's namespace here and falls back
         * to the built-in defaults when it is absent.
         */
        public Map<String, DropChanceEntry> dropChances = new LinkedHashMap<>();
        // null = missing from the file; treated as true and written back as true.
        public Boolean             autoDiscoverGuns = null;

        /**
         * Missing (null) and true both enable gun discovery; only an explicit false turns it off.
         */
        boolean autoDiscover() {
            return autoDiscoverGuns == null || autoDiscoverGuns;
        }
    }

    /** Contents of zombie_siege_tacz_overrides.json: table id -> override (used instead of the mod-id entry). */
    private static class OverrideConfig {
        /**
         * Wrapping the map gives the file the shape { "overrides": { tableId: entry } };
         * sanitizeOverrides cleans the keys and entries after reading.
         */
        public Map<String, OverrideEntry> overrides = new LinkedHashMap<>();
    }

    /** One override: the same 4 weights as the mod-id entry (a missing one keeps its default), plus optional allow/block lists. */
    public static class OverrideEntry extends DropChanceEntry {
        // Gun ids: if allowedGuns is non-empty only those guns are in the pool; blockedGuns then removes ids.
        public List<String> allowedGuns = new ArrayList<>();
        /**
         * Ids are compared exactly against the tags-file keys after cleanGunIds trims them; a gun
         * in both lists is removed.
         */
        public List<String> blockedGuns = new ArrayList<>();
    }

    /**
     * Runs once per loot table as the game loads it; config changes reach a table's pool only when
     * tables are loaded again.
     */
    @SubscribeEvent
    public void onLootLoad(LootTableLoadEvent event) {
        ResourceLocation tableId = event.getName();

        // Cheap path check before any config is touched; skipReason repeats it because the odds
        // command can be asked about any table.
        if (!tableId.m_135815_().startsWith("chests/")) return;

        TableConfig tableConfig = getTableConfig();
        // The reason text is only shown by the odds command; here any reason just means no
        // injection.
        if (skipReason(tableId, tableConfig) != null) return;

        var gun  = ForgeRegistries.ITEMS.getValue(new ResourceLocation(EXTERNAL_MOD_ID, GUN_ITEM));
        var ammo = ForgeRegistries.ITEMS.getValue(new ResourceLocation(EXTERNAL_MOD_ID, AMMO_ITEM));
        // Only the gun item is required. An unknown id gives air, the registry's default. A missing
        // ammo item reaches buildPlan as ammoExists = false, which removes every ammo-only and
        // gun + ammo entry.
        if (gun == null || gun == Items.f_41852_) return; // TaCZ isn't loaded, nothing to inject
        // Loads the tags file on first use; an empty map, from an empty file or from a first
        // failed load, injects nothing.
        Map<String, TagEntry> config = getGunConfig();
        if (config.isEmpty()) return;

        // The ammo flag uses the same air check as the gun, so buildPlan removes ammo entries
        // instead of building entries for an item that does not exist.
        TablePlan plan = buildPlan(tableId, tableConfig, config, ammo != null && ammo != Items.f_41852_);
        if (plan == null) return; // nothing injected into this table
        // Notes only exist when an override was ignored; they are logged on every load of that
        // table and also shown by the odds command.
        for (String note : plan.notes) {
            LOGGER.warn("{}: {}", tableId, note);
        }

        // One roll per chest: exactly one weighted entry below is picked, the empty one included,
        // so each chest gets at most one outcome from this pool.
        LootPool.Builder poolBuilder = LootPool.m_79043_()
                .m_165133_(ConstantValue.m_165692_(1.0F));

        for (GunPlan g : plan.guns) {
            TagEntry entry  = g.entry;
            // Built fresh for each gun; the gun-only entry and the paired entry both receive this
            // same tag object.
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("GunId", g.gunId);
            // Left off when no valid mode is configured, so the gun keeps its own default mode, as
            // TagEntry describes.
            if (entry.resolvedFireMode != null) {
                tag.m_128359_(FIRE_MODE_NBT_KEY, entry.resolvedFireMode);
            }

            // Resolved once at load time; the same immutable plan is shared by every drop of this
            // gun and rolled again on each drop.
            List<AttachmentSlot> attachments = entry.attachmentPlan;

            // Zero only when the chosen odds give gun-only a weight of 0 or less, so no entry is
            // added that could never win.
            if (g.gunOnly > 0) {
                LootPoolSingletonContainer.Builder<?> gunBuilder =
                        LootItem.m_79579_(gun).m_79078_(SetNbtFunction.m_81187_(tag));
                if (!attachments.isEmpty()) {
                    // Added after the NBT function, so attachments are written into a stack that
                    // already carries GunId.
                    gunBuilder = gunBuilder.m_79078_(() -> new RandomAttachmentsFunction(attachments));
                }
                poolBuilder.m_79076_(gunBuilder.m_79707_(g.gunOnly));
            }

            // ammoOnly and both were zeroed in buildPlan when there is no ammo item or no ammo id,
            // so this block never writes an AmmoId from a blank string.
            if (g.ammoOnly > 0 || g.both > 0) {
                CompoundTag ammoTag = new CompoundTag();
                // Trimmed because the tags file is hand-edited; hasAmmoTag already ensured it is
                // not blank.
                ammoTag.m_128359_("AmmoId", entry.ammoTag.trim());

                if (g.ammoOnly > 0) {
                    // Stack size is drawn between ammoMin and ammoMax, e.g. 4 to 24 for the
                    // default 9mm pistols; this entry uses the game's uniform number provider,
                    // while the paired entry draws its own count.
                    poolBuilder.m_79076_(LootItem.m_79579_(ammo)
                            .m_79078_(SetNbtFunction.m_81187_(ammoTag))
                            .m_79078_(SetItemCountFunction.m_165412_(
                                    UniformGenerator.m_165780_(entry.ammoMin, entry.ammoMax)))
                            .m_79707_(g.ammoOnly));
                }

                if (g.both > 0) {
                    // The paired entry emits the gun and the ammo from a single pick, so gun +
                    // ammo odds are one weight, not two separate rolls; it takes the same gun tag
                    // and attachment plan as the gun-only entry.
                    poolBuilder.m_79076_(PairedLootEntry.paired(gun, tag, ammo, ammoTag,
                            entry.ammoMin, entry.ammoMax, attachments)
                            .m_79707_(g.both));
                }
            }
        }

        // emptySlots stays 0 only when the chosen emptyWeight is not positive, in which case every
        // roll of this pool yields loot.
        if (plan.emptySlots > 0) {
            poolBuilder.m_79076_(EmptyLootItem.m_79533_().m_79707_(plan.emptySlots));
        }

        // Added as a separate pool, so the table's own pools are unchanged and this roll is
        // independent of them.
        event.getTable().addPool(poolBuilder.m_79082_());
    }

    /** Why a table gets no injection, or null when it does. */
    private static String skipReason(ResourceLocation tableId, TableConfig tableConfig) {
        if (!tableId.m_135815_().startsWith("chests/")) {
            return "only chests/ tables are injected";
        }
        // Exact string match of namespace:path, e.g. minecraft:chests/simple_dungeon; an id
        // written with stray spaces or a different namespace never matches.
        boolean listed = tableConfig.tables.contains(tableId.toString());
        // Whitelist mode: an unlisted table is skipped, so an empty tables list with the whitelist
        // on skips every table.
        if (tableConfig.useWhitelist && !listed) {
            return "the whitelist is on and this table is not on it";
        }
        // Blacklist mode, the default: listed tables are skipped and every other chest table is
        // injected.
        if (!tableConfig.useWhitelist && listed) {
            return "this table is on the blacklist";
        }
        return null;
    }

    /** One gun's entry weights in one table's pool. */
    private static final class GunPlan {
        final String gunId;
        final TagEntry entry;
        /**
         * Entry weights in the pool, not percentages; each outcome's chance is its weight divided
         * by TablePlan.total().
         */
        final int gunOnly;
        final int ammoOnly;
        final int both;

        GunPlan(String gunId, TagEntry entry, int gunOnly, int ammoOnly, int both) {
            this.gunId   = gunId;
            this.entry   = entry;
            this.gunOnly = gunOnly;
            this.ammoOnly = ammoOnly;
            this.both    = both;
        }
    }

    /** The per-gun odds for one loot table. */
    private static final class TablePlan {
        String source = "";      // where the odds came from, for /zombie_siege_tacz odds
        String poolNote = "";    // what an active override restricts the gun pool to, or ""
        final List<String> notes = new ArrayList<>(); // why an override was not used, if it failed
        final List<GunPlan> guns = new ArrayList<>();
        int totalNonEmpty = 0;   // sum of the gun, ammo and both weights
        int emptySlots = 0;

        /**
         * Denominator for every percentage the odds command prints; it equals the sum of the
         * weights that onLootLoad adds to the pool.
         */
        int total() {
            return totalNonEmpty + emptySlots;
        }
    }

    /**
     * What this table gets, or null when nothing is injected: the injector builds its pool
     * from it and /zombie_siege_tacz odds reports its numbers.
     *
     * An override replaces the mod-id entry wholesale, or is ignored (with a note) when its
     * lists leave nothing rollable.
     *
     * Each gun's weight per possibility = its gun weight / total gun weight * that weight * 100
     */
    private static TablePlan buildPlan(ResourceLocation tableId,
                                       TableConfig tableConfig,
                                       Map<String, TagEntry> config,
                                       boolean ammoExists) {
        TablePlan plan = new TablePlan();

        DropChanceEntry chances = null;
        Map<String, TagEntry> pool = config;
        // Overrides are keyed by the canonical id string built in sanitizeOverrides, so this
        // lookup matches whatever spacing the file used.
        OverrideEntry override = getOverrides().get(tableId.toString());
        if (override != null) {
            // Filtering first lets an override whose lists leave no usable gun fall back to the
            // namespace odds instead of disabling the table.
            Map<String, TagEntry> filtered = filterPool(config, override);
            if (hasRollableGun(filtered)) {
                // The override's four weights replace the namespace entry entirely; a weight the
                // override left out carries the DropChanceEntry default, not the namespace entry's
                // value.
                chances = override;
                pool    = filtered;
                plan.source = "override for " + tableId;
                if (!override.allowedGuns.isEmpty() || !override.blockedGuns.isEmpty()) {
                    plan.poolNote = "Gun pool restricted by this override (allowedGuns: "
                            + override.allowedGuns.size() + ", blockedGuns: "
                            + override.blockedGuns.size() + ")";
                }
            } else {
                plan.notes.add("override ignored: its allowedGuns/blockedGuns leave no gun with weight > 0"
                        + " (check the ids match the keys in the tags file); using the mod-id odds and the full gun pool");
            }
        }
        if (chances == null) {
            // Namespace of the table id, e.g. minecraft for minecraft:chests/simple_dungeon.
            DropChanceEntry modEntry = tableConfig.dropChances.get(tableId.m_135827_());
            chances = (modEntry != null) ? modEntry : new DropChanceEntry(); // no matching entry: built-in defaults
            plan.source = (modEntry != null)
                    ? "mod-id entry '" + tableId.m_135827_() + "'"
                    : "built-in defaults";
        }

        // Each gun gets entries for gun only / ammo only / gun + ammo; the empty entry is added after
        int totalGunWeight = 0;
        // Negative gun weights count as 0, so they cannot shrink the total and inflate the other
        // guns' shares.
        for (TagEntry t : pool.values()) {
            totalGunWeight += Math.max(0, t.weight);
        }
        if (totalGunWeight <= 0) {
            return null; // no gun here can ever drop
        }

        for (var e : pool.entrySet()) {
            TagEntry entry = e.getValue();
            if (entry.weight <= 0) continue;

            // Worked example with the default 75/5/15/5 odds and two guns weighted 3 and 1:
            // totalGunWeight is 4, so rel is 0.75 and 0.25; the first gun gets gunOnly 375,
            // ammoOnly 1125 and both 375, the second 125, 375 and 125, for a totalNonEmpty of
            // 2500.
            float rel = (float) entry.weight / totalGunWeight; // weight normalized to total
            // The factor 100 keeps two decimals of precision before rounding, and Math.max(1, ...)
            // keeps a very rare gun in the pool: with rel 1/2000 and gunOnlyWeight 5 the raw value
            // 0.25 would round to 0 but becomes 1.
            int gunOnly  = chances.gunOnlyWeight  > 0 ? Math.max(1, Math.round(chances.gunOnlyWeight  * rel * 100f)) : 0;
            int ammoOnly = chances.ammoOnlyWeight > 0 ? Math.max(1, Math.round(chances.ammoOnlyWeight * rel * 100f)) : 0;
            int both     = chances.bothWeight     > 0 ? Math.max(1, Math.round(chances.bothWeight     * rel * 100f)) : 0;

            // No ammo item or no ammo id: no ammo entries
            if (!ammoExists || !hasAmmoTag(entry)) {
                // Zeroed after the weights were computed, so the gun keeps its gun-only weight and
                // the empty share below is computed from what remains.
                ammoOnly = 0;
                both     = 0;
            }
            // Reached when every drop weight in the chosen odds is 0 or less, or when the only
            // positive ones were the ammo entries just removed.
            if (gunOnly + ammoOnly + both <= 0) continue;

            plan.guns.add(new GunPlan(e.getKey(), entry, gunOnly, ammoOnly, both));
            plan.totalNonEmpty += gunOnly + ammoOnly + both;
        }
        if (plan.guns.isEmpty()) {
            return null; // no valid pool
        }

        // The empty weight is scaled against the non-empty weights actually built, so emptySlots /
        // (totalNonEmpty + emptySlots) equals emptyRatio. In the example above emptyRatio is 75 /
        // 100 = 0.75 and emptySlots is 2500 * 0.75 / 0.25 = 7500, so the pool totals 10000 and a
        // chest stays empty 75% of the time.
        if (chances.emptyWeight > 0) {
            int nonEmptyConfigTotal = chances.gunOnlyWeight + chances.ammoOnlyWeight + chances.bothWeight;
            float emptyRatio = (float) chances.emptyWeight / (chances.emptyWeight + nonEmptyConfigTotal);
            // When the three non-empty drop weights sum to 0 the ratio is 1 and the division below
            // would be by zero, so no empty entry is added.
            if (emptyRatio < 1.0f) {
                // Math.max(1, ...) keeps a small positive empty share from rounding away to no
                // empty entry.
                plan.emptySlots = Math.max(1,
                        Math.round(plan.totalNonEmpty * emptyRatio / (1.0f - emptyRatio)));
            }
        }

        return plan;
    }

    /**
     * Null and whitespace-only ids both count as no ammo, so a gun with ammoTag " " only ever gets
     * a gun-only entry.
     */
    private static boolean hasAmmoTag(TagEntry entry) {
        return entry.ammoTag != null && !entry.ammoTag.isBlank();
    }

    /** True when the pool still contains a gun with weight > 0. */
    private static boolean hasRollableGun(Map<String, TagEntry> pool) {
        // Same weight > 0 test as buildPlan's main loop, so an override accepted here yields a gun
        // there unless its own drop weights remove every outcome.
        for (TagEntry t : pool.values()) {
            if (t.weight > 0) return true;
        }
        return false;
    }

    /** The global pool with the override's allowedGuns/blockedGuns applied. */
    private static Map<String, TagEntry> filterPool(Map<String, TagEntry> config, OverrideEntry override) {
        // With no lists the shared cached map is returned as is rather than copied, so callers
        // must not modify the result.
        if (override.allowedGuns.isEmpty() && override.blockedGuns.isEmpty()) {
            return config;
        }
        Map<String, TagEntry> out = new LinkedHashMap<>();
        for (var e : config.entrySet()) {
            String id = e.getKey();
            // A non-empty allowedGuns keeps only listed ids, and blockedGuns removes ids even when
            // allowed: allowed [a, b] with blocked [b] leaves only a. The tags file's order is
            // kept.
            if ((!override.allowedGuns.isEmpty() && !override.allowedGuns.contains(id))
                    || override.blockedGuns.contains(id)) {
                continue;
            }
            out.put(id, e.getValue());
        }
        return out;
    }

    /**
     * Validates a fire mode name (AUTO/SEMI/BURST, case-insensitive).
     * Returns null meaning none configured, and warns about typos.
     */
    private static String normalizeFireMode(String raw, String gunId) {
        // Blank means the gun keeps its default mode, so no warning is logged.
        if (raw == null || raw.isBlank()) return null;
        // Root locale keeps upper-casing independent of the system language; e.g. " burst "
        // becomes BURST.
        String upper = raw.trim().toUpperCase(Locale.ROOT);
        if (!VALID_FIRE_MODES.contains(upper)) {
            LOGGER.warn("Ignoring invalid firemode '{}' for {} (expected AUTO, SEMI or BURST)", raw, gunId);
            return null;
        }
        return upper;
    }

    // Whitelist/blacklist config
    private static final File TABLES_CONFIG_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("zombie_siege_tacz_tables.json").toFile();

    /**
     * Returns false only when reading, parsing or the first-run write threw; a failure keeps any
     * earlier cached config, and only a failure with nothing cached falls back to a fresh config
     * that injects every chest table.
     */
    private static boolean loadTableConfig() {
        try {
            // First run: the three seeded ids act as a blacklist because useWhitelist stays false,
            // and the two namespace entries carry the built-in odds.
            if (!TABLES_CONFIG_FILE.exists()) {
                TableConfig defaults = new TableConfig();
                defaults.autoDiscoverGuns = true;
                defaults.tables.add("minecraft:chests/fake1");
                defaults.tables.add("minecraft:chests/fake2");
                defaults.tables.add("minecraft:chests/fake3");

                DropChanceEntry minecraftChances = new DropChanceEntry();
                minecraftChances.emptyWeight     = DEFAULT_EMPTY_WEIGHT;
                minecraftChances.gunOnlyWeight    = DEFAULT_GUN_ONLY_WEIGHT;
                minecraftChances.ammoOnlyWeight   = DEFAULT_AMMO_ONLY_WEIGHT;
                minecraftChances.bothWeight       = DEFAULT_BOTH_WEIGHT;
                defaults.dropChances.put("minecraft", minecraftChances);

                DropChanceEntry doomsday_functionalityChances = new DropChanceEntry();
                doomsday_functionalityChances.emptyWeight     = DEFAULT_EMPTY_WEIGHT;
                doomsday_functionalityChances.gunOnlyWeight    = DEFAULT_GUN_ONLY_WEIGHT;
                doomsday_functionalityChances.ammoOnlyWeight   = DEFAULT_AMMO_ONLY_WEIGHT;
                doomsday_functionalityChances.bothWeight       = DEFAULT_BOTH_WEIGHT;
                defaults.dropChances.put("doomsday_functionality", doomsday_functionalityChances);

                try (FileWriter writer = new FileWriter(TABLES_CONFIG_FILE)) {
                    GSON.toJson(defaults, writer);
                }
                // The seed is cached directly instead of being read back, so it skips
                // fillMissingTableDefaults; autoDiscoverGuns was already set above.
                cachedTableConfig = defaults;
                return true;
            }

            TableConfig config;
            try (FileReader reader = new FileReader(TABLES_CONFIG_FILE)) {
                config = GSON.fromJson(reader, TableConfig.class);
            }

            // Gson returns null for an empty file; that is treated like an object with every field
            // at its default.
            if (config == null) {
                config = new TableConfig();
            }

            // Replace missing lists and maps with empty ones
            if (config.dropChances == null) {
                config.dropChances = new LinkedHashMap<>();
            }
            if (config.tables == null) {
                config.tables = new ArrayList<>();
            }
            // Only autoDiscoverGuns is filled in, and the file is rewritten just when it was
            // missing, so an unchanged file is left untouched.
            boolean changed = fillMissingTableDefaults(config);
            if (changed) {
                try (FileWriter writer = new FileWriter(TABLES_CONFIG_FILE)) {
                    GSON.toJson(config, writer);
                    LOGGER.info("Added \"autoDiscoverGuns\": true to {}", TABLES_CONFIG_FILE.getName());
                } catch (Exception ex) {
                    // Non-fatal, the in-memory default still applies on this run
                    LOGGER.warn("Could not write autoDiscoverGuns to {}: {}",
                            TABLES_CONFIG_FILE.getName(), ex.toString());
                }
            }

            cachedTableConfig = config;
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed loading loot table config", e);
            if (cachedTableConfig == null) {
                cachedTableConfig = new TableConfig(); // inject everything
            }
            return false;
        }
    }

    /** Sets autoDiscoverGuns to true when missing; returns whether the config changed. */
    private static boolean fillMissingTableDefaults(TableConfig config) {
        boolean changed = false;
        if (config.autoDiscoverGuns == null) {
            config.autoDiscoverGuns = true;
            changed = true;
        }
        return changed;
    }

    /**
     * Lazy load on first use; every loader leaves the field non-null even when it fails, so this
     * never returns null.
     */
    private static TableConfig getTableConfig() {
        TableConfig cached = cachedTableConfig;
        if (cached == null) {
            loadTableConfig();
            cached = cachedTableConfig;
        }
        return cached;
    }

    /**
     * Same lazy pattern for the tags; loading them also loads the table config first when needed,
     * since discovery depends on autoDiscoverGuns.
     */
    private Map<String, TagEntry> getGunConfig() {
        Map<String, TagEntry> cached = cachedConfig;
        if (cached == null) {
            loadConfig();
            cached = cachedConfig;
        }
        return cached;
    }

    /**
     * Loaded on the first lookup by buildPlan; an empty map means every table uses its namespace
     * odds.
     */
    private static Map<String, OverrideEntry> getOverrides() {
        Map<String, OverrideEntry> cached = cachedOverrides;
        if (cached == null) {
            loadOverrides();
            cached = cachedOverrides;
        }
        return cached;
    }

    private static final File OVERRIDES_CONFIG_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("zombie_siege_tacz_overrides.json").toFile();

    /** Creates/reads zombie_siege_tacz_overrides.json; a bad entry is skipped, the rest still load. */
    private static boolean loadOverrides() {
        try {
            if (!OVERRIDES_CONFIG_FILE.exists()) {
                OverrideConfig seed = new OverrideConfig(); // one example entry with the default weights
                // The example id is a valid chests/ id, so it survives sanitizeOverrides; it
                // changes loot only for a table that has exactly that id.
                seed.overrides.put("minecraft:chests/example_replace_me", new OverrideEntry());

                try (FileWriter writer = new FileWriter(OVERRIDES_CONFIG_FILE)) {
                    GSON.toJson(seed, writer);
                }
                // The seed goes through the same sanitizing as a file that was read, so the cache
                // holds canonical keys and cleaned gun lists either way.
                cachedOverrides = sanitizeOverrides(seed.overrides);
                return true;
            }

            OverrideConfig loaded;
            try (FileReader reader = new FileReader(OVERRIDES_CONFIG_FILE)) {
                loaded = GSON.fromJson(reader, OverrideConfig.class);
            }
            // null comes from an empty file or an explicit "overrides": null; a file that leaves
            // out the key keeps the field's initial empty map.
            if (loaded == null || loaded.overrides == null) {
                cachedOverrides = new LinkedHashMap<>(); // empty file: override nothing
            } else {
                cachedOverrides = sanitizeOverrides(loaded.overrides);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed loading overrides config; using the mod-id drop chances instead", e);
            if (cachedOverrides == null) {
                cachedOverrides = new LinkedHashMap<>(); // override nothing
            }
            return false;
        }
    }

    /**
     * Drops an override whose key isn't a valid chests/ table id, or whose weights are
     * missing, negative or all 0; cleans the gun id lists of the rest.
     */
    private static Map<String, OverrideEntry> sanitizeOverrides(Map<String, OverrideEntry> raw) {
        Map<String, OverrideEntry> clean = new LinkedHashMap<>();
        for (var e : raw.entrySet()) {
            String key = e.getKey();
            OverrideEntry d = e.getValue();

            // The key is trimmed and parsed; a null result marks an id the game cannot accept, and
            // a null key is treated the same way.
            ResourceLocation id = key == null ? null : ResourceLocation.m_135820_(key.trim());
            if (id == null) {
                LOGGER.warn("Ignoring override with invalid table id '{}' (ids must be lowercase,"
                        + " e.g. minecraft:chests/end_city_treasure)", key);
                continue;
            }
            // Only chest tables are injected
            if (!id.m_135815_().startsWith("chests/")) {
                LOGGER.warn("Ignoring override '{}': only chests/ tables are injected", id);
                continue;
            }
            // The sum is done in long so large weights cannot wrap: in int, 2147483647 + 1 becomes
            // -2147483648. An override with only emptyWeight positive passes here, but buildPlan
            // then builds no gun entries and returns null, so that table gets nothing injected.
            if (d == null || d.emptyWeight < 0 || d.gunOnlyWeight < 0
                        || d.ammoOnlyWeight < 0 || d.bothWeight < 0
                        || (long) d.emptyWeight + d.gunOnlyWeight + d.ammoOnlyWeight + d.bothWeight <= 0) {
                LOGGER.warn("Ignoring override '{}': weights must be >= 0 and not all 0; using the mod-id chances for it", id);
                continue;
            }
            d.allowedGuns = cleanGunIds(d.allowedGuns);
            d.blockedGuns = cleanGunIds(d.blockedGuns);
            // Stored under the canonical id string, so " minecraft:chests/x " and
            // minecraft:chests/x collapse to one key, with the later entry winning.
            clean.put(id.toString(), d);
        }
        return clean;
    }

    /**
     * Null lists become empty and blank ids are dropped, so filterPool never sees null or padded
     * entries.
     */
    private static List<String> cleanGunIds(List<String> raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        for (String s : raw) {
            if (s != null && !s.isBlank()) out.add(s.trim());
        }
        return out;
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers the root command with reload and odds <table> below it; both subcommands sit
        // behind the level 2 permission check on the root.
        event.getDispatcher().register(
                Commands.m_82127_("zombie_siege_tacz")
                        .requires(source -> source.m_6761_(2)) // op level 2: cheat commands
                        .then(Commands.m_82127_("reload")
                                .executes(ctx -> {
                                    // Tables are loaded before tags, so loadConfig's
                                    // autoDiscoverGuns check sees the value just read.
                                    boolean tablesOk    = loadTableConfig();
                                    boolean overridesOk = loadOverrides();
                                    boolean tagsOk      = loadConfig();

                                    String report = "tags: " + (tagsOk ? "OK" : "FAILED")
                                            + ", tables: " + (tablesOk ? "OK" : "FAILED")
                                            + ", overrides: " + (overridesOk ? "OK" : "FAILED");

                                    // Returns 1 only when all three loaded; the message asks for
                                    // /reload because pools are built only when loot tables load.
                                    if (tagsOk && tablesOk && overridesOk) {
                                        ctx.getSource().m_288197_(
                                                () -> Component.m_237113_("Zombie Siege configs reloaded (" + report + ")."
                                                        + " Run /reload to apply them to loot tables."),
                                                true
                                        );
                                        return 1;
                                    }
                                    ctx.getSource().m_81352_(
                                            Component.m_237113_("Zombie Siege config reload had errors ("
                                                    + report + "); see latest.log."
                                                    + " Run /reload to apply what did load."));
                                    // Each failed loader keeps its previous cache, so the parts
                                    // that loaded run alongside the old state of the failed ones.
                                    return 0;
                                })
                        )
                        .then(Commands.m_82127_("odds")
                                .then(Commands.m_82129_("table", ResourceLocationArgument.m_106984_())
                                        .executes(ctx -> showOdds(ctx.getSource(),
                                                ResourceLocationArgument.m_107011_(ctx, "table")))))
        );
    }

    /** /zombie_siege_tacz odds <table>: exactly what the injector will put in this table, with numbers. */
    private int showOdds(CommandSourceStack src, ResourceLocation tableId) {
        // Uses the current caches, which may already differ from the pools in loaded tables if the
        // configs were reloaded without /reload.
        TableConfig tableConfig = getTableConfig();
        say(src, "Odds for " + tableId + ":");

        String skip = skipReason(tableId, tableConfig);
        if (skip != null) {
            say(src, "  Not injected: " + skip + ".");
            return 1;
        }

        var ammo = ForgeRegistries.ITEMS.getValue(new ResourceLocation(EXTERNAL_MOD_ID, AMMO_ITEM));
        TablePlan plan = buildPlan(tableId, tableConfig, getGunConfig(), ammo != null && ammo != Items.f_41852_);
        if (plan == null) {
            say(src, "  Nothing is injected: no gun with weight > 0 can drop here.");
            return 1;
        }

        // Category sums across all guns; each sum over total is the chance of that outcome per
        // chest, e.g. in the two-gun example gun only is 500 of 10000, or 5.0%.
        int gunOnly = 0, ammoOnly = 0, both = 0, withAttachments = 0;
        for (GunPlan g : plan.guns) {
            gunOnly += g.gunOnly;
            ammoOnly += g.ammoOnly;
            both += g.both;
            // Counts guns with at least one rollable attachment slot; a gun whose slots were all
            // none or invalid counts as without.
            if (!g.entry.attachmentPlan.isEmpty()) withAttachments++;
        }

        int total = plan.total();
        say(src, "  Odds source: " + plan.source);
        for (String note : plan.notes) {
            say(src, "  Note: " + note);
        }
        if (!plan.poolNote.isEmpty()) {
            say(src, "  " + plan.poolNote);
        }
        say(src, "  Per chest: nothing " + pct(plan.emptySlots, total)
                + ", gun only " + pct(gunOnly, total)
                + ", ammo only " + pct(ammoOnly, total)
                + ", gun + ammo " + pct(both, total));
        say(src, "  " + plan.guns.size() + " gun(s) can drop, " + withAttachments
                + " with random attachments. Chance a chest gives each (top 8):");

        // Sorted by the chance a chest holds this gun, alone or paired with ammo; ammo-only weight
        // is left out because it drops no gun. In the two-gun example the first gun shows (375 +
        // 375) / 10000 = 7.5%.
        List<GunPlan> sorted = new ArrayList<>(plan.guns);
        sorted.sort((a, b) -> Integer.compare(
                b.gunOnly + b.both,
                a.gunOnly + a.both));
        // At most 8 guns are listed; any beyond that are reported only as a count.
        int shown = Math.min(8, sorted.size());
        for (int i = 0; i < shown; i++) {
            GunPlan g = sorted.get(i);
            say(src, "    " + g.gunId + "  " + pct(g.gunOnly + g.both, total));
        }
        if (sorted.size() > shown) {
            say(src, "    ...and " + (sorted.size() - shown) + " more");
        }
        return 1;
    }

    private static void say(CommandSourceStack src, String message) {
        src.m_288197_(() -> Component.m_237113_(message), false);
    }

    /**
     * Guards a total of 0 and formats with the root locale so the decimal mark is a dot, e.g.
     * pct(750, 10000) gives 7.5%.
     */
    private static String pct(int part, int total) {
        double p = total <= 0 ? 0.0 : 100.0 * part / total;
        return String.format(Locale.ROOT, "%.1f%%", p);
    }

    /**
     * A failed write is logged but not thrown, so loadConfig carries on with the in-memory map
     * even when the file cannot be written.
     */
    private void saveConfig(Map<String, TagEntry> map) {
        try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
            GSON.toJson(map, writer);
        } catch (Exception e) {
            LOGGER.error("Failed saving config", e);
        }
    }

    /**
     * Returns false when reading or parsing threw; a failure keeps an already cached map, and only
     * a failure with nothing cached leaves an empty map.
     */
    private boolean loadConfig() {
        try {
            // First run writes the default guns; the file is then read back, so the same parse
            // path handles every case.
            if (!CONFIG_FILE.exists()) {
                saveConfig(getDefaultTags());
            }

            Type type = new TypeToken<Map<String, TagEntry>>() {}.getType();

            Map<String, TagEntry> loaded;
            try (FileReader reader = new FileReader(CONFIG_FILE)) {
                loaded = GSON.fromJson(reader, type);
            }

            if (loaded == null) {
                loaded = new LinkedHashMap<>();
            }

            // Fill in any missing default values
            Map<String, TagEntry> defaults = getDefaultTags();
            boolean changed = false;
            // Any default gun missing from the file is put back, so deleting a default entry does
            // not remove it; a weight of 0 is what disables it.
            for (String key : defaults.keySet()) {
                if (!loaded.containsKey(key)) {
                    loaded.put(key, defaults.get(key));
                    changed = true;
                }
            }

            // Add guns found in installed TaCZ gun packs, with weight 0 (disabled).
            if (getTableConfig().autoDiscover()) {
                int discovered = 0;
                for (String id : discoverInstalledGuns()) {
                    if (!loaded.containsKey(id)) {
                        loaded.put(id, newDiscoveredEntry());
                        changed = true;
                        discovered++;
                    }
                }
                if (discovered > 0) {
                    LOGGER.info("Added {} gun(s) found in {} to {} with weight 0 (disabled)."
                                    + " Give a gun a weight (and an ammoTag) there to start dropping it.",
                            discovered, TACZ_PACK_DIR.getPath(), CONFIG_FILE.getName());
                }
            }

            // Written back only when something was added, which also rewrites every attachment
            // slot in its parsed object form.
            if (changed) {
                saveConfig(loaded);
            }

            // Must run before caching: onLootLoad and showOdds read the transient fire mode and
            // attachment plan, and null entries are removed here before any loop reads
            // entry.weight.
            resolveEntries(loaded);
            cachedConfig = loaded;
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed loading config", e);
            if (cachedConfig == null) {
                cachedConfig = new LinkedHashMap<>(); // empty: inject nothing
            }
            return false;
        }
    }

    /**
     * Built fresh on each call, so entries restored by loadConfig are new objects. Weights are
     * relative within a pool: with every default loaded, a weight-10 gun is ten times as likely as
     * a weight-1 gun.
     */
    private Map<String, TagEntry> getDefaultTags() {
        Map<String, TagEntry> defaults = new LinkedHashMap<>();

        TagEntry glock_17 = new TagEntry();
        glock_17.weight = 7;
        glock_17.ammoTag = "tacz:9mm";
        glock_17.ammoMin = 4;
        glock_17.ammoMax = 24;
        defaults.put("tacz:glock_17", glock_17);

        TagEntry m1911 = new TagEntry();
        m1911.weight = 6;
        m1911.ammoTag = "tacz:45acp";
        m1911.ammoMin = 4;
        m1911.ammoMax = 24;
        defaults.put("tacz:m1911", m1911);

        TagEntry p320 = new TagEntry();
        p320.weight = 5;
        p320.ammoTag = "tacz:45acp";
        p320.ammoMin = 4;
        p320.ammoMax = 24;
        defaults.put("tacz:p320", p320);

        TagEntry cz75 = new TagEntry();
        cz75.weight = 4;
        cz75.ammoTag = "tacz:9mm";
        cz75.ammoMin = 4;
        cz75.ammoMax = 24;
        defaults.put("tacz:cz75", cz75);

        TagEntry b93r = new TagEntry();
        b93r.weight = 4;
        b93r.ammoTag = "tacz:9mm";
        b93r.ammoMin = 4;
        b93r.ammoMax = 24;
        defaults.put("tacz:b93r", b93r);

        TagEntry timeless50 = new TagEntry();
        timeless50.weight = 2;
        timeless50.ammoTag = "tacz:50ae";
        timeless50.ammoMin = 4;
        timeless50.ammoMax = 24;
        defaults.put("tacz:timeless50", timeless50);

        TagEntry deagle = new TagEntry();
        deagle.weight = 3;
        deagle.ammoTag = "tacz:50ae";
        deagle.ammoMin = 4;
        deagle.ammoMax = 24;
        defaults.put("tacz:deagle", deagle);

        TagEntry deagle_golden = new TagEntry();
        deagle_golden.weight = 1;
        deagle_golden.ammoTag = "tacz:357mag";
        deagle_golden.ammoMin = 4;
        deagle_golden.ammoMax = 24;
        defaults.put("tacz:deagle_golden", deagle_golden);

        TagEntry m700 = new TagEntry();
        m700.weight = 4;
        m700.ammoTag = "tacz:30_06";
        m700.ammoMin = 1;
        m700.ammoMax = 10;
        defaults.put("tacz:m700", m700);

        TagEntry m107 = new TagEntry();
        m107.weight = 1;
        m107.ammoTag = "tacz:50bmg";
        m107.ammoMin = 1;
        m107.ammoMax = 5;
        defaults.put("tacz:m107", m107);

        TagEntry springfield1873 = new TagEntry();
        springfield1873.weight = 6;
        springfield1873.ammoTag = "tacz:45_70";
        springfield1873.ammoMin = 1;
        springfield1873.ammoMax = 10;
        defaults.put("tacz:springfield1873", springfield1873);

        TagEntry m95 = new TagEntry();
        m95.weight = 1;
        m95.ammoTag = "tacz:50bmg";
        m95.ammoMin = 1;
        m95.ammoMax = 5;
        defaults.put("tacz:m95", m95);

        TagEntry ai_awp = new TagEntry();
        ai_awp.weight = 4;
        ai_awp.ammoTag = "tacz:338";
        ai_awp.ammoMin = 1;
        ai_awp.ammoMax = 10;
        defaults.put("tacz:ai_awp", ai_awp);

        TagEntry sks_tactical = new TagEntry();
        sks_tactical.weight = 4;
        sks_tactical.ammoTag = "tacz:762x39";
        sks_tactical.ammoMin = 8;
        sks_tactical.ammoMax = 36;
        defaults.put("tacz:sks_tactical", sks_tactical);

        TagEntry type_81 = new TagEntry();
        type_81.weight = 4;
        type_81.ammoTag = "tacz:762x39";
        type_81.ammoMin = 8;
        type_81.ammoMax = 36;
        defaults.put("tacz:type_81", type_81);

        TagEntry qbz_95 = new TagEntry();
        qbz_95.weight = 4;
        qbz_95.ammoTag = "tacz:58x42";
        qbz_95.ammoMin = 8;
        qbz_95.ammoMax = 36;
        defaults.put("tacz:qbz_95", qbz_95);

        TagEntry ak47 = new TagEntry();
        ak47.weight = 4;
        ak47.ammoTag = "tacz:762x39";
        ak47.ammoMin = 8;
        ak47.ammoMax = 36;
        defaults.put("tacz:ak47", ak47);

        TagEntry hk416d = new TagEntry();
        hk416d.weight = 4;
        hk416d.ammoTag = "tacz:556x45";
        hk416d.ammoMin = 8;
        hk416d.ammoMax = 36;
        defaults.put("tacz:hk416d", hk416d);

        TagEntry m4a1 = new TagEntry();
        m4a1.weight = 4;
        m4a1.ammoTag = "tacz:556x45";
        m4a1.ammoMin = 8;
        m4a1.ammoMax = 36;
        defaults.put("tacz:m4a1", m4a1);

        TagEntry m16a1 = new TagEntry();
        m16a1.weight = 4;
        m16a1.ammoTag = "tacz:556x45";
        m16a1.ammoMin = 8;
        m16a1.ammoMax = 36;
        defaults.put("tacz:m16a1", m16a1);

        TagEntry hk_g3 = new TagEntry();
        hk_g3.weight = 4;
        hk_g3.ammoTag = "tacz:308";
        hk_g3.ammoMin = 8;
        hk_g3.ammoMax = 36;
        defaults.put("tacz:hk_g3", hk_g3);

        TagEntry m16a4 = new TagEntry();
        m16a4.weight = 4;
        m16a4.ammoTag = "tacz:556x45";
        m16a4.ammoMin = 8;
        m16a4.ammoMax = 36;
        defaults.put("tacz:m16a4", m16a4);

        TagEntry spr15hb = new TagEntry();
        spr15hb.weight = 4;
        spr15hb.ammoTag = "tacz:556x45";
        spr15hb.ammoMin = 8;
        spr15hb.ammoMax = 36;
        defaults.put("tacz:spr15hb", spr15hb);

        TagEntry mk14 = new TagEntry();
        mk14.weight = 4;
        mk14.ammoTag = "tacz:308";
        mk14.ammoMin = 8;
        mk14.ammoMax = 36;
        defaults.put("tacz:mk14", mk14);

        TagEntry scar_l = new TagEntry();
        scar_l.weight = 4;
        scar_l.ammoTag = "tacz:556x45";
        scar_l.ammoMin = 8;
        scar_l.ammoMax = 36;
        defaults.put("tacz:scar_l", scar_l);

        TagEntry scar_h = new TagEntry();
        scar_h.weight = 4;
        scar_h.ammoTag = "tacz:308";
        scar_h.ammoMin = 8;
        scar_h.ammoMax = 36;
        defaults.put("tacz:scar_h", scar_h);

        TagEntry g36k = new TagEntry();
        g36k.weight = 4;
        g36k.ammoTag = "tacz:556x45";
        g36k.ammoMin = 8;
        g36k.ammoMax = 36;
        defaults.put("tacz:g36k", g36k);

        TagEntry aug = new TagEntry();
        aug.weight = 4;
        aug.ammoTag = "tacz:556x45";
        aug.ammoMin = 8;
        aug.ammoMax = 36;
        defaults.put("tacz:aug", aug);

        TagEntry fn_fal = new TagEntry();
        fn_fal.weight = 4;
        fn_fal.ammoTag = "tacz:308";
        fn_fal.ammoMin = 8;
        fn_fal.ammoMax = 36;
        defaults.put("tacz:fn_fal", fn_fal);

        TagEntry qbz_191 = new TagEntry();
        qbz_191.weight = 4;
        qbz_191.ammoTag = "tacz:58x42";
        qbz_191.ammoMin = 8;
        qbz_191.ammoMax = 36;
        defaults.put("tacz:qbz_191", qbz_191);

        TagEntry db_short = new TagEntry();
        db_short.weight = 6;
        db_short.ammoTag = "tacz:12g";
        db_short.ammoMin = 2;
        db_short.ammoMax = 6;
        defaults.put("tacz:db_short", db_short);

        TagEntry db_long = new TagEntry();
        db_long.weight = 6;
        db_long.ammoTag = "tacz:12g";
        db_long.ammoMin = 2;
        db_long.ammoMax = 6;
        defaults.put("tacz:db_long", db_long);

        TagEntry m870 = new TagEntry();
        m870.weight = 5;
        m870.ammoTag = "tacz:12g";
        m870.ammoMin = 2;
        m870.ammoMax = 6;
        defaults.put("tacz:m870", m870);

        TagEntry spas_12 = new TagEntry();
        spas_12.weight = 4;
        spas_12.ammoTag = "tacz:12g";
        spas_12.ammoMin = 2;
        spas_12.ammoMax = 8;
        defaults.put("tacz:spas_12", spas_12);

        TagEntry aa12 = new TagEntry();
        aa12.weight = 3;
        aa12.ammoTag = "tacz:12g";
        aa12.ammoMin = 2;
        aa12.ammoMax = 12;
        defaults.put("tacz:aa12", aa12);

        TagEntry m1014 = new TagEntry();
        m1014.weight = 10;
        m1014.ammoTag = "tacz:12g";
        m1014.ammoMin = 2;
        m1014.ammoMax = 10;
        defaults.put("tacz:m1014", m1014);

        TagEntry ump45 = new TagEntry();
        ump45.weight = 6;
        ump45.ammoTag = "tacz:45acp";
        ump45.ammoMin = 8;
        ump45.ammoMax = 36;
        defaults.put("tacz:ump45", ump45);

        TagEntry uzi = new TagEntry();
        uzi.weight = 5;
        uzi.ammoTag = "tacz:9mm";
        uzi.ammoMin = 8;
        uzi.ammoMax = 36;
        defaults.put("tacz:uzi", uzi);

        TagEntry hk_mp5a5 = new TagEntry();
        hk_mp5a5.weight = 6;
        hk_mp5a5.ammoTag = "tacz:9mm";
        hk_mp5a5.ammoMin = 8;
        hk_mp5a5.ammoMax = 36;
        defaults.put("tacz:hk_mp5a5", hk_mp5a5);

        TagEntry vector45 = new TagEntry();
        vector45.weight = 5;
        vector45.ammoTag = "tacz:45acp";
        vector45.ammoMin = 8;
        vector45.ammoMax = 36;
        defaults.put("tacz:vector45", vector45);

        TagEntry p90 = new TagEntry();
        p90.weight = 5;
        p90.ammoTag = "tacz:57x28";
        p90.ammoMin = 8;
        p90.ammoMax = 36;
        defaults.put("tacz:p90", p90);

        TagEntry rpk = new TagEntry();
        rpk.weight = 4;
        rpk.ammoTag = "tacz:762x39";
        rpk.ammoMin = 12;
        rpk.ammoMax = 48;
        defaults.put("tacz:rpk", rpk);

        TagEntry m249 = new TagEntry();
        m249.weight = 2;
        m249.ammoTag = "tacz:556x45";
        m249.ammoMin = 16;
        m249.ammoMax = 64;
        defaults.put("tacz:m249", m249);

        TagEntry fn_evolys = new TagEntry();
        fn_evolys.weight = 2;
        fn_evolys.ammoTag = "tacz:308";
        fn_evolys.ammoMin = 16;
        fn_evolys.ammoMax = 64;
        defaults.put("tacz:fn_evolys", fn_evolys);

        TagEntry minigun = new TagEntry();
        minigun.weight = 1;
        minigun.ammoTag = "tacz:308";
        minigun.ammoMin = 32;
        minigun.ammoMax = 96;
        defaults.put("tacz:minigun", minigun);

        TagEntry m320 = new TagEntry();
        m320.weight = 1;
        m320.ammoTag = "tacz:40mm";
        m320.ammoMin = 0;
        m320.ammoMax = 6;
        defaults.put("tacz:m320", m320);

        TagEntry rpg7 = new TagEntry();
        rpg7.weight = 1;
        rpg7.ammoTag = "tacz:rpg_rocket";
        rpg7.ammoMin = 0;
        rpg7.ammoMax = 3;
        defaults.put("tacz:rpg7", rpg7);

        TagEntry hk_mk23 = new TagEntry();
        hk_mk23.weight = 4;
        hk_mk23.ammoTag = "tacz:45acp";
        hk_mk23.ammoMin = 8;
        hk_mk23.ammoMax = 24;
        defaults.put("tacz:hk_mk23", hk_mk23);

        TagEntry kar98 = new TagEntry();
        kar98.weight = 4;
        kar98.ammoTag = "tacz:792x57";
        kar98.ammoMin = 1;
        kar98.ammoMax = 12;
        defaults.put("tacz:kar98", kar98);

        TagEntry lonetrail = new TagEntry();
        lonetrail.weight = 3;
        lonetrail.ammoTag = "tacz:30_06";
        lonetrail.ammoMin = 1;
        lonetrail.ammoMax = 12;
        defaults.put("tacz:lonetrail", lonetrail);

        TagEntry m9a4 = new TagEntry();
        m9a4.weight = 5;
        m9a4.ammoTag = "tacz:9mm";
        m9a4.ammoMin = 8;
        m9a4.ammoMax = 24;
        defaults.put("tacz:m9a4", m9a4);

        TagEntry rhino357 = new TagEntry();
        rhino357.weight = 3;
        rhino357.ammoTag = "tacz:357mag";
        rhino357.ammoMin = 1;
        rhino357.ammoMax = 12;
        defaults.put("tacz:rhino357", rhino357);

        TagEntry taurus500 = new TagEntry();
        taurus500.weight = 1;
        taurus500.ammoTag = "tacz:500mag";
        taurus500.ammoMin = 1;
        taurus500.ammoMax = 12;
        defaults.put("tacz:taurus500", taurus500);

        TagEntry taurus943 = new TagEntry();
        taurus943.weight = 5;
        taurus943.ammoTag = "tacz:22wmr";
        taurus943.ammoMin = 8;
        taurus943.ammoMax = 24;
        defaults.put("tacz:taurus943", taurus943);

        TagEntry ak12 = new TagEntry();
        ak12.weight = 3;
        ak12.ammoTag = "tacz:545x39";
        ak12.ammoMin = 16;
        ak12.ammoMax = 64;
        defaults.put("tacz:ak12", ak12);

        TagEntry ak74m = new TagEntry();
        ak74m.weight = 3;
        ak74m.ammoTag = "tacz:545x39";
        ak74m.ammoMin = 16;
        ak74m.ammoMax = 64;
        defaults.put("tacz:ak74m", ak74m);

        TagEntry hcar = new TagEntry();
        hcar.weight = 2;
        hcar.ammoTag = "tacz:30_06";
        hcar.ammoMin = 12;
        hcar.ammoMax = 36;
        defaults.put("tacz:hcar", hcar);

        TagEntry hk_mp7a1 = new TagEntry();
        hk_mp7a1.weight = 4;
        hk_mp7a1.ammoTag = "tacz:46x30";
        hk_mp7a1.ammoMin = 24;
        hk_mp7a1.ammoMax = 64;
        defaults.put("tacz:hk_mp7a1", hk_mp7a1);

        TagEntry hm50b = new TagEntry();
        hm50b.weight = 1;
        hm50b.ammoTag = "tacz:50bmg";
        hm50b.ammoMin = 1;
        hm50b.ammoMax = 10;
        defaults.put("tacz:hm50b", hm50b);

        TagEntry m1866 = new TagEntry();
        m1866.weight = 4;
        m1866.ammoTag = "tacz:45acp";
        m1866.ammoMin = 4;
        m1866.ammoMax = 12;
        defaults.put("tacz:m1866", m1866);

        TagEntry m1897 = new TagEntry();
        m1897.weight = 4;
        m1897.ammoTag = "tacz:12g";
        m1897.ammoMin = 4;
        m1897.ammoMax = 16;
        defaults.put("tacz:m1897", m1897);

        TagEntry mcx_spear_lt = new TagEntry();
        mcx_spear_lt.weight = 3;
        mcx_spear_lt.ammoTag = "tacz:300blk";
        mcx_spear_lt.ammoMin = 16;
        mcx_spear_lt.ammoMax = 48;
        defaults.put("tacz:mcx_spear_lt", mcx_spear_lt);

        TagEntry mk18 = new TagEntry();
        mk18.weight = 4;
        mk18.ammoTag = "tacz:556x45";
        mk18.ammoMin = 16;
        mk18.ammoMax = 48;
        defaults.put("tacz:mk18", mk18);

        TagEntry mrad = new TagEntry();
        mrad.weight = 2;
        mrad.ammoTag = "tacz:338";
        mrad.ammoMin = 4;
        mrad.ammoMax = 12;
        defaults.put("tacz:mrad", mrad);

        TagEntry pkm = new TagEntry();
        pkm.weight = 2;
        pkm.ammoTag = "tacz:762x54";
        pkm.ammoMin = 24;
        pkm.ammoMax = 64;
        defaults.put("tacz:pkm", pkm);

        TagEntry qr_24 = new TagEntry();
        qr_24.weight = 4;
        qr_24.ammoTag = "tacz:545x39";
        qr_24.ammoMin = 16;
        qr_24.ammoMax = 64;
        defaults.put("tacz:qr_24", qr_24);

        TagEntry scar_mk20 = new TagEntry();
        scar_mk20.weight = 3;
        scar_mk20.ammoTag = "tacz:308";
        scar_mk20.ammoMin = 12;
        scar_mk20.ammoMax = 32;
        defaults.put("tacz:scar_mk20", scar_mk20);

        TagEntry svd = new TagEntry();
        svd.weight = 5;
        svd.ammoTag = "tacz:762x54";
        svd.ammoMin = 4;
        svd.ammoMax = 12;
        defaults.put("tacz:svd", svd);

        TagEntry tec_9 = new TagEntry();
        tec_9.weight = 3;
        tec_9.ammoTag = "tacz:9mm";
        tec_9.ammoMin = 16;
        tec_9.ammoMax = 48;
        defaults.put("tacz:tec_9", tec_9);

        TagEntry urgi = new TagEntry();
        urgi.weight = 4;
        urgi.ammoTag = "tacz:556x45";
        urgi.ammoMin = 16;
        urgi.ammoMax = 48;
        defaults.put("tacz:urgi", urgi);

        return defaults;
    }

    // An attachments field maps slot -> odds; every slot rolls independently on each gun given.

    private static final Set<String> ATTACHMENT_SLOTS =
            Set.of("SCOPE", "MUZZLE", "STOCK", "GRIP", "LASER", "EXTENDED_MAG");
    // Cap on a single attachment weight
    private static final int MAX_ATTACHMENT_WEIGHT = 1_000_000;

    /** One slot's odds as parsed from the tags file: attachment id (or "" / "none" for no attachment) -> weight. */
    public static class AttachmentChoices {
        /** Attachment id -> weight, in file order. */
        public final Map<String, Integer> weights = new LinkedHashMap<>();
        /** Parse problems, logged as warnings when the plan is built. */
        final List<String> problems = new ArrayList<>();

        /**
         * Caps each added weight and sums duplicates, e.g. the list ["a:b", "a:b"] gives a:b
         * weight 2; the cap applies per call, and merged sums are capped again in
         * buildAttachmentPlan.
         */
        void add(String id, int weight) {
            weights.merge(id, Math.min(weight, MAX_ATTACHMENT_WEIGHT), Integer::sum);
        }
    }

    /**
     * (De)serializes an {@link AttachmentChoices} as a plain {id: weight} JSON object.
     * Deserializing also accepts a list of ids, each with weight 1.
     */
    private static class AttachmentChoicesAdapter
            implements JsonSerializer<AttachmentChoices>, JsonDeserializer<AttachmentChoices> {

        /**
         * Writes only the weights, so parse problems are not saved and a rewritten file loses the
         * entries that were ignored.
         */
        @Override
        public JsonElement serialize(AttachmentChoices src, Type type,
                                     JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            for (var e : src.weights.entrySet()) {
                obj.addProperty(e.getKey(), e.getValue());
            }
            return obj;
        }

        @Override
        public AttachmentChoices deserialize(JsonElement json, Type type,
                                             JsonDeserializationContext context) {
            AttachmentChoices out = new AttachmentChoices();
            // A JSON null slot yields empty choices, which buildAttachmentPlan then skips as
            // having no real attachment.
            if (json == null || json.isJsonNull()) {
                return out;
            }
            if (json.isJsonArray()) {
                // list form ["id", ...]: weight 1 each
                for (JsonElement el : json.getAsJsonArray()) {
                    if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                        // List form gives each id weight 1, so a repeated id counts once per
                        // occurrence.
                        out.add(el.getAsString(), 1);
                    } else {
                        out.problems.add("ignored list entry " + el
                                + " (expected an attachment id in quotes)");
                    }
                }
            } else if (json.isJsonObject()) {
                for (var e : json.getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                        // Fractions are rounded, so 2.6 becomes weight 3 and 0.4 becomes 0, which
                        // buildAttachmentPlan drops as no outcome; infinity rounds to the largest
                        // long and is then capped at 1000000.
                        double d = v.getAsDouble();
                        // NaN needs its own test because NaN < 0 is false, so it would otherwise
                        // reach the rounding.
                        if (Double.isNaN(d) || d < 0) {
                            out.problems.add("ignored '" + e.getKey()
                                    + "': the weight must be 0 or more, got " + d);
                        } else {
                            // Rounded to the nearest whole weight, then capped
                            out.add(e.getKey(), (int) Math.min(Math.round(d), MAX_ATTACHMENT_WEIGHT));
                        }
                    } else {
                        out.problems.add("ignored '" + e.getKey()
                                + "': the weight must be a number, got " + v);
                    }
                }
            } else {
                // A number or string given for the whole slot is recorded as a problem and leaves
                // the choices empty.
                out.problems.add("expected { \"id\": weight } or a list of ids, got " + json);
            }
            return out;
        }
    }

    /** One attachment pick and its (integer) weight; the "" id means none. */
    private record WeightedChoice(String id, int weight) {}

    /** One slot to roll: the gun NBT key, its choices and their total weight. */
    private record AttachmentSlot(String nbtKey, List<WeightedChoice> choices, int totalWeight) {}

    /**
     * Builds the per-slot roll plan at load time. Unknown slots and invalid ids are skipped
     * with a warning, weights of 0 or less are skipped, duplicate ids add up.
     */
    private static List<AttachmentSlot> buildAttachmentPlan(String gunId,
                                                            Map<String, AttachmentChoices> raw) {
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        List<AttachmentSlot> plan = new ArrayList<>();
        for (var e : raw.entrySet()) {
            // Slot names are trimmed and upper-cased, so "scope" and " Scope " both map to SCOPE.
            String slot = e.getKey() == null ? "" : e.getKey().trim().toUpperCase(Locale.ROOT);
            if (!ATTACHMENT_SLOTS.contains(slot)) {
                LOGGER.warn("Ignoring unknown attachment slot '{}' for {} (valid: {})",
                        e.getKey(), gunId, ATTACHMENT_SLOTS);
                continue;
            }
            AttachmentChoices choices = e.getValue();
            // A null slot value gives no plan for that slot.
            if (choices == null) continue;
            // Parse problems are logged here rather than in the adapter, so each warning names the
            // gun and the slot.
            for (String problem : choices.problems) {
                LOGGER.warn("Attachment slot {} for {}: {}", slot, gunId, problem);
            }

            // Duplicate ids add up; a weight of 0 or less is no outcome
            Map<String, Integer> merged = new LinkedHashMap<>(); // key "" = no attachment
            boolean anyReal = false;
            for (var c : choices.weights.entrySet()) {
                int weight = c.getValue() == null ? 0 : c.getValue();
                if (weight <= 0) continue;
                String key = c.getKey() == null ? "" : c.getKey().trim();
                String id;
                // Blank and none in any case both map to the empty id and merge into one
                // no-attachment outcome; e.g. {"none": 3, "": 1} gives a single "" choice of
                // weight 4.
                if (key.isEmpty() || key.equalsIgnoreCase("none")) {
                    id = "";
                } else if (key.contains(":") && ResourceLocation.m_135820_(key) != null) {
                    id = ResourceLocation.m_135820_(key).toString(); // lower case namespace:path
                    anyReal = true;
                } else {
                    LOGGER.warn("Ignoring invalid attachment id '{}' in slot {} for {}"
                                    + " (expected lowercase namespace:path)", key, slot, gunId);
                    continue;
                }
                merged.merge(id, weight, Integer::sum);
            }
            // A slot with only no-attachment outcomes would never change the gun, so it is dropped
            // instead of being rolled.
            if (!anyReal) {
                continue; // nothing but "none" / blanks / invalid entries
            }

            // Cap each merged weight and sum the total
            List<WeightedChoice> options = new ArrayList<>();
            int total = 0;
            for (var m : merged.entrySet()) {
                // Capping after merging keeps each choice at most 1000000 even when several
                // duplicates added up past it.
                int w = Math.min(m.getValue(), MAX_ATTACHMENT_WEIGHT);
                options.add(new WeightedChoice(m.getKey(), w));
                total += w;
            }
            plan.add(new AttachmentSlot(
                    "Attachment" + slot,
                    List.copyOf(options),
                    total));
        }
        // Immutable result; callers test it with isEmpty to skip attachment work entirely.
        return plan.isEmpty() ? List.of() : List.copyOf(plan);
    }

    /** Rolls one slot's plan and returns the attachment id, or "" when no attachment (or the "none" choice) is picked. */
    private static String pickAttachment(AttachmentSlot slot, RandomSource random) {
        // Walks cumulative weights: with "" weight 2 and an id A weight 1, total 3, rolls 0 and 1
        // go negative on the first choice and give no attachment, while roll 2 reaches 0 there and
        // goes negative on A. totalWeight must be positive, and buildAttachmentPlan only builds
        // slots with a positive real weight.
        int roll = random.m_188503_(slot.totalWeight()); // 0 <= roll < totalWeight
        for (WeightedChoice c : slot.choices()) {
            roll -= c.weight();
            if (roll < 0) return c.id();
        }
        return ""; // unreachable since totalWeight covers every choice
    }

    /**
     * Rolls each slot independently and writes the winner (if any) into the gun nbt
     * as an attachment item stack, so the gun comes with the attachment installed.
     */
    private static void applyAttachments(ItemStack gunStack, List<AttachmentSlot> plan,
                                         RandomSource random) {
        if (plan.isEmpty()) return;
        // Writes into the stack's root tag, which already holds GunId, so the attachments sit
        // beside it.
        CompoundTag root = gunStack.m_41784_();
        for (AttachmentSlot slot : plan) {
            String pick = pickAttachment(slot, random);
            // When no attachment is picked, the slot key is left absent instead of holding an
            // empty stack.
            if (pick.isEmpty()) continue;

            CompoundTag inner = new CompoundTag();
            inner.m_128359_("AttachmentId", pick);

            // Stored as a serialized stack of the external mod's attachment item with count 1,
            // whose inner tag names the picked attachment id.
            CompoundTag attachmentStack = new CompoundTag();
            attachmentStack.m_128359_("id", "tacz:attachment");
            attachmentStack.m_128344_("Count", (byte) 1);
            attachmentStack.m_128365_("tag", inner);

            // One key per slot, so a later slot never overwrites an earlier one.
            root.m_128365_(slot.nbtKey(), attachmentStack);
        }
    }

    /** Loot function that rolls random attachments onto a gun-only drop. */
    private static class RandomAttachmentsFunction implements LootItemFunction {
        private final List<AttachmentSlot> plan;

        private RandomAttachmentsFunction(List<AttachmentSlot> plan) {
            this.plan = plan;
        }

        @Override
        public LootItemFunctionType m_7162_() {
            return LootItemFunctions.f_80739_;
        }

        @Override
        public ItemStack apply(ItemStack stack, LootContext context) {
            // Rolls with the loot context's random source, so each generated chest gets its own
            // attachment draw.
            applyAttachments(stack, plan, context.m_230907_());
            return stack;
        }
    }

    /** Drops null entries and fills the transient fields. */
    private static void resolveEntries(Map<String, TagEntry> map) {
        // A gun written as null in the JSON is removed here, before the loop would read t.firemode
        // from it.
        map.values().removeIf(Objects::isNull);
        for (var e : map.entrySet()) {
            TagEntry t = e.getValue();
            // Recomputed on every load, so editing firemode or attachments and reloading replaces
            // the old resolved values.
            t.resolvedFireMode = normalizeFireMode(t.firemode, e.getKey());
            t.attachmentPlan   = buildAttachmentPlan(e.getKey(), t.attachments);
        }
    }

    // Tacz pack for discovering guns
    private static final File TACZ_PACK_DIR = FMLPaths.GAMEDIR.get()
            .resolve("tacz").toFile(); // <game>/tacz next to the mods/ folder
    /**
     * Matches only files directly inside data/<namespace>/index/guns/, e.g.
     * data/tacz/index/guns/ak47.json gives namespace tacz and path ak47; deeper folders never
     * match because both groups exclude slashes.
     */
    private static final Pattern GUN_INDEX_PATH =
            Pattern.compile("^data/([^/]+)/index/guns/([^/]+)\\.json$");

    /** Every gun id (namespace:path) found in installed tacz packs (folders or .zip files). */
    private static Set<String> discoverInstalledGuns() {
        // A linked set keeps discovery order and keeps an id found in several packs only once.
        Set<String> found = new LinkedHashSet<>();
        File[] packs = TACZ_PACK_DIR.listFiles();
        if (packs == null) {
            return found; // no tacz folder yet, nothing to discover
        }

        for (File pack : packs) {
            // Errors are caught per pack, so one unreadable zip only logs a warning and the
            // remaining packs are still scanned.
            try {
                if (pack.isDirectory()) {
                    scanPackFolder(pack, found);
                } else if (pack.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    scanPackZip(pack, found);
                }
                // anything else: a stray file in the folder, not a gun pack, skipped
            } catch (Exception ex) {
                LOGGER.warn("Could not scan gun pack {}: {}", pack.getName(), ex.toString());
            }
        }
        return found;
    }

    /** Plain folder pack: namespace folders with one json file per gun in index/guns. */
    private static void scanPackFolder(File packDir, Set<String> out) {
        // Only folders under data count as namespaces; a pack without a data folder gives null
        // here and adds nothing.
        File[] namespaces = new File(packDir, "data").listFiles(File::isDirectory);
        if (namespaces == null) {
            return;
        }
        for (File ns : namespaces) {
            File gunsDir = new File(new File(ns, "index"), "guns");
            // Same depth rule as the zip pattern: only json files lying directly in index/guns
            // count.
            File[] files = gunsDir.listFiles((dir, fileName) -> fileName.endsWith(".json"));
            if (files == null) {
                continue;
            }
            for (File f : files) {
                String name = f.getName();
                // Strips the .json suffix, e.g. ak47.json becomes ak47.
                addGunId(ns.getName(), name.substring(0, name.length() - ".json".length()), out);
            }
        }
    }

    /** Compressed pack: the same index/guns entries, walked without extracting to disk. */
    private static void scanPackZip(File zipFile, Set<String> out) throws IOException {
        // Try-with-resources closes the zip even when reading an entry throws, before
        // discoverInstalledGuns logs the failure.
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                Matcher m = GUN_INDEX_PATH.matcher(entry.getName());
                if (m.matches()) {
                    addGunId(m.group(1), m.group(2), out);
                }
            }
        }
    }

    private static void addGunId(String namespace, String path, Set<String> out) {
        // Names that are not valid resource ids are skipped
        ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + path);
        if (id != null) {
            out.add(id.toString()); // lower case namespace:path, same format as the tags file
        }
    }

    /**
     * Weight 0 keeps the gun out of every pool until it is edited, and the blank ammoTag means it
     * then gets only a gun-only entry.
     */
    private static TagEntry newDiscoveredEntry() {
        TagEntry t = new TagEntry();
        t.weight  = 0; // disabled until someone gives it odds
        t.ammoTag = ""; // guns only
        t.ammoMin = 1;
        t.ammoMax = 1;
        return t;
    }

    /**
     * A loot entry that drops a gun and a stack of its ammo together from one roll.
     */
    private static class PairedLootEntry extends LootPoolSingletonContainer {
        private final Item gunItem;
        private final Item ammoItem;
        private final CompoundTag gunTag;
        private final CompoundTag ammoTag;
        private final int ammoMin;
        private final int ammoMax;
        private final List<AttachmentSlot> attachments;

        private PairedLootEntry(Item gunItem, CompoundTag gunTag,
                                Item ammoItem, CompoundTag ammoTag,
                                int ammoMin, int ammoMax,
                                List<AttachmentSlot> attachments,
                                int weight, int quality,
                                LootItemCondition[] conditions,
                                LootItemFunction[] functions) {
            // Weight, quality, conditions and functions go to the base entry, which handles
            // selection; this class only decides which stacks come out once it is picked.
            super(weight, quality, conditions, functions);
            this.gunItem = gunItem;
            this.gunTag = gunTag;
            this.ammoItem = ammoItem;
            this.ammoTag = ammoTag;
            this.ammoMin = ammoMin;
            this.ammoMax = ammoMax;
            this.attachments = attachments;
        }

        public static PairedBuilder paired(Item gunItem, CompoundTag gunTag,
                                           Item ammoItem, CompoundTag ammoTag,
                                           int ammoMin, int ammoMax,
                                           List<AttachmentSlot> attachments) {
            return new PairedBuilder(gunItem, gunTag, ammoItem, ammoTag, ammoMin, ammoMax, attachments);
        }

        @Override
        public LootPoolEntryType m_6751_() {
            return LootPoolEntries.f_79619_;
        }

        @Override
        protected void m_6948_(Consumer<ItemStack> consumer, LootContext context) {
            // Gun half
            ItemStack gunStack = new ItemStack(gunItem);
            // Each drop starts from the gun tag built in onLootLoad, with GunId and any fire mode
            // already set.
            gunStack.m_41751_(gunTag.m_6426_());
            // Attachments are rolled separately for each drop
            applyAttachments(gunStack, attachments, context.m_230907_());
            consumer.accept(gunStack);

            // Ammo half
            ItemStack ammoStack = new ItemStack(ammoItem);
            ammoStack.m_41751_(ammoTag.m_6426_());
            // The count is drawn inclusively: with ammoMin 4 and ammoMax 24 the range is 20 and
            // the draw covers 0 to 20, giving 4 to 24; when ammoMax is not above ammoMin the count
            // is ammoMin.
            int range = ammoMax - ammoMin;
            ammoStack.m_41764_(range > 0 ? ammoMin + context.m_230907_().m_188503_(range + 1) : ammoMin);
            // Both stacks go to the same consumer, so a single pick of this entry yields gun and
            // ammo together.
            consumer.accept(ammoStack);
        }

        /**
         * Holds the paired data while the inherited builder collects weight, quality, conditions
         * and functions.
         */
        public static class PairedBuilder extends LootPoolSingletonContainer.Builder<PairedBuilder> {
            private final Item gunItem;
            private final Item ammoItem;
            private final CompoundTag gunTag;
            private final CompoundTag ammoTag;
            private final int ammoMin;
            private final int ammoMax;
            private final List<AttachmentSlot> attachments;

            private PairedBuilder(Item gunItem, CompoundTag gunTag,
                                  Item ammoItem, CompoundTag ammoTag,
                                  int ammoMin, int ammoMax,
                                  List<AttachmentSlot> attachments) {
                this.gunItem = gunItem;
                this.gunTag = gunTag;
                this.ammoItem = ammoItem;
                this.ammoTag = ammoTag;
                this.ammoMin = ammoMin;
                this.ammoMax = ammoMax;
                this.attachments = attachments;
            }

            @Override
            protected PairedBuilder m_6897_() {
                // Returning this lets the inherited fluent methods keep the PairedBuilder type, so
                // onLootLoad can set the weight and still add the result as this entry.
                return this;
            }

            @Override
            public PairedLootEntry m_7512_() {
                // Passes the inherited weight and quality fields and the collected conditions and
                // functions; onLootLoad sets only the weight on this builder.
                return new PairedLootEntry(gunItem, gunTag, ammoItem, ammoTag,
                        ammoMin, ammoMax, attachments,
                        f_79702_, f_79703_, m_79651_(), m_79706_());
            }
        }
    }
}
