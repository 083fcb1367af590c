// Stand-in for Forge's EntityAttributeModificationEvent: mods add attributes to entity types.
package net.minecraftforge.event.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeModificationEvent extends Event {
    private final Map<EntityType<?>, List<Attribute>> added = new HashMap<>();

    /**
     * Only lists the attribute; Forge adds it to the type's attribute builder.
     */
    public void add(EntityType<? extends LivingEntity> type, Attribute attribute) { added.computeIfAbsent(type, t -> new ArrayList<>()).add(attribute); }

    public List<Attribute> added(EntityType<?> type) { return added.getOrDefault(type, List.of()); }
}
