/*
 * On the first ServerAboutToStartEvent, install adds a right-click listener that calls fill and
 * cancels the modern event with SUCCESS when fill returns true. fill casts a ray in the legacy
 * world and accepts only a block hit on one of two Thaumcraft fluid blocks at the expected
 * metadata. It then posts FillBucketEvent on the legacy bus with legacy copies of the player and
 * the held stack, and puts the resulting stack back into the hand. The legacy steps run inside
 * content.logicTransaction and items().inLegacy, and any rejection returns false before the hand
 * is touched.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.bridge.LegacyWorlds;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;

/** Routes empty-bucket use on TC4 fluids through the legacy FillBucketEvent. */
public final class ThaumcraftBucketInteraction {
    /**
     * Stops a second RightClickItem listener from being added when a server starts again in the
     * same process.
     */
    private static final AtomicBoolean INSTALLED = new AtomicBoolean();

    private ThaumcraftBucketInteraction() {
    }

    static void install(LegacyServices services) {
        MinecraftForge.EVENT_BUS.addListener((ServerAboutToStartEvent startup) -> {
            if (!INSTALLED.compareAndSet(false, true)) {
                return;
            }
            MinecraftForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem event) -> {
                // Handles only server players whose stack matches Items.f_42446_. Other players
                // and other items return early.
                if (!(event.getEntity() instanceof ServerPlayer player)
                        || !event.getItemStack().m_150930_(Items.f_42446_)) {
                    return;
                }
                try {
                    if (fill(services, player, event.getHand())) {
                        event.setCanceled(true);
                        event.setCancellationResult(InteractionResult.SUCCESS);
                    }
                } catch (Exception failure) {
                    LogUtils.getLogger().error("MFCL TC4 bucket pickup failed", failure);
                }
            });
        });
    }

    public static boolean fill(LegacyServices services, ServerPlayer player,
                        InteractionHand hand) throws Exception {
        ItemStack held = player.m_21120_(hand);
        if (!held.m_150930_(Items.f_42446_)) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        ModernContentBridge content = ModernContentBridge.active();
        Vec3 eye = player.m_146892_();
        // The end point is eye plus m_20252_(1.0F) scaled by the BLOCK_REACH attribute value. For
        // a reach of 4.5, the look vector is multiplied by 4.5.
        double reach = player.m_21133_(ForgeMod.BLOCK_REACH.get());
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(reach));
        // The legacy world is bound outside the transaction so the lambda can ray-trace in it and
        // pass it to the event.
        Object world = services.worlds().bound(level);
        return content.logicTransaction(level, player.m_20183_(), () -> services.items().inLegacy(() -> {
            ClassLoader legacy = services.loader();
            Class<?> legacyVec = legacy.loadClass("net.minecraft.util.Vec3");
            Method make = legacyVec.getMethod("func_72443_a", double.class, double.class, double.class);
            // Modern coordinates are copied into legacy Vec3 objects made by the static
            // func_72443_a factory.
            Object from = make.invoke(null, eye.f_82479_, eye.f_82480_, eye.f_82481_);
            Object to = make.invoke(null, end.f_82479_, end.f_82480_, end.f_82481_);
            Object hit = LegacyWorlds.rayTrace(world, from, to, true, false, false);
            if (hit == null) {
                return false;
            }
            Class<?> hitType = legacy.loadClass("net.minecraft.util.MovingObjectPosition");
            // The hit kind is compared by its string form, so every hit other than BLOCK is
            // refused.
            if (!String.valueOf(hitType.getField("field_72313_a").get(hit)).equals("BLOCK")) {
                return false;
            }
            int x = hitType.getField("field_72311_b").getInt(hit);
            int y = hitType.getField("field_72312_c").getInt(hit);
            int z = hitType.getField("field_72309_d").getInt(hit);
            int side = hitType.getField("field_72310_e").getInt(hit);
            BlockPos pos = new BlockPos(x, y, z);
            // Both checks take the hit position. m_36204_ also gets the face made from the legacy
            // side index via Direction.m_122376_, plus the held stack.
            if (!level.m_7966_(player, pos)
                    || !player.m_36204_(pos, Direction.m_122376_(side), held)) {
                return false;
            }
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() != content.blocks().get("Thaumcraft:blockFluidPure")
                    && state.m_60734_() != content.blocks().get("Thaumcraft:blockFluidDeath")) {
                return false;
            }
            HostWorldAccess.Block original = content.legacyBlock(state);
            // The Pure fluid must be at metadata 0 and the other fluid at 3. For example,
            // blockFluidDeath at metadata 0 is refused.
            if (original.metadata() != (original.legacyKey().endsWith("Pure") ? 0 : 3)) {
                return false;
            }
            // The legacy actor is built from the player's UUID, name, position, yaw, pitch, an
            // abilities field and m_6144_, so legacy handlers see the same player.
            Object oldPlayer = services.tiles().actor(
                    world,
                    new LegacyTiles.Placer(player.m_20148_(), player.m_7755_().getString(),
                            player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            player.m_146908_(), player.m_146909_(), player.m_150110_().f_35937_,
                            player.m_6144_()),
                    null);
            Object oldStack = services.items().materialize(content.gameplayStack(held));
            Class<?> eventType = legacy.loadClass("net.minecraftforge.event.entity.player.FillBucketEvent");
            Object event = eventType.getConstructor(
                    legacy.loadClass("net.minecraft.entity.player.EntityPlayer"),
                    legacy.loadClass("net.minecraft.item.ItemStack"),
                    legacy.loadClass("net.minecraft.world.World"), hitType)
                    .newInstance(oldPlayer, oldStack, world, hit);
            Object bus = legacy.loadClass("net.minecraftforge.common.MinecraftForge")
                    .getField("EVENT_BUS").get(null);
            boolean canceled = (Boolean) bus.getClass()
                    .getMethod("post", legacy.loadClass("cpw.mods.fml.common.eventhandler.Event"))
                    .invoke(bus, event);
            Object result = eventType.getField("result").get(event);
            // Continues only if the post was not canceled, the event holds a result stack, and
            // getResult reads ALLOW.
            if (canceled || result == null || !String.valueOf(eventType.getMethod("getResult").invoke(event)).equals("ALLOW")) {
                return false;
            }
            // The legacy result stack is snapshotted into a modern stack. ItemUtils.m_41813_ then
            // derives the new hand stack from held, the player and that filled stack.
            ItemStack filled = content.gameplayStack(services.items().snapshot(result));
            player.m_21008_(hand, ItemUtils.m_41813_(held, player, filled));
            // The inventory and open container are notified only after the hand slot has been
            // replaced.
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
            return true;
        }), true);
    }
}
