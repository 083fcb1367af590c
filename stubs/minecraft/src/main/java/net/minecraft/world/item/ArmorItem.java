// Stand-in for Minecraft's ArmorItem: a piece of armor of one material and slot type.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem(ArmorMaterial material, Type type, Item.Properties properties) {
        super(properties.m_41503_(material.m_266425_(type)));
    }

    public enum Type { HELMET, CHESTPLATE, LEGGINGS, BOOTS }
}
