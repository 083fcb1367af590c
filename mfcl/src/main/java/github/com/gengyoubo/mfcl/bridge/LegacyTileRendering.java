/*
 * Renders legacy tile entities by reflection into captured primitives, and sets the legacy player,
 * camera and renderer state that those renderers read. The constructor resolves the shared
 * dispatcher, its renderer lookup and the renderer's draw method once. capture runs inside
 * services.items().inLegacy, opens a LegacyWorldGraphics frame, draws and resolves icons in the
 * captured primitives. view writes world, position, angles and age into the client player and into
 * fields of the dispatcher, render manager and camera class. Renderers that read those values see
 * that view only if view runs before capture.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Renders a legacy tile entity through the legacy tile entity renderer dispatcher.
 */
public final class LegacyTileRendering {
    private final LegacyServices services;
    /**
     * Read from a static field of the dispatcher class at construction; it receives renderer
     * lookups and the world and player set by view.
     */
    private final Object dispatcher;
    /**
     * Returns null when no renderer exists for the tile, which hasRenderer and capture both test.
     */
    private final Method renderer;
    /**
     * Called on the found renderer with the tile, x, y, z and partial ticks.
     */
    private final Method draw;

    public LegacyTileRendering(LegacyServices services) throws Exception {
        this.services = services;
        ClassLoader loader = services.loader();
        Class<?> dispatcherType = loader.loadClass("net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher");
        dispatcher = dispatcherType.getField("field_147556_a").get(null);
        renderer = dispatcherType.getMethod("func_147547_b",
                loader.loadClass("net.minecraft.tileentity.TileEntity"));
        draw = loader.loadClass("net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer")
                .getMethod("func_147500_a", loader.loadClass("net.minecraft.tileentity.TileEntity"),
                        double.class, double.class, double.class, float.class);
    }

    public boolean hasRenderer(Object tile) throws Exception {
        // A null tile gives false without calling the dispatcher.
        return tile != null && renderer.invoke(dispatcher, tile) != null;
    }

    public List<LegacyVertexStream.Primitive> capture(Object tile, float partialTicks) throws Exception {
        // Origin zero means no translation and drawing at 0, 0, 0.
        return capture(tile, partialTicks, 0, 0, 0);
    }

    public List<LegacyVertexStream.Primitive> capture(Object tile, float partialTicks,
                                                      double originX, double originY, double originZ) throws Exception {
        return services.items().inLegacy(() -> {
            // A null tile, or one without renderer, returns an empty list before any frame is
            // opened.
            Object special = tile == null ? null : renderer.invoke(dispatcher, tile);
            if (special == null) return List.of();
            try (LegacyWorldGraphics.Frame frame = LegacyWorldGraphics.begin()) {
                // Translating by the negated origin before drawing at the origin offsets the two,
                // so renderers get their world position while the captured geometry is relative to
                // the origin.
                LegacyWorldGraphics.translate(-originX, -originY, -originZ);
                draw.invoke(special, tile, originX, originY, originZ, partialTicks);
                // Icons are resolved while the frame is still open and inside inLegacy, before
                // try-with-resources closes the frame.
                return services.items().resolveIcons(frame.primitives());
            }
        });
    }

    /** Bind the old player/camera/world used by legacy TESR view-dependent code. */
    public void view(Object world, double x, double y, double z, float yaw, float pitch, int age)
            throws Exception {
        // Leaves the player's held item as it is.
        view(world, x, y, z, yaw, pitch, age, null, false);
    }

    public void view(Object world, double x, double y, double z, float yaw, float pitch, int age,
                     LegacyClientData.Stack held) throws Exception {
        // Always passes held to playerInventory().held, even when it is null.
        view(world, x, y, z, yaw, pitch, age, held, true);
    }

    /**
     * updateHeldItem separates leaving the held item alone from setting it to the given, possibly
     * null, stack.
     */
    private void view(Object world, double x, double y, double z, float yaw, float pitch, int age,
                      LegacyClientData.Stack held, boolean updateHeldItem) throws Exception {
        services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            // Runs before the player is read from the client, so its setup comes first.
            services.containers().preparePlayer();
            Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft");
            Object client = minecraft.getMethod("func_71410_x").invoke(null);
            Object player = minecraft.getField("field_71439_g").get(client);
            if (updateHeldItem) services.playerInventory().held(player, held);
            Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
            entity.getField("field_70170_p").set(player, world);
            // Each axis writes the same value into three fields, so code reading any of them, or
            // mixing them, sees the same coordinate.
            for (String name : List.of("field_70165_t", "field_70169_q", "field_70142_S"))
                entity.getField(name).setDouble(player, x);
            for (String name : List.of("field_70163_u", "field_70167_r", "field_70137_T"))
                entity.getField(name).setDouble(player, y);
            for (String name : List.of("field_70161_v", "field_70166_s", "field_70136_U"))
                entity.getField(name).setDouble(player, z);
            entity.getField("field_70177_z").setFloat(player, yaw);
            entity.getField("field_70125_A").setFloat(player, pitch);
            entity.getField("field_70173_aa").setInt(player, age);
            // The player is stored in a second client field only after its world, position, angles
            // and age are set.
            minecraft.getField("field_71451_h").set(client, player);

            Class<?> dispatch = loader.loadClass("net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher");
            // World and player go into dispatcher instance fields; the coordinate fields are
            // static, hence the null receiver.
            dispatch.getField("field_147550_f").set(dispatcher, world);
            dispatch.getField("field_147551_g").set(dispatcher, player);
            dispatch.getField("field_147554_b").setDouble(null, x);
            dispatch.getField("field_147555_c").setDouble(null, y);
            dispatch.getField("field_147552_d").setDouble(null, z);
            Class<?> manager = loader.loadClass("net.minecraft.client.renderer.entity.RenderManager");
            Object renderManager = manager.getField("field_78727_a").get(null);
            manager.getField("field_78722_g").set(renderManager, world);
            manager.getField("field_78734_h").set(renderManager, player);
            manager.getField("field_78735_i").setFloat(renderManager, yaw);
            manager.getField("field_78732_j").setFloat(renderManager, pitch);
            manager.getField("field_78725_b").setDouble(null, x);
            manager.getField("field_78726_c").setDouble(null, y);
            manager.getField("field_78723_d").setDouble(null, z);
            Class<?> camera = loader.loadClass("net.minecraft.client.renderer.ActiveRenderInfo");
            // Camera values come from yaw and pitch in radians; yaw 0 and pitch 90 store 1, 0, 0,
            // 1 and about 0 in the five fields below, in order.
            double radYaw = Math.toRadians(yaw), radPitch = Math.toRadians(pitch);
            camera.getField("field_74588_d").setFloat(null, (float) Math.cos(radYaw));
            camera.getField("field_74586_f").setFloat(null, (float) Math.sin(radYaw));
            camera.getField("field_74587_g").setFloat(null, (float) (-Math.sin(radYaw) * Math.sin(radPitch)));
            camera.getField("field_74596_h").setFloat(null, (float) (Math.cos(radYaw) * Math.sin(radPitch)));
            camera.getField("field_74589_e").setFloat(null, (float) Math.cos(radPitch));
            // inLegacy's result is discarded here.
            return null;
        });
    }
}
