/*
 * Copies five host player attributes into bridge records and writes changed records back. read
 * snapshots each attribute the player has: its base value and every modifier. A modifier is marked
 * permanent when its UUID appears in the instance's m_22136_ "Modifiers" list. apply matches a
 * before and an after snapshot by attribute name and modifier id, and changes only what differs.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

final class HostPlayerAttributes {
    /**
     * Maps legacy-style names to host attributes. Map.of has no fixed iteration order, so the
     * order of read's list is unspecified too. type returns null for any other name.
     */
    private static final Map<String, Attribute> TYPES = Map.of(
            "generic.maxHealth", Attributes.f_22276_,
            "generic.followRange", Attributes.f_22277_,
            "generic.knockbackResistance", Attributes.f_22278_,
            "generic.movementSpeed", Attributes.f_22279_,
            "generic.attackDamage", Attributes.f_22281_);

    static Attribute type(String name) { return TYPES.get(name); }

    static List<HostWorldAccess.Attribute> read(Player player) {
        ArrayList<HostWorldAccess.Attribute> values = new ArrayList<>();
        TYPES.forEach((name, type) -> {
            AttributeInstance instance = player.m_21051_(type);
            if (instance == null) return;
            HashSet<UUID> permanent = new HashSet<>();
            // Tag type 10 selects compound entries; each one adds its UUID to the permanent set.
            for (net.minecraft.nbt.Tag tag : instance.m_22136_().m_128437_("Modifiers", 10)) {
                permanent.add(((net.minecraft.nbt.CompoundTag) tag).m_128342_("UUID"));
            }
            // Every modifier on the instance is listed, carrying its operation index from
            // m_22235_.
            List<HostWorldAccess.Modifier> modifiers = instance.m_22122_().stream()
                    .map(m -> new HostWorldAccess.Modifier(m.m_22209_(), m.m_22214_(), m.m_22218_(),
                            m.m_22217_().m_22235_(), permanent.contains(m.m_22209_())))
                    .toList();
            values.add(new HostWorldAccess.Attribute(name, instance.m_22115_(), modifiers));
        });
        // The result is an unmodifiable copy.
        return List.copyOf(values);
    }

    static void apply(Player player, List<HostWorldAccess.Attribute> before, List<HostWorldAccess.Attribute> after) {
        for (HostWorldAccess.Attribute next : after) {
            HostWorldAccess.Attribute prior = before.stream()
                    .filter(a -> a.name().equals(next.name())).findFirst().orElse(null);
            Attribute type = TYPES.get(next.name());
            // Skips attributes missing from before, unknown names, and attributes the player
            // lacks. Attributes present only in before are never visited, so they stay as they
            // are.
            if (prior == null || type == null) continue;
            AttributeInstance instance = player.m_21051_(type);
            if (instance == null) continue;
            if (prior.base() != next.base()) instance.m_22100_(next.base());
            HashSet<UUID> ids = new HashSet<>();
            prior.modifiers().forEach(m -> ids.add(m.id()));
            next.modifiers().forEach(m -> ids.add(m.id()));
            for (UUID id : ids) {
                HostWorldAccess.Modifier old = prior.modifiers().stream()
                        .filter(m -> m.id().equals(id)).findFirst().orElse(null);
                HostWorldAccess.Modifier value = next.modifiers().stream()
                        .filter(m -> m.id().equals(id)).findFirst().orElse(null);
                // Equal entries, including both absent, are skipped. Otherwise the id is removed
                // first, so a changed modifier (say amount 2 becoming 4) is replaced rather than
                // added twice.
                if (java.util.Objects.equals(old, value)) continue;
                instance.m_22120_(id);
                if (value != null) {
                    AttributeModifier modifier = new AttributeModifier(id, value.name(), value.amount(),
                            AttributeModifier.Operation.m_22236_(value.operation()));
                    // The permanent flag selects m_22125_ over m_22118_ when re-adding.
                    if (value.permanent()) instance.m_22125_(modifier);
                    else instance.m_22118_(modifier);
                }
            }
        }
        // After all changes, if m_21223_ exceeds m_21233_ it is lowered to that value.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }
}
