/*
 * Draws a world-space overlay for a Thaumcraft 4 block the player is looking at, but only while
 * the legacy goggles check passes. install adds a render-stage listener that runs render after
 * translucent blocks. render first calls goggles, then nodeHit to retarget onto the nearest INode
 * along the view. It then reads either a note value (a note block, or a TileSensor through
 * sensorNote) or aspect tags through tags, and draws text with the font and icons with quad. Every
 * legacy read runs inside services.items().inLegacy, and any Exception or LinkageError is reported
 * once through the shared REPORTED flag before the frame is skipped.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.LegacyBlockEntity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;

final class ThaumcraftGoggles {
    private ThaumcraftGoggles() {}

    /**
     * Icon drawn in place of an aspect's own image when the player's legacy knowledge says that
     * aspect is undiscovered.
     */
    private static final ResourceLocation UNKNOWN =
        ResourceLocation.parse("thaumcraft:textures/aspects/_unknown.png");
    /**
     * Tags per row; with 7 aspects, indices 0-4 fill row 0 and indices 5-6 fill row 1.
     */
    private static final int PER_ROW = 5;
    /**
     * Packed light value passed to every text and quad draw, so the overlay does not follow world
     * lighting.
     */
    private static final int LIGHT = 0x00F000F0;
    /**
     * Shared by both catch blocks, so a failure that repeats every frame is reported only once.
     */
    private static final AtomicBoolean REPORTED = new AtomicBoolean();
    /**
     * Static scale kept across frames: it decays on every render call and grows while aspects are
     * shown, so tags grow in and then shrink away; it is also used as the offset distance from the
     * block.
     */
    private static float tagScale;

    static void install(LegacyServices services) {
        MinecraftForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            // The event fires for several stages, and this filter makes render run only at one of
            // them.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                render(services, event);
            }
        });
    }

    private static void render(LegacyServices services, RenderLevelStageEvent event) {
        // Decays by 0.005 per call whenever positive; the growth step further down offsets this
        // only while aspects are visible.
        if (tagScale > 0F) {
            tagScale -= 0.005F;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Both client fields are dereferenced later, so the frame is skipped if either one is
        // null.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        boolean goggles;
        // Only a block-type crosshair hit is kept; otherwise hit is null, and nodeHit can still
        // find a node with a null fallback.
        BlockHitResult hit = minecraft.f_91077_ instanceof BlockHitResult b && b.m_6662_() == HitResult.Type.BLOCK
            ? b : null;
        try {
            // The goggles check runs before the node scan, so frames without goggles never scan
            // any boxes.
            goggles = goggles(services);
            if (!goggles) {
                return;
            }
            // Nodes need not be hit by the block ray, so pick the nearest INode along the view first.
            hit = nodeHit(services, minecraft, hit);
        } catch (Exception | LinkageError exception) {
            ThaumcraftReflection.reportOnce(
                REPORTED, "MFCL TC4 goggles overlay unavailable", exception);
            return;
        }
        if (hit == null) {
            return;
        }
        BlockState state = minecraft.f_91073_.m_8055_(hit.m_82425_());
        BlockEntity blockEntity = minecraft.f_91073_.m_7702_(hit.m_82425_());
        boolean noteBlock = state.m_60734_() instanceof NoteBlock;
        // Only note blocks and legacy-backed block entities have anything to show.
        if (!noteBlock && !(blockEntity instanceof LegacyBlockEntity)) {
            return;
        }
        List<Tag> aspects = List.of();
        String note = null;
        boolean pedestal = false;
        try {
            // Priority is note block, then sensor note, then aspects; pedestal is computed only on
            // the aspect path.
            if (noteBlock) {
                note = "Note: " + state.m_61143_(NoteBlock.f_55013_);
            } else {
                LegacyBlockEntity provider = (LegacyBlockEntity) blockEntity;
                Integer sensorNote = sensorNote(services, provider);
                if (sensorNote != null) {
                    note = "Note: " + sensorNote;
                } else {
                    aspects = tags(services, provider, minecraft.f_91074_.m_36316_().getName());
                    // A wand pedestal raises the tags by 0.6 in the placement below.
                    pedestal = services.items().inLegacy(() -> services.loader()
                        .loadClass("thaumcraft.common.tiles.TileWandPedestal")
                        .isInstance(provider.legacyOrNull()));
                }
            }
        } catch (Exception | LinkageError exception) {
            ThaumcraftReflection.reportOnce(
                REPORTED, "MFCL TC4 goggles overlay unavailable", exception);
            return;
        }
        if (aspects.isEmpty() && note == null) {
            return;
        }
        BlockPos pos = hit.m_82425_();
        Direction face = hit.m_82434_();
        net.minecraft.world.phys.Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        Font font = minecraft.f_91062_;
        if (note != null) {
            pose.m_85836_();
            // Anchors the note 0.5 into the block on x and z and 1.2 above its base, relative to
            // the camera; the camera rotation then turns the text to face the viewer.
            pose.m_85837_(
                pos.m_123341_() + 0.5 - camera.f_82479_,
                pos.m_123342_() + 1.2 - camera.f_82480_,
                pos.m_123343_() + 0.5 - camera.f_82481_);
            pose.m_252781_(event.getCamera().m_253121_());
            // Negative x and y flip the font's axes so the text reads correctly; 0.025 world units
            // per font pixel.
            pose.m_85841_(-0.025F, -0.025F, 0.025F);
            // Half the text width, so the note is centred on the anchor.
            float noteX = -font.m_92895_(note) / 2.0F;
            Objects.requireNonNull(font);
            font.m_271703_(note, noteX, -9, 0x00FFFFFF, true, pose.m_85850_().m_252922_(), buffers,
                Font.DisplayMode.SEE_THROUGH, 0x40000000, LIGHT);
            pose.m_85849_();
        }
        if (!aspects.isEmpty() && tagScale < 0.3F) {
            // Grows by less as the scale rises; with the 0.005 decay at the top of render, the
            // value settles near 0.265 (0.265 - 0.005 + 0.031 - 0.026 = 0.265), below the 0.3 cap.
            tagScale += 0.031F - tagScale / 10.0F;
        }
        // When the check on the position above succeeds, the tags go on top (along UP, plus 0.4);
        // otherwise they are pushed out from the face that was hit.
        boolean top = minecraft.f_91073_.m_46859_(pos.m_7494_());
        Direction side = top ? Direction.UP : face;
        net.minecraft.world.phys.Vec3 view = minecraft.f_91074_.m_20318_(event.getPartialTick());
        // Horizontal angle from the viewer to the block centre, plus 180 so the tags face the
        // viewer; a viewer directly on the +z side gives atan2(0, positive) = 0, so the yaw is
        // 180.
        float yaw = (float) Math.toDegrees(Math.atan2(
            view.f_82479_ - pos.m_123341_() - 0.5, view.f_82481_ - pos.m_123343_() - 0.5)) + 180F;
        for (int index = 0; index < aspects.size(); index++) {
            Tag tag = aspects.get(index);
            int row = index / PER_ROW;
            // The last row is centred on its own entries: with 7 tags, index 6 has row 1 and
            // columns = min(5, 2) = 2.
            int columns = Math.min(PER_ROW, aspects.size() - row * PER_ROW);
            pose.m_85836_();
            // Block centre pushed 2*tagScale along the side's normal, with rows stacked
            // 1.05*tagScale higher each.
            pose.m_85837_(
                pos.m_123341_() + 0.5 + 2.0F * tagScale * side.m_122429_() - camera.f_82479_,
                pos.m_123342_() + 0.5 + (top ? 0.4 : 0.0) + (pedestal ? 0.6 : 0.0)
                    + row * tagScale * 1.05 + 2.0F * tagScale * side.m_122430_() - camera.f_82480_,
                pos.m_123343_() + 0.5 + 2.0F * tagScale * side.m_122431_() - camera.f_82481_);
            pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
            // Column offset (column - columns/2 + 0.5) * 4 * tagScale²; at scale 0.265 with 2
            // columns this gives -0.14 and +0.14, about one icon width apart.
            pose.m_252880_((index % PER_ROW - columns / 2.0F + 0.5F) * 4.0F * tagScale * tagScale, 0F, 0F);
            pose.m_252781_(Axis.f_252403_.m_252977_(180F));
            // The unit quad below becomes tagScale wide, so icons grow and shrink together with
            // the spacing.
            pose.m_85841_(tagScale, tagScale, tagScale);
            // Quad spans -0.5 to 0.5, centred on the anchor and tinted with the aspect colour.
            quad(pose, buffers.m_6299_(RenderType.m_110500_(tag.icon())), -0.5F, -0.5F, 1F, tag.color());
            // Negative amounts draw only the icon.
            if (tag.amount() >= 0) {
                String text = Integer.toString(tag.amount());
                pose.m_85836_();
                // Text is scaled 0.04 inside the already scaled pose, so the number size tracks
                // the icon size.
                pose.m_85841_(0.04F, 0.04F, 0.04F);
                pose.m_252880_(0F, 6F, -0.1F);
                // A dark copy is drawn first, one unit right and down; the white copy goes 0.1
                // further along z and ends at x = 13, which gives a right-aligned number with a
                // shadow.
                font.m_271703_(text, 14 - font.m_92895_(text), 1F, 0x00111111, false,
                    pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.SEE_THROUGH, 0, LIGHT);
                pose.m_252880_(0F, 0F, -0.1F);
                font.m_271703_(text, 13 - font.m_92895_(text), 0F, 0x00FFFFFF, false,
                    pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.SEE_THROUGH, 0, LIGHT);
                pose.m_85849_();
            }
            pose.m_85849_();
        }
        // Flushes the batched text and quads once, after every draw of this stage.
        buffers.m_109911_();
    }

    /**
     * Returns the closest INode block whose full unit box the view segment crosses, or the
     * fallback when none is nearer.
     */
    private static BlockHitResult nodeHit(LegacyServices services, Minecraft minecraft, BlockHitResult fallback)
            throws Exception {
        net.minecraft.world.phys.Vec3 from = minecraft.f_91074_.m_146892_();
        net.minecraft.world.phys.Vec3 look = minecraft.f_91074_.m_20252_(1F);
        // Reach is 4.5 when that client field is null; it is clipped to the fallback's distance so
        // a node behind the hit block cannot win.
        double best = minecraft.f_91072_ == null ? 4.5 : minecraft.f_91072_.m_105286_();
        if (fallback != null) {
            best = Math.min(best, from.m_82554_(fallback.m_82450_()));
        }
        double maximum = best;
        net.minecraft.world.phys.Vec3 to = from.m_82549_(look.m_82490_(maximum));
        // Corner positions of the segment's bounding box, so every block the segment can cross
        // lies in the scanned range.
        BlockPos min = BlockPos.m_274561_(
            Math.min(from.f_82479_, to.f_82479_), Math.min(from.f_82480_, to.f_82480_),
            Math.min(from.f_82481_, to.f_82481_));
        BlockPos max = BlockPos.m_274561_(
            Math.max(from.f_82479_, to.f_82479_), Math.max(from.f_82480_, to.f_82480_),
            Math.max(from.f_82481_, to.f_82481_));
        ArrayList<BlockPos> candidates = new ArrayList<>();
        // Block entities are collected outside inLegacy; the legacy INode check runs inside it
        // below.
        for (BlockPos candidate : BlockPos.m_121940_(min, max)) {
            if (minecraft.f_91073_.m_7702_(candidate) instanceof LegacyBlockEntity) {
                candidates.add(candidate.m_7949_());
            }
        }
        return services.items().inLegacy(() -> {
            Class<?> node = services.loader().loadClass("thaumcraft.api.nodes.INode");
            BlockHitResult result = fallback;
            double closest = maximum;
            for (BlockPos candidate : candidates) {
                LegacyBlockEntity provider = (LegacyBlockEntity) minecraft.f_91073_.m_7702_(candidate);
                if (provider == null || !node.isInstance(provider.legacyOrNull())) {
                    continue;
                }
                // Clips against the whole block cube, not the node's real shape; a miss skips the
                // candidate.
                Optional<Vec3> intersection = new AABB(candidate).m_82371_(from, to);
                if (intersection.isEmpty()) {
                    continue;
                }
                double distance = from.m_82554_(intersection.get());
                // Uses strict greater-than, so a candidate at exactly the current best distance
                // still replaces it, including a tie with the fallback.
                if (distance > closest) {
                    continue;
                }
                closest = distance;
                // The face is taken from the reversed look vector, which is the face turned toward
                // the viewer.
                result = new BlockHitResult(
                    intersection.get(), Direction.m_122366_(-look.f_82479_, -look.f_82480_, -look.f_82481_),
                    candidate, false);
            }
            return result;
        });
    }

    private static void quad(
        PoseStack pose, VertexConsumer vertices,
        float minimum, float vertical, float size, int color) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Splits 0xRRGGBB; for example 0x40FF20 gives 64, 255, 32.
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        // Corners of a size-square quad, each carrying texture coordinates that cover the whole
        // icon from 0 to 1.
        float[][] vertex = {
            {minimum, vertical, 0F, 0F},
            {minimum, vertical + size, 0F, 1F},
            {minimum + size, vertical + size, 1F, 1F},
            {minimum + size, vertical, 1F, 0F}
        };
        for (float[] current : vertex) {
            // Fixed alpha 0xBF and full-bright light for each vertex.
            vertices.m_252986_(matrix, current[0], current[1], 0F)
                .m_6122_(red, green, blue, 0x00BF)
                .m_7421_(current[2], current[3])
                .m_85969_(LIGHT)
                .m_5752_();
        }
        // The same four vertices are emitted again in reverse winding, so the icon is drawn from
        // both sides.
        for (int index = 3; index >= 0; index--) {
            float[] current = vertex[index];
            vertices.m_252986_(matrix, current[0], current[1], 0F)
                .m_6122_(red, green, blue, 0x00BF)
                .m_7421_(current[2], current[3])
                .m_85969_(LIGHT)
                .m_5752_();
        }
    }

    private static boolean goggles(LegacyServices services) throws Exception {
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            // preparePlayer runs before the legacy client player is read.
            services.containers().preparePlayer();
            Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft");
            Object player = minecraft.getField("field_71439_g").get(minecraft.getMethod("func_71410_x").invoke(null));
            Object inventory = loader.loadClass("net.minecraft.entity.player.EntityPlayer")
                .getField("field_71071_by").get(player);
            // The stack at index 3 of the legacy inventory is what gets tested as the head item.
            Object head = inventory.getClass().getMethod("func_70440_f", int.class).invoke(inventory, 3);
            Object item = LegacyObjects.item(head);
            Class<?> goggles = loader.loadClass("thaumcraft.api.IGoggles");
            // True only when the item implements IGoggles and its showIngamePopups call returns
            // true for this stack and player.
            return goggles.isInstance(item) && (Boolean) goggles.getMethod(
                "showIngamePopups", loader.loadClass("net.minecraft.item.ItemStack"),
                loader.loadClass("net.minecraft.entity.EntityLivingBase")).invoke(item, head, player);
        });
    }

    private static Integer sensorNote(LegacyServices services, LegacyBlockEntity provider) throws Exception {
        return services.items().inLegacy(() -> {
            Object tile = provider.legacyOrNull();
            Class<?> type = services.loader().loadClass("thaumcraft.common.tiles.TileSensor");
            // Null means the tile is not a sensor, and render then falls through to the aspect
            // path; the note field is read as a byte.
            return tile != null && type.isInstance(tile)
                ? Integer.valueOf(type.getField("note").getByte(tile)) : null;
        });
    }

    private static List<Tag> tags(LegacyServices services, LegacyBlockEntity provider, String player)
            throws Exception {
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Object tile = provider.legacyOrNull();
            Class<?> containerType = loader.loadClass("thaumcraft.api.aspects.IAspectContainer");
            // Tiles that are not aspect containers, or containers with no aspects, yield an empty
            // list, and render then draws nothing.
            if (tile == null || !containerType.isInstance(tile)) {
                return List.of();
            }
            Object container = containerType.getMethod("getAspects").invoke(tile);
            if (container == null) {
                return List.of();
            }
            Class<?> aspectType = loader.loadClass("thaumcraft.api.aspects.Aspect");
            Class<?> locationType = loader.loadClass("net.minecraft.util.ResourceLocation");
            Object knowledge = null;
            // If the knowledge lookup fails reflectively, knowledge stays null and every aspect
            // shows its own icon.
            try {
                Object contract = ThaumcraftReflection.proxy(loader);
                knowledge = contract.getClass().getMethod("getPlayerKnowledge").invoke(contract);
            } catch (ReflectiveOperationException ignored) {
            }
            // Methods are resolved once, before the loop, and then invoked for each aspect.
            Method amountMethod = container.getClass().getMethod("getAmount", aspectType);
            Method discoveredMethod = knowledge == null ? null
                : knowledge.getClass().getMethod("hasDiscoveredAspect", String.class, aspectType);
            Method image = aspectType.getMethod("getImage");
            Method color = aspectType.getMethod("getColor");
            Method domain = locationType.getMethod("func_110624_b");
            Method path = locationType.getMethod("func_110623_a");
            ArrayList<Tag> result = new ArrayList<>();
            // Null entries in the aspect array are skipped.
            for (Object aspect : (Object[]) container.getClass().getMethod("getAspects").invoke(container)) {
                if (aspect == null) {
                    continue;
                }
                int amount = (Integer) amountMethod.invoke(container, aspect);
                int tint = (Integer) color.invoke(aspect);
                ResourceLocation icon;
                if (discoveredMethod != null && !(Boolean) discoveredMethod.invoke(knowledge, player, aspect)) {
                    icon = UNKNOWN;
                } else {
                    Object legacyIcon = image.invoke(aspect);
                    // Rebuilds the icon location from the legacy location's two parts, joined as
                    // domain:path.
                    icon = ResourceLocation.m_135820_(
                        domain.invoke(legacyIcon) + ":" + path.invoke(legacyIcon));
                }
                // Only icons that are not null become tags.
                if (icon != null) {
                    result.add(new Tag(icon, tint, amount));
                }
            }
            // Immutable copy, so render cannot change the list.
            return List.copyOf(result);
        });
    }

    /**
     * One drawn aspect: its icon, its RGB tint and the amount printed beside it.
     */
    private record Tag(ResourceLocation icon, int color, int amount) {
    }
}
