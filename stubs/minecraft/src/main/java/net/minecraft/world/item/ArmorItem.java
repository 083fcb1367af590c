// Stand-in for Minecraft's ArmorItem: a piece of armor of one material and slot type.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem(ArmorMaterial material, Type type, Item.Properties properties) {
        super(properties.m_41503_(material.m_266425_(type)));
        // Only durability comes from the material; Minecraft also takes defense and toughness from
        // it.
        this.armorType = type;
    }

    private final Type armorType;

    public net.minecraft.world.entity.EquipmentSlot m_40402_() {
        return switch (armorType) {
            case HELMET -> net.minecraft.world.entity.EquipmentSlot.HEAD;
            case CHESTPLATE -> net.minecraft.world.entity.EquipmentSlot.CHEST;
            case LEGGINGS -> net.minecraft.world.entity.EquipmentSlot.LEGS;
            case BOOTS -> net.minecraft.world.entity.EquipmentSlot.FEET;
        };
    }

    public enum Type { HELMET, CHESTPLATE, LEGGINGS, BOOTS }
}
