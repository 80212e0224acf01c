// Stand-in for Forge's registries: the item registry, filled by the host.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class ForgeRegistries {
    public static final ItemRegistry ITEMS = new ItemRegistry();

    public static class ItemRegistry {
        private final Map<ResourceLocation, Item> items = new LinkedHashMap<>();

        /** The registered item, or air (the registry's default, never null) when no installed mod has one by that id. */
        public Item getValue(ResourceLocation id) {
            return items.getOrDefault(id, Items.f_41852_);
        }

        public void register(Item item) {
            items.put(item.getId(), item);
        }

        public void unregister(ResourceLocation id) {
            items.remove(id);
        }
    }
}
