/*
 * Applies Thaumcraft 4 repair and haste enchantment effects to modern players through a Forge
 * END-phase player tick listener. The constructor resolves every legacy class, method and field
 * from the services loader once; tick, every 40th f_19797_ value, migrates each inventory slot's
 * enchantments and on the server runs the legacy doRepair over the legacy actor's main and armor
 * arrays when a damaged stack has thaumcraft:repair. On the client, feet items with
 * thaumcraft:haste copy movement state onto the legacy actor and then call updateSpeed. Failures
 * are logged once per side.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.api.LegacyEvents;
import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

final class ThaumcraftEnchantments {
    private final LegacyServices services;
    private final Method repair;
    private final Method speed;
    private final Method item;
    private final Method damage;
    private final Field inventory;
    private final Field main;
    private final Field armor;
    private final Field forward;
    private final Field airborne;
    private final Field water;
    private final Class<?> repairable;
    private final Class<?> harness;
    /**
     * One EventHandlerEntity instance, used as the receiver for updateSpeed; doRepair is invoked
     * with a null receiver, which reflection accepts only for a static method.
     */
    private final Object handler;
    /**
     * Holds at most "client" and "server", so each side logs only its first failure; a concurrent
     * set because both sides' tick listeners can add to it.
     */
    private final Set<String> failures = ConcurrentHashMap.newKeySet();

    private ThaumcraftEnchantments(LegacyServices services) throws Exception {
        this.services = services;
        ClassLoader loader = services.loader();
        Class<?> player = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Class<?> stack = loader.loadClass("net.minecraft.item.ItemStack");
        Class<?> events = loader.loadClass("thaumcraft.common.lib.events.EventHandlerEntity");
        handler = events.getConstructor().newInstance();
        repair = events.getMethod("doRepair", stack, player);
        speed = events.getDeclaredMethod("updateSpeed", player);
        speed.setAccessible(true);
        item = stack.getMethod("func_77973_b");
        damage = stack.getMethod("func_77960_j");
        inventory = player.getField("field_71071_by");
        main = loader.loadClass("net.minecraft.entity.player.InventoryPlayer").getField("field_70462_a");
        armor = loader.loadClass("net.minecraft.entity.player.InventoryPlayer").getField("field_70460_b");
        repairable = loader.loadClass("thaumcraft.api.IRepairable");
        harness = loader.loadClass("thaumcraft.common.items.armor.ItemHoverHarness");
        forward = loader.loadClass("net.minecraft.entity.EntityLivingBase").getField("field_70701_bs");
        Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
        airborne = entity.getField("field_70160_al");
        water = entity.getDeclaredField("field_70171_ac");
        // Declared field, like updateSpeed, so access must be forced before setBoolean.
        water.setAccessible(true);
    }

    static void install(LegacyServices services) throws Exception {
        ThaumcraftEnchantments bridge = new ThaumcraftEnchantments(services);
        LegacyModAdapter.withHostContext(() -> MinecraftForge.EVENT_BUS.addListener(bridge::tick));
    }

    private void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Player player = event.player;
        ModernContentBridge content = ModernContentBridge.active();
        // Besides matching services, the bridge must report registered() before any effect runs.
        if (content == null || content.services() != services || !content.registered()) {
            return;
        }
        // Nothing runs here while the players bridge forwards LIVING_UPDATE events.
        if (content.players().forwarding(LegacyEvents.Kind.LIVING_UPDATE)) {
            return;
        }
        try {
            // Migration runs when f_19797_ is a multiple of 40, such as 0, 40 or 80, and passes
            // every inventory slot to migrate.
            if (player.f_19797_ % 40 == 0) {
                for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                    content.enchantments().migrate(player.m_150109_().m_8020_(slot));
                }
            }
            // Repair requires a ServerPlayer with abilities flag f_35937_ false, the same 40-tick
            // cadence, and a candidate from needsRepair; the legacy callback then walks the whole
            // main and armor arrays, not only the candidate stack.
            if (player instanceof ServerPlayer && !player.m_150110_().f_35937_
                    && player.f_19797_ % 40 == 0 && needsRepair(content, player)) {
                content.players().callback(player, actor -> {
                    Object inv = inventory.get(actor);
                    for (Object stack : (Object[]) main.get(inv)) {
                        repair(stack, actor, false);
                    }
                    for (Object stack : (Object[]) armor.get(inv)) {
                        repair(stack, actor, true);
                    }
                });
            }
            // Haste requires f_46443_ true (the side later labelled "client"), m_7578_ true,
            // positive f_20902_, abilities flag f_35935_ false, and thaumcraft:haste above level 0
            // on the feet stack.
            if (player.m_9236_().f_46443_ && player.m_7578_() && player.f_20902_ > 0.0F
                    && !player.m_150110_().f_35935_
                    && level(content, player.m_6844_(EquipmentSlot.FEET), "thaumcraft:haste") > 0) {
                content.players().callback(player, actor -> {
                    // The three legacy fields are set before updateSpeed is invoked, so the call
                    // sees the modern player's current movement values.
                    forward.setFloat(actor, player.f_20902_);
                    airborne.setBoolean(actor, !player.m_20096_());
                    water.setBoolean(actor, player.m_20069_());
                    speed.invoke(handler, actor);
                });
            }
        } catch (Exception failure) {
            // The side name is the set key: a second failure on the same side is swallowed without
            // logging.
            if (failures.add(player.m_9236_().f_46443_ ? "client" : "server")) {
                LogUtils.getLogger().error("MFCL TC4 enchantment effect failed", failure);
            }
        }
    }

    private int level(ModernContentBridge content, ItemStack stack, String key) {
        Enchantment enchantment = content.enchantments().entries().get(key);
        // Yields 0 when the key has no registered enchantment or the stack is empty (m_41619_),
        // otherwise the stack's level for that enchantment.
        return enchantment == null || stack.m_41619_() ? 0 : stack.getEnchantmentLevel(enchantment);
    }

    /**
     * Returns true at the first f_35974_ or m_6168_ stack with m_41768_ true and a
     * thaumcraft:repair level above 0; false when none match.
     */
    private boolean needsRepair(ModernContentBridge content, Player player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41768_() && level(content, stack, "thaumcraft:repair") > 0) {
                return true;
            }
        }
        for (ItemStack stack : player.m_6168_()) {
            if (stack.m_41768_() && level(content, stack, "thaumcraft:repair") > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips null stacks and stacks whose func_77960_j is 0 or less; the item must implement
     * IRepairable, and an ItemHoverHarness is repaired only when worn, that is, when it comes from
     * the armor array.
     */
    private void repair(Object stack, Object actor, boolean worn) throws Exception {
        if (stack == null || (Integer) damage.invoke(stack) <= 0) {
            return;
        }
        Object value = item.invoke(stack);
        if (repairable.isInstance(value) && (worn || !harness.isInstance(value))) {
            repair.invoke(null, stack, actor);
        }
    }
}
