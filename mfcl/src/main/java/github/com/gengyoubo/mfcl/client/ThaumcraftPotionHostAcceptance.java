/*
 * Runs an in-game acceptance test of Thaumcraft behaviour reached through the legacy bridge. Each
 * check either passes or throws, and each passing section records a named result in the shared
 * proof map. Every read or write of legacy player state goes through session, which runs
 * reflective calls on the legacy player entity and then copies that entity's data back onto the
 * host player. run covers wand spell cost under the exhaustion potions, the warp scheduler, the
 * purifying bath and the sanity soap, and it ends by setting warp to 12/7/9/1234. verifyReload and
 * verifyClient check exactly those final values, so run must come first.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.compat.thaumcraft.ThaumcraftWarpVisuals;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

final class ThaumcraftPotionHostAcceptance {
    private final ModernContentBridge content;
    private final LegacyServices services;
    private final ClassLoader loader;
    /**
     * Result map shared with the caller; each test section adds one key only after all of its
     * checks have passed.
     */
    private final Map<String, Object> proof;

    /**
     * Takes the services and the legacy class loader from the content bridge once, so every
     * reflective lookup below resolves classes through that loader.
     */
    ThaumcraftPotionHostAcceptance(ModernContentBridge content, Map<String, Object> proof) {
        this.content = content;
        this.services = content.services();
        this.loader = services.loader();
        this.proof = proof;
    }

    /**
     * Fails the acceptance run with the given message; nothing here catches it, so the first
     * failed check stops the remaining sections.
     */
    private void check(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Looks up a Thaumcraft effect by its bare id and throws NullPointerException at once if the
     * bridge has no such effect, so a missing potion is not handed on as null.
     */
    private MobEffect effect(String id) {
        return Objects.requireNonNull(content.potions().effect("thaumcraft:" + id));
    }

    /**
     * Reads the static proxy field of the legacy Thaumcraft class and asks it for the
     * player-knowledge object that holds per-username warp values.
     */
    private Object knowledge() throws Exception {
        Object knowledgeProxy = loader.loadClass("thaumcraft.common.Thaumcraft")
                .getField("proxy").get(null);
        return knowledgeProxy.getClass().getMethod("getPlayerKnowledge").invoke(knowledgeProxy);
    }

    /**
     * Runs the action on the legacy entity that the bridge pairs with this player.
     */
    private void session(ServerPlayer player, Action action) throws Exception {
        content.players().callback(player, entity -> {
            action.run(entity);
            // Stores the legacy entity's data in the host player's persistent data after each
            // action, so warp values changed through reflection are kept on the host side and can
            // be checked again after a reload.
            player.getPersistentData().m_128382_("mfcl_legacy_entity", services.playerData().read(entity));
        });
    }

    /**
     * Writes all four warp values for the player's legacy username, each through a reflective
     * setter named from its suffix.
     */
    private void warp(ServerPlayer player, int perm, int sticky, int temp, int counter) throws Exception {
        session(player, entity -> {
            Object thaumcraftKnowledge = knowledge();
            String username = LegacyObjects.playerName(entity);
            int[] values = {perm, sticky, temp, counter};
            int index = 0;
            // The suffix order must match the order of the values array: perm, sticky, temp, then
            // counter.
            for (String suffix : List.of("WarpPerm", "WarpSticky", "WarpTemp", "WarpCounter")) {
                Method setter = thaumcraftKnowledge.getClass().getMethod("set" + suffix, String.class, int.class);
                setter.invoke(thaumcraftKnowledge, username, values[index++]);
            }
        });
    }

    /**
     * Reads the four warp values in the same perm, sticky, temp, counter order used by the setter,
     * so results compare directly against List.of(...) literals. The list is filled inside the
     * session callback.
     */
    private List<Integer> warp(ServerPlayer player) throws Exception {
        List<Integer> values = new ArrayList<>();
        session(player, entity -> {
            Object thaumcraftKnowledge = knowledge();
            String username = LegacyObjects.playerName(entity);
            for (String suffix : List.of("WarpPerm", "WarpSticky", "WarpTemp", "WarpCounter")) {
                Method getter = thaumcraftKnowledge.getClass().getMethod("get" + suffix, String.class);
                values.add((Integer) getter.invoke(thaumcraftKnowledge, username));
            }
        });
        return values;
    }

    /**
     * Reseeds the Random held in the bound legacy world's field_73012_v, so the next legacy random
     * rolls depend only on the given seed.
     */
    private void seed(ServerPlayer player, long value) throws Exception {
        session(player, entity -> {
            Object world = services.worlds().bound(player.m_9236_());
            Field randomField = loader.loadClass("net.minecraft.world.World")
                    .getField("field_73012_v");
            ((Random) randomField.get(world)).setSeed(value);
        });
    }

    /**
     * Posts one END-phase player tick as if the player's tick counter were at the given time, so
     * the warp scheduler's interval check can be driven without real ticks.
     */
    private void tick(ServerPlayer player, int time) throws Exception {
        int previous = player.f_19797_;
        try {
            player.f_19797_ = time;
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        } finally {
            // Restores the real counter in finally, so a throwing tick handler cannot leave the
            // player with a forced value.
            player.f_19797_ = previous;
        }
    }

    /**
     * Measures one 1000-vis air spell cost on a freshly built wood/iron wand charged with 10000
     * air, so each call starts from the same charge whatever effects the player has.
     */
    private Cost cost(ServerPlayer player) throws Exception {
        player.m_150109_().f_35977_ = 0;
        // Selects hotbar slot 0 first so the new wand lands in the slot the legacy held-stack
        // lookup reads.
        player.m_21008_(InteractionHand.MAIN_HAND, content.stack("Thaumcraft:WandCasting", 0, 1,
                "{rod:\"wood\",cap:\"iron\",aer:10000}"));
        Cost[] result = new Cost[1];
        session(player, entity -> {
            Object held = LegacyObjects.heldStack(entity);
            Object wand = LegacyObjects.item(held);
            Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
            Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
            Class<?> aspectType = loader.loadClass("thaumcraft.api.aspects.Aspect");
            Object air = aspectType.getMethod("getAspect", String.class).invoke(null, "aer");
            float multiplier = (Float) wand.getClass()
                    .getMethod("getConsumptionModifier", stackType, playerType, aspectType, boolean.class)
                    .invoke(wand, held, entity, air, false);
            boolean consumed = (Boolean) wand.getClass()
                    .getMethod("consumeVis", stackType, playerType, aspectType, int.class, boolean.class)
                    .invoke(wand, held, entity, air, 1000, false);
            check(consumed, "Original wand refused a charged spell-cost fixture");
            int remaining = (Integer) wand.getClass().getMethod("getVis", stackType, aspectType)
                    .invoke(wand, held, air);
            // Spent vis is taken from the drop in the wand's own vis total, not from the modifier,
            // so the two can be checked against each other afterwards.
            result[0] = new Cost(multiplier, 10000 - remaining);
        });
        // With modifier 1.0 the wand must have lost 1000 vis; the check truncates 1000 times the
        // modifier to an int before comparing.
        check(result[0].spent() == (int) (1000.0F * result[0].modifier()),
                "Original spell cost and consumed vis disagree");
        // If 1000 was spent, the host wand's tag must contain aer:9000, which proves the legacy
        // change reached the native stack.
        check(content.gameplayStack(player.m_21205_()).tag().contains("aer:" + (10000 - result[0].spent())),
                "Original spell cost was not written to the native held wand");
        return result[0];
    }

    /**
     * Sections run in a fixed order, and each resets effects, warp or inventory as it needs.
     */
    void run(ServerPlayer player) throws Exception {
        player.m_21219_();
        player.m_150109_().m_6211_();
        Cost base = cost(player);
        // Vis Exhaust at amplifier 1 should add 0.2 to the base modifier.
        player.m_7292_(new MobEffectInstance(effect("visexhaust"), 600, 1));
        Cost weak = cost(player);
        // Vis Exhaust is removed so the strong measurement sees only Infectious Vis Exhaust at
        // amplifier 3.
        player.m_21195_(effect("visexhaust"));
        player.m_7292_(new MobEffectInstance(effect("infvisexhaust"), 600, 3));
        Cost strong = cost(player);
        // Adds Vis Exhaust back alongside the infectious effect; the record equality below
        // requires both the modifier and the spent vis to match the strong-only result.
        player.m_7292_(new MobEffectInstance(effect("visexhaust"), 600, 1));
        Cost both = cost(player);
        check(Math.abs(weak.modifier() - base.modifier() - 0.2F) < 0.0001F,
                "Vis Exhaust did not add the original 20% cost");
        check(Math.abs(strong.modifier() - base.modifier() - 0.4F) < 0.0001F && both.equals(strong),
                "Exhaustion did not use the stronger original potion instead of adding both penalties");
        proof.put("tc4NativeWandSpellCosts", Map.of("normal", base, "visExhaustII", weak,
                "infectiousIV", strong, "both", both));

        player.m_21219_();
        // The wuss config flag is static; its current value is saved so the finally block can
        // restore it after this section.
        Field wuss = loader.loadClass("thaumcraft.common.config.Config").getField("wuss");
        boolean originalWuss = wuss.getBoolean(null);
        try {
            wuss.setBoolean(null, false);
            // A high counter and temporary warp make a warp event due whenever the scheduler is
            // allowed to run.
            warp(player, 30, 30, 10, 10_000);
            // Search for a world seed whose second roll out of 100 lands on 13
            long found = 0;
            while (true) {
                Random preview = new Random(found);
                preview.nextInt(100);
                if (preview.nextInt(100) == 13) {
                    break;
                }
                found++;
            }
            // The same seed is set again before every tick, so each due check below sees the same
            // rolls and only ward, wuss or tick time differs between cases.
            seed(player, found);
            // Tick 1990 is before the 2000-tick interval, so all four warp values must stay
            // unchanged.
            tick(player, 1_990);
            check(warp(player).equals(List.of(30, 30, 10, 10_000)),
                    "Warp scheduler ran before the original 2000-tick interval");
            // With Warp Ward active, a due tick at 2000 must leave warp unchanged and must not
            // apply Vis Exhaust.
            player.m_7292_(new MobEffectInstance(effect("warpward"), 600, 0));
            seed(player, found);
            tick(player, 2_000);
            check(warp(player).equals(List.of(30, 30, 10, 10_000))
                            && !player.m_21023_(effect("visexhaust")),
                    "Warp Ward failed to suppress a due warp event");
            player.m_21195_(effect("warpward"));
            // With wuss set, a due tick must again change nothing.
            wuss.setBoolean(null, true);
            seed(player, found);
            tick(player, 2_000);
            check(warp(player).equals(List.of(30, 30, 10, 10_000)),
                    "TC4 wuss option did not suppress a due warp event");
            wuss.setBoolean(null, false);
            seed(player, found);
            tick(player, 2_000);
            // An unsuppressed due tick lowers temporary warp from 10 to 9 and the counter from
            // 10000 to 9800.
            check(warp(player).equals(List.of(30, 30, 9, 9_800)),
                    "Original warp counter/temporary warp decay did not commit");
            // The event chosen by the seeded roll must apply Vis Exhaust at amplifier 3 for 5000
            // ticks with no curative items.
            MobEffectInstance event = player.m_21124_(effect("visexhaust"));
            check(event != null && event.m_19564_() == 3 && event.m_19557_() == 5_000
                            && event.getCurativeItems().isEmpty(),
                    "Scheduled original warp event did not apply the expected native potion");
            proof.put("tc4WarpCadenceWardWussAndOriginalEvent", true);
        } finally {
            wuss.setBoolean(null, originalWuss);
        }

        player.m_21219_();
        // A counter of 10000 in permanent warp sets the server-side warp state that the bath
        // reads.
        warp(player, 10_000, 7, 9, 1_234);
        ServerLevel level = player.m_284548_();
        BlockPos bathPos = player.m_20183_();
        // Metadata 0 is the fluid source; metadata 1 below is the flowing form.
        BlockState source = content.modernBlock(new HostWorldAccess.Block("Thaumcraft:blockFluidPure", 0));
        level.m_46597_(bathPos, source);
        source.m_60682_(level, bathPos, player);
        // A source bath must grant a 2000-tick Warp Ward and leave air where the source was.
        check(player.m_21023_(effect("warpward"))
                        && player.m_21124_(effect("warpward")).m_19557_() == 2_000
                        && level.m_8055_(bathPos).m_60795_(),
                "Purifying bath used the wrong server warp state or failed to consume its source");
        level.m_46597_(bathPos, source);
        source.m_60682_(level, bathPos, player);
        // While the ward is still active, a second source must stay in place.
        check(level.m_8055_(bathPos).m_60734_() == source.m_60734_(),
                "Already-warded player consumed another bath source");
        player.m_21195_(effect("warpward"));
        BlockState flowing = content.modernBlock(new HostWorldAccess.Block("Thaumcraft:blockFluidPure", 1));
        level.m_46597_(bathPos, flowing);
        flowing.m_60682_(level, bathPos, player);
        // Flowing fluid must not grant the ward even with no ward present.
        check(!player.m_21023_(effect("warpward")),
                "Flowing purifying fluid granted a source-only ward");
        level.m_7471_(bathPos, false);
        proof.put("tc4PurifyingBathUsesServerWarpAndSourceRules", true);

        player.m_150109_().m_6211_();
        player.m_150109_().f_35977_ = 0;
        ItemStack soap = content.stack("Thaumcraft:ItemSanitySoap", 0, 3, "");
        player.m_21008_(InteractionHand.MAIN_HAND, soap);
        // A use time of 199 counts as too short: stack size and the first three warp values must
        // not change.
        soap.m_41720_().m_5551_(soap, level, player, 199);
        check(player.m_21205_().m_41613_() == 3
                        && warp(player).subList(0, 3).equals(List.of(10_000, 7, 9)),
                "Short soap use changed warp or consumed an item");
        // Search for a seed whose first float roll lies in [0.33, 0.58)
        long found = 0;
        while (true) {
            // Both floats come from a Random built with the same seed, so they are equal, and the
            // search stops at the first seed whose first float meets both bounds.
            float usageRoll = new Random(found).nextFloat();
            float curativeRoll = new Random(found).nextFloat();
            if (usageRoll >= 0.33F && curativeRoll < 0.58F) {
                break;
            }
            found++;
        }
        seed(player, found);
        // Use time 1 is a full use: temporary warp 9 drops to 0, sticky 7 stays, and one soap is
        // consumed.
        soap.m_41720_().m_5551_(soap, level, player, 1);
        check(player.m_21205_().m_41613_() == 2
                        && warp(player).subList(0, 3).equals(List.of(10_000, 7, 0)),
                "Unwarded soap did not clear temporary warp/consume exactly once");
        warp(player, 10_000, 7, 9, 1_234);
        player.m_7292_(new MobEffectInstance(effect("warpward"), 600, 0));
        seed(player, found);
        // Takes the held stack again so the next use acts on what the hand holds after the
        // previous consumption.
        soap = player.m_21205_();
        soap.m_41720_().m_5551_(soap, level, player, 1);
        // Same seed with Warp Ward: the ward's bonus must also lower sticky warp from 7 to 6, with
        // permanent warp still 10000.
        check(player.m_21205_().m_41613_() == 1
                        && warp(player).subList(0, 3).equals(List.of(10_000, 6, 0)),
                "Warp Ward did not improve the original soap chance or permanent warp changed");
        proof.put("tc4SoapDurationConsumptionTemporaryStickyAndWardBonus", true);

        player.m_21219_();
        player.m_150109_().m_6211_();
        // These are the final values; verifyReload checks all four and verifyClient checks the
        // first three.
        warp(player, 12, 7, 9, 1_234);
        // Synchronizes the legacy player state, then sends miscellaneous event packet 1 to the
        // player; verifyClient relies on these packets having reached the client.
        session(player, entity -> {
            services.playerState().synchronize(entity);
            Object handler = loader.loadClass("thaumcraft.common.lib.network.PacketHandler")
                    .getField("INSTANCE").get(null);
            Object packet = loader.loadClass("thaumcraft.common.lib.network.misc.PacketMiscEvent")
                    .getConstructor(short.class).newInstance((short) 1);
            handler.getClass().getMethod("sendTo",
                            loader.loadClass("cpw.mods.fml.common.network.simpleimpl.IMessage"),
                            loader.loadClass("net.minecraft.entity.player.EntityPlayerMP"))
                    .invoke(handler, packet, entity);
        });
    }

    /**
     * Must run after run and a world reload; it compares against the values that run set last.
     */
    void verifyReload(ServerPlayer player) throws Exception {
        check(warp(player).equals(List.of(12, 7, 9, 1_234)),
                "Original permanent/sticky/temporary warp or counter did not survive world reload");
        proof.put("tc4AllWarpValuesPersistAcrossWorldReload", true);
    }

    /**
     * Checks the client player's legacy knowledge and the warp visual state after the packets sent
     * at the end of run.
     */
    void verifyClient() {
        content.withApiClientPlayer(entity -> {
            try {
                Object thaumcraftKnowledge = knowledge();
                String username = LegacyObjects.playerName(entity);
                check((Integer) thaumcraftKnowledge.getClass().getMethod("getWarpPerm", String.class)
                                .invoke(thaumcraftKnowledge, username) == 12
                                && (Integer) thaumcraftKnowledge.getClass()
                                .getMethod("getWarpSticky", String.class)
                                .invoke(thaumcraftKnowledge, username) == 7
                                && (Integer) thaumcraftKnowledge.getClass().getMethod("getWarpTemp", String.class)
                                .invoke(thaumcraftKnowledge, username) == 9,
                        "Original warp packets did not synchronize client knowledge");
            } catch (Exception exception) {
                // Reflective failures are rethrown unchecked because this callback cannot throw
                // checked exceptions.
                throw new IllegalStateException(exception);
            }
            return null;
        });
        // Both the vignette flag and a positive fog density must be set for the client to count as
        // having handled the warp packets.
        check(ThaumcraftWarpVisuals.vignetteActive()
                        && ThaumcraftWarpVisuals.fogDensity() > 0.0F,
                "Warp packet vignette/fog state was not advanced by the native client");
        proof.put("tc4OriginalWarpPacketsClientKnowledgeFogAndVignette", true);
    }

    /**
     * Lets the reflective lambdas passed to session throw checked exceptions.
     */
    @FunctionalInterface
    private interface Action {
        void run(Object entity) throws Exception;
    }

    /**
     * One wand measurement: the consumption modifier and the vis actually removed from the 10000
     * charge.
     */
    private record Cost(float modifier, int spent) {
    }
}
