/*
 * Reads a player's attributes into HostWorldAccess records for the legacy side and writes legacy
 * changes back as a diff. Names map to host attributes through a fixed table of five legacy names
 * plus any types registered with the active ModernContentBridge. read lists base values and
 * modifiers, and marks a modifier permanent when its UUID appears in the instance's serialized
 * Modifiers list. apply compares before and after lists by attribute name and modifier id, changes
 * only what differs, and then clamps health.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

final class HostPlayerAttributes {
    /**
     * The fixed table is checked first, so a registered type under one of the five legacy names is
     * never returned here; with no active bridge, only the table resolves.
     */
    static Attribute type(String name) { Attribute vanilla = TYPES.get(name); ModernContentBridge content = ModernContentBridge.active(); return vanilla != null ? vanilla : content == null ? null : content.attributes().type(name); }

    private static final Map<String, Attribute> TYPES = Map.of(
            "generic.maxHealth", Attributes.f_22276_,
            "generic.followRange", Attributes.f_22277_,
            "generic.knockbackResistance", Attributes.f_22278_,
            "generic.movementSpeed", Attributes.f_22279_,
            "generic.attackDamage", Attributes.f_22281_
    );

    static List<HostWorldAccess.Attribute> read(Player player) {
        ArrayList<HostWorldAccess.Attribute> values = new ArrayList<>();
        // The table is copied first and registered types are added after it, so the output keeps
        // that insertion order and a registered entry under the same name replaces the table's
        // entry.
        LinkedHashMap<String, Attribute> types = new LinkedHashMap<>(TYPES);
        ModernContentBridge content = ModernContentBridge.active();
        if (content != null) {
            types.putAll(content.attributes().types());
        }
        types.forEach((name, type) -> {
            AttributeInstance instance = player.m_21051_(type);
            // Attributes the player does not have are left out of the list.
            if (instance == null) {
                return;
            }
            HashSet<UUID> permanent = new HashSet<>();
            // Permanence is taken from the UUIDs in the m_22136_ tag's "Modifiers" list of
            // compounds (NBT type 10): a modifier counts as permanent only if its id appears
            // there.
            for (Tag tag : instance.m_22136_().m_128437_("Modifiers", 10)) {
                permanent.add(((CompoundTag) tag).m_128342_("UUID"));
            }
            List<HostWorldAccess.Modifier> modifiers = instance.m_22122_().stream()
                    .map(m -> new HostWorldAccess.Modifier(m.m_22209_(), m.m_22214_(),
                            m.m_22218_(), m.m_22217_().m_22235_(), permanent.contains(m.m_22209_())))
                    .toList();
            values.add(new HostWorldAccess.Attribute(name, instance.m_22115_(), modifiers));
        });
        return List.copyOf(values);
    }

    static void apply(Player player, List<HostWorldAccess.Attribute> before,
                      List<HostWorldAccess.Attribute> after) {
        for (HostWorldAccess.Attribute next : after) {
            HostWorldAccess.Attribute prior = before.stream()
                    .filter(a -> a.name().equals(next.name())).findFirst().orElse(null);
            Attribute type = type(next.name());
            // Attributes missing from before, or whose name no longer resolves, are skipped, so
            // apply never sets an attribute that read did not report.
            if (prior == null || type == null) {
                continue;
            }
            AttributeInstance instance = player.m_21051_(type);
            if (instance == null) {
                continue;
            }
            // The base value is compared with exact double equality, and m_22100_ is called only
            // when it changed.
            if (prior.base() != next.base()) {
                instance.m_22100_(next.base());
            }
            // The union of modifier ids from both sides covers added, removed and changed
            // modifiers, and records that are equal on both sides are skipped.
            HashSet<UUID> ids = new HashSet<>();
            prior.modifiers().forEach(m -> ids.add(m.id()));
            next.modifiers().forEach(m -> ids.add(m.id()));
            for (UUID id : ids) {
                HostWorldAccess.Modifier old = prior.modifiers().stream()
                        .filter(m -> m.id().equals(id)).findFirst().orElse(null);
                HostWorldAccess.Modifier value = next.modifiers().stream()
                        .filter(m -> m.id().equals(id)).findFirst().orElse(null);
                if (Objects.equals(old, value)) {
                    continue;
                }
                // A changed modifier is first removed by id and added again only if it still
                // exists afterwards; an amount change from 2.0 to 3.0 removes the old modifier and
                // adds one with 3.0, while a modifier present only in before stays removed.
                instance.m_22120_(id);
                if (value != null) {
                    AttributeModifier modifier = new AttributeModifier(id, value.name(),
                            value.amount(), AttributeModifier.Operation.m_22236_(value.operation()));
                    // Permanent modifiers go through m_22125_ and the rest through m_22118_,
                    // matching the flag that read produced.
                    if (value.permanent()) {
                        instance.m_22125_(modifier);
                    } else {
                        instance.m_22118_(modifier);
                    }
                }
            }
        }
        // Runs once after every attribute is applied, so a lowered limit clamps the value; for
        // example, m_21223_ at 20 with m_21233_ now 16 is set to 16.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }
}
