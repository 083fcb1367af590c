package github.com.gengyoubo.mfcl.bridge;

/**
 * Runs a legacy Forge item renderer for one render type with the extra arguments that type
 * passes: the block renderer, then the holding player (EQUIPPED, EQUIPPED_FIRST_PERSON) or a
 * dropped item entity (ENTITY).
 */
public final class LegacyItemRendering {
    /** The player skin as the captured geometry names it. */
    private static final String SKIN = "mfcl:textures/bridge/player_skin.png";
    private final ClassLoader loader;

    public LegacyItemRendering(ClassLoader loader) { this.loader = loader; }

    public void render(Object renderType, Object renderer, Object stack) throws Exception {
        Class<?> types = loader.loadClass("net.minecraftforge.client.IItemRenderer$ItemRenderType");
        Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
        Object blocks = loader.loadClass("net.minecraft.client.renderer.RenderBlocks").getConstructor().newInstance();
        Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft");
        Object client = minecraft.getMethod("func_71410_x").invoke(null);
        Object[] data = switch (((Enum<?>) renderType).name()) {
            case "EQUIPPED", "EQUIPPED_FIRST_PERSON" ->
                    new Object[] {blocks, client == null ? null : minecraft.getField("field_71439_g").get(client)};
            case "ENTITY" -> new Object[] {blocks, droppedItem(minecraft, client, stackType, stack)};
            default -> new Object[] {blocks};
        };
        loader.loadClass("net.minecraftforge.client.IItemRenderer")
                .getMethod("renderItem", types, stackType, Object[].class).invoke(renderer, renderType, stack, data);
    }

    private Object droppedItem(Class<?> minecraft, Object client, Class<?> stackType, Object stack) throws Exception {
        Class<?> world = loader.loadClass("net.minecraft.world.World");
        Object level = client == null ? null : minecraft.getField("field_71441_e").get(client);
        return loader.loadClass("net.minecraft.entity.item.EntityItem")
                .getConstructor(world, double.class, double.class, double.class, stackType)
                .newInstance(level, 0.0, 0.0, 0.0, stack);
    }

    /**
     * Target of the patched AbstractClientPlayer skin lookup: while geometry is captured, the skin
     * the host supplies; otherwise null, and the original lookup runs.
     */
    public static Object playerSkin(Object player) {
        if (!LegacyWorldGraphics.active()) return null;
        try {
            return player.getClass().getClassLoader().loadClass("net.minecraft.util.ResourceLocation")
                    .getConstructor(String.class).newInstance(SKIN);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot name the host player skin", failure);
        }
    }
}
