// Stand-in for Minecraft's AttributeModifier: a named change to an attribute value.
package net.minecraft.world.entity.ai.attributes;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;

public class AttributeModifier {
    private final UUID id;
    private final Supplier<String> name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) { this(id, () -> name, amount, operation); }

    public AttributeModifier(UUID id, Supplier<String> name, double amount, Operation operation) { this.id = id; this.name = name; this.amount = amount; this.operation = operation; }

    public UUID m_22209_() { return id; }
    public String m_22214_() { return name.get(); }
    public double m_22218_() { return amount; }
    public Operation m_22217_() { return operation; }

    public CompoundTag m_22219_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", m_22214_());
        tag.m_128350_("Amount", (float) amount);
        tag.m_128405_("Operation", operation.ordinal());
        tag.m_128385_("UUID", new int[] {(int) (id.getMostSignificantBits() >> 32), (int) id.getMostSignificantBits(), (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()});
        return tag;
    }

    @Override public boolean equals(Object o) { return o instanceof AttributeModifier m && m.id.equals(id); }
    @Override public int hashCode() { return Objects.hash(id); }

    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;

        public static Operation m_22236_(int id) {
            if (id < 0 || id >= values().length) throw new IllegalArgumentException("No operation with value " + id);
            return values()[id];
        }
    }
}
