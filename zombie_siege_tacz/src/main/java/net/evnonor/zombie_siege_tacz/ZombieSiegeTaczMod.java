/*
 * Registers one GlobalLootInjector on the Forge event bus when the mod is constructed, and the
 * constructor does nothing else.
 */
package net.evnonor.zombie_siege_tacz;

import net.evnonor.zombie_siege_tacz.loot.GlobalLootInjector;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod(ZombieSiegeTaczMod.MOD_ID)
public class ZombieSiegeTaczMod
{
    public static final String MOD_ID = "zombie_siege_tacz";

    public ZombieSiegeTaczMod()
    {
        MinecraftForge.EVENT_BUS.register(new GlobalLootInjector());
    }
}
