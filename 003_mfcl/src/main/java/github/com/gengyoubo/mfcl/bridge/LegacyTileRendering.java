/*
 * Lets host code ask the legacy tile entity renderer dispatcher for a tile's special renderer, run
 * that renderer inside the legacy context, and collect the drawn geometry as primitives with
 * resolved icons. The constructor resolves the dispatcher instance and two reflected methods once.
 * capture looks up the renderer, opens a LegacyWorldGraphics frame offset by the negated position,
 * and draws. view writes a camera position and angles into the legacy player, the dispatcher, the
 * render manager and the active render info, so renderers reading those statics during capture see
 * the view that was last set.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Method;
import java.util.List;

/** Routes a captured live tile into Forge 1.12's native TESR lifecycle. */
public final class LegacyTileRendering {
    private final LegacyServices services;
    private final Object dispatcher;
    private final Method renderer;
    private final Method draw;

    public LegacyTileRendering(LegacyServices services) throws Exception {
        this.services = services;
        ClassLoader loader = services.loader();
        Class<?> type = loader.loadClass(
            "net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher");
        // The static is read once with a null receiver, so a later replacement of that dispatcher
        // instance is not seen by this object.
        dispatcher = type.getField("field_147556_a").get(null);
        renderer = type.getMethod("func_147547_b",
            loader.loadClass("net.minecraft.tileentity.TileEntity"));
        draw = loader.loadClass("net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer")
            .getMethod("func_147500_a",
                loader.loadClass("net.minecraft.tileentity.TileEntity"),
                double.class, double.class, double.class, float.class);
    }

    /** Checks whether the dispatcher has a special renderer for the tile. */
    public boolean hasRenderer(Object tile) throws Exception {
        // A null tile returns false without calling into the dispatcher.
        return tile != null && renderer.invoke(dispatcher, tile) != null;
    }

    /** Captures relative geometry, then resolves its sprite icons. */
    public List<LegacyVertexStream.Primitive> capture(Object tile, float partialTick)
        throws Exception {
        return capture(tile, partialTick, 0.0D, 0.0D, 0.0D);
    }

    /** Captures the tile's geometry rendered at the given position. */
    public List<LegacyVertexStream.Primitive> capture(Object tile, float partialTick,
                                                     double x, double y, double z)
        throws Exception {
        // Runs inside the client data's legacy context. A null tile, or a tile with no special
        // renderer, yields an empty list.
        return services.items().inLegacy(() -> {
            Object implementation = tile == null ? null
                : renderer.invoke(dispatcher, tile);
            if (implementation == null) {
                return List.of();
            }
            try (LegacyWorldGraphics.Frame frame = LegacyWorldGraphics.begin()) {
                // The frame is offset by the negated render position before the draw, so geometry
                // drawn at x, y, z is recorded relative to that point.
                LegacyWorldGraphics.translate(-x, -y, -z);
                draw.invoke(implementation, tile, x, y, z, partialTick);
                // Icons are resolved while the frame is still open; try-with-resources closes the
                // frame afterwards, also when the draw throws.
                return services.items().resolveIcons(frame.primitives());
            }
        });
    }

    /**
     * Places the legacy player at the given view and updates the view statics
     * of the tile dispatcher, render manager and active render info.
     */
    public void view(Object world, double x, double y, double z, float yaw, float pitch,
                     int ticks) throws Exception {
        services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            // The player is prepared through the containers facade before it is read from the
            // client.
            services.containers().preparePlayer();
            Class<?> mc = loader.loadClass("net.minecraft.client.Minecraft");
            Object client = mc.getMethod("func_71410_x").invoke(null);
            Object player = mc.getField("field_71439_g").get(client);
            Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
            entity.getField("field_70170_p").set(player, world);
            for (String name : List.of("field_70165_t", "field_70169_q", "field_70142_S"))
                entity.getField(name).setDouble(player, x);
            for (String name : List.of("field_70163_u", "field_70167_r", "field_70137_T"))
                entity.getField(name).setDouble(player, y);
            for (String name : List.of("field_70161_v", "field_70166_s", "field_70136_U"))
                entity.getField(name).setDouble(player, z);
            entity.getField("field_70177_z").setFloat(player, yaw);
            entity.getField("field_70125_A").setFloat(player, pitch);
            entity.getField("field_70173_aa").setInt(player, ticks);
            // The same positioned player is also stored into this client field, so code reading it
            // sees the same entity.
            mc.getField("field_71451_h").set(client, player);

            Class<?> dispatch = loader.loadClass(
                "net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher");
            dispatch.getField("field_147550_f").set(dispatcher, world);
            dispatch.getField("field_147551_g").set(dispatcher, player);
            // These three are static fields set with a null receiver, while the world and player
            // above are set on the dispatcher instance.
            dispatch.getField("field_147554_b").setDouble(null, x);
            dispatch.getField("field_147555_c").setDouble(null, y);
            dispatch.getField("field_147552_d").setDouble(null, z);

            Class<?> managerType = loader.loadClass(
                "net.minecraft.client.renderer.entity.RenderManager");
            // The render manager follows the same pattern: world, entity, yaw and pitch go on the
            // instance, and x, y and z go into static fields.
            Object manager = managerType.getField("field_78727_a").get(null);
            managerType.getField("field_78722_g").set(manager, world);
            managerType.getField("field_78734_h").set(manager, player);
            managerType.getField("field_78735_i").setFloat(manager, yaw);
            managerType.getField("field_78732_j").setFloat(manager, pitch);
            managerType.getField("field_78725_b").setDouble(null, x);
            managerType.getField("field_78726_c").setDouble(null, y);
            managerType.getField("field_78723_d").setDouble(null, z);

            Class<?> active = loader.loadClass("net.minecraft.client.renderer.ActiveRenderInfo");
            // Degrees are converted to radians first. For example, yaw 90 and pitch 0 give cos(ry)
            // of about 0 and sin(ry) of 1, both pitch-scaled terms 0, and cos(rp) of 1.
            double ry = Math.toRadians(yaw);
            double rp = Math.toRadians(pitch);
            active.getField("field_74588_d").setFloat(null, (float) Math.cos(ry));
            active.getField("field_74586_f").setFloat(null, (float) Math.sin(ry));
            active.getField("field_74587_g").setFloat(null,
                (float) (-Math.sin(ry) * Math.sin(rp)));
            active.getField("field_74596_h").setFloat(null,
                (float) (Math.cos(ry) * Math.sin(rp)));
            active.getField("field_74589_e").setFloat(null, (float) Math.cos(rp));
            // The lambda must return a value for inLegacy; this null result is discarded.
            return null;
        });
    }
}
