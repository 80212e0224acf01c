/*
 * Connects NeoForge's global loot modifier hook to GlobalLootInjector: once the modifier's
 * conditions pass, doApply passes the generated list and context to the injector and returns that
 * same list.
 */
package net.evnonor.zombie_siege_tacz.loot;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Global loot modifier that adds extra loot to generated loot tables. The roll itself lives in
 * {@link GlobalLootInjector}.
 */
public class TaczLootModifier extends LootModifier {
    /**
     * The codec reads only the shared loot conditions through codecStart, so the modifier's JSON
     * carries no other settings.
     */
    public static final MapCodec<TaczLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst ->
            codecStart(inst).apply(inst, TaczLootModifier::new)
    );

    public TaczLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        GlobalLootInjector.addLoot(generatedLoot, context);
        // The same list object is returned, so anything the injector added to it reaches the loot
        // table's output.
        return generatedLoot;
    }
}
