/*
 * Starts the mod in a temp game dir and gives tests four ways in: posting a loot-table load event,
 * rolling the resulting table with fixed seeds, running commands through its own dispatcher, and
 * reading or writing the three config files under <gameDir>/config. The constructor must run
 * before any of these, since it points FMLPaths at the dir, registers the gun and ammo items and
 * posts the command-registration event that fills the dispatcher.
 */
package net.evnonor.zombie_siege_tacz;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/** Joins the mod as the stand-in server does, in a game dir of its own. One per test JVM. */
final class ModHarness {
    static final ResourceLocation GUN = new ResourceLocation("tacz", "modern_kinetic_gun");
    static final ResourceLocation AMMO = new ResourceLocation("tacz", "ammo");
    static final String TABLES = "zombie_siege_tacz_tables.json";
    static final String TAGS = "zombie_siege_tacz_tags.json";
    static final String OVERRIDES = "zombie_siege_tacz_overrides.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    final Path gameDir;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    ModHarness(Path gameDir) {
        this.gameDir = gameDir;
        // Set before the mod is built, so the config files the tests read through config() end up
        // under this temp dir.
        FMLPaths.setGameDir(gameDir);
        ForgeRegistries.ITEMS.register(new Item(GUN));
        ForgeRegistries.ITEMS.register(new Item(AMMO));
        new ZombieSiegeTaczMod();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /** A freshly loaded (empty) table, after the mod saw its LootTableLoadEvent. */
    LootTable load(String tableId) {
        LootTable table = new LootTable();
        // The same table object is returned, so whatever the mod adds while handling the event is
        // what roll sees; each call builds a new table, so a load after a reload reflects the new
        // config.
        MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(ResourceLocation.m_135820_(tableId), table));
        return table;
    }

    /** The stacks of `rolls` chests, one list per chest, each rolled with its own seed (the same seeds each call). */
    static List<List<ItemStack>> roll(LootTable table, int rolls) {
        List<List<ItemStack>> chests = new ArrayList<>();
        // Seeding with the roll count makes the seed list depend only on rolls: roll(t, 500)
        // always uses the same 500 seeds, which keeps the tests' count bands repeatable.
        Random seeds = new Random(rolls);
        for (int i = 0; i < rolls; i++) {
            List<ItemStack> chest = new ArrayList<>();
            // Stacks are collected in the order the table emits them, which is why tests can
            // expect the gun before its ammo.
            table.getRandomItems(new LootContext(RandomSource.create(seeds.nextLong())), chest::add);
            chests.add(chest);
        }
        return chests;
    }

    static boolean isGun(ItemStack stack) {
        return stack.getItem().getId().equals(GUN);
    }

    /** The messages of a command run by a source of this permission level. */
    List<String> run(int level, String command) throws CommandSyntaxException {
        List<String> out = new ArrayList<>();
        // Messages the command sends to its source are gathered into out; a command that does not
        // parse throws CommandSyntaxException instead.
        dispatcher.execute(command, new CommandSourceStack(level, out::add));
        return out;
    }

    List<String> op(String command) throws CommandSyntaxException {
        // Level 4 is Minecraft's highest permission level.
        return run(4, command);
    }

    Path config(String name) {
        return gameDir.resolve("config").resolve(name);
    }

    JsonObject json(String name) throws IOException {
        return JsonParser.parseString(Files.readString(config(name))).getAsJsonObject();
    }

    void write(String name, Object json) throws IOException {
        // A String is written as is, so hand-written JSON or a saved file goes back byte for byte;
        // anything else is pretty-printed by Gson.
        Files.writeString(config(name), json instanceof String s ? s : GSON.toJson(json));
    }
}
