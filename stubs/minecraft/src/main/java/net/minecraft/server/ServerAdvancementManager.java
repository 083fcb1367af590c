// Stand-in for Minecraft's ServerAdvancementManager: the loaded advancements by id.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new HashMap<>();

    /**
     * Advancements arrive only through this method here, not loaded from data packs as in
     * Minecraft.
     */
    public void add(Advancement advancement) { advancements.put(advancement.m_138327_(), advancement); }

    public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); }
}
