// Stand-in for the game's dedicated server and the Forge loader: registers the gun mod's items, loads
// the @Mod class named on the command line, hands it the command dispatcher, then reads console lines:
// "loot <table id>" rolls a chest table once (loading it, with its LootTableLoadEvent, the first time
// after start or "reload"), "reload" is the game's /reload, anything else is an operator's command.
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

public class StandInServer {
    public static void main(String[] args) throws Exception {
        ForgeRegistries.ITEMS.register(new Item(new ResourceLocation("tacz", "modern_kinetic_gun")));
        ForgeRegistries.ITEMS.register(new Item(new ResourceLocation("tacz", "ammo")));

        Class<?> modClass = Class.forName(args[0]);
        if (!modClass.isAnnotationPresent(Mod.class)) {
            throw new IllegalArgumentException(args[0] + " is not a @Mod class");
        }
        modClass.getConstructor().newInstance();
        System.out.println("Loaded mod " + modClass.getAnnotation(Mod.class).value());

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Posted once here; the game builds a fresh dispatcher and posts this event again on each
        // reload.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        CommandSourceStack console = new CommandSourceStack(4, System.out::println);

        Map<ResourceLocation, LootTable> tables = new HashMap<>();
        Random seeds = new Random();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Ready: loot <table id> | reload | <command>");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("/")) line = line.substring(1);
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (line.startsWith("loot ")) {
                ResourceLocation id = ResourceLocation.m_135820_(line.substring(5).trim());
                if (id == null) {
                    System.out.println("Invalid table id");
                    continue;
                }
                // In the game every table loads, posting this event, when data packs load or
                // reload, not on first use.
                LootTable table = tables.computeIfAbsent(id, key -> {
                    LootTable loaded = new LootTable();
                    MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(key, loaded));
                    return loaded;
                });
                int[] stacks = {0};
                table.getRandomItems(new LootContext(RandomSource.create(seeds.nextLong())), stack -> {
                    System.out.println("  " + stack);
                    stacks[0]++;
                });
                if (stacks[0] == 0) System.out.println("  (nothing)");
            } else if (line.equals("reload")) {
                tables.clear();
                System.out.println("Reloaded: loot tables load afresh when next used");
            } else {
                try {
                    dispatcher.execute(line, console);
                } catch (CommandSyntaxException e) {
                    System.out.println("[error] " + e.getMessage());
                }
            }
        }
    }
}
