/*
 * Draws a block, found by its registry name, the way an inventory slot shows it, going entirely
 * through reflection against the legacy client classes. The block's render type is read, and a
 * RenderBlocks is built over a proxy world that answers air for block lookups. The type then picks
 * the path: RenderBlocks' own func_147800_a for type STAIRS or for any type missing from the
 * rendering registry's private blockRenderers map, and the registry's renderInventoryBlock
 * otherwise.
 */
package github.com.gengyoubo.mfcl.legacy1710;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.lang.reflect.Proxy;

public final class LegacyBlockRenderer {
    private static final int STAIRS = 10;

    /**
     * Returns false when the name resolves to no block or RenderingRegistry.instance() gives null,
     * and true once a draw call has returned; reflective failures are thrown to the caller.
     */
    public boolean renderInventory(String name, int metadata, int type) throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        Class<?> blockClass = loader.loadClass("net.minecraft.block.Block");
        Object registry = blockClass.getField("field_149771_c").get(null);
        Object block = registry.getClass().getMethod("func_82594_a", String.class).invoke(registry, name);
        if (block==null) return false;
        // This int is both the key looked up in blockRenderers and the last argument handed to
        // renderInventoryBlock.
        int id = (Integer)blockClass.getMethod("func_149645_b").invoke(block);
        Class<?> registryClass = loader.loadClass("cpw.mods.fml.client.registry.RenderingRegistry");
        Object renderer = registryClass.getMethod("instance").invoke(null);
        if (renderer==null) return false;
        Class<?> renderBlocks = loader.loadClass("net.minecraft.client.renderer.RenderBlocks");
        Class<?> blockAccess = loader.loadClass("net.minecraft.world.IBlockAccess");
        Object air = loader.loadClass("net.minecraft.init.Blocks").getField("field_150350_a").get(null);
        // Empty world view: every block lookup yields air, everything else a zero/null default
        Object access = Proxy.newProxyInstance(loader, new Class<?>[]{blockAccess}, (proxy, method, args) -> {
            if (method.getName().equals("func_147439_a")) return air;
            Class<?> returned = method.getReturnType();
            if (returned==boolean.class) return false;
            if (returned==int.class) return 0;
            if (returned==float.class) return 0f;
            if (returned==double.class) return 0d;
            if (returned==long.class) return 0L;
            return null;
        });
        // Because the proxy is the world view given to RenderBlocks, any world query made while
        // drawing lands on the proxy.
        Object blocks = renderBlocks.getConstructor(blockAccess).newInstance(access);
        // Type STAIRS and every other type without a registered handler (the built-in ones) are
        // drawn by RenderBlocks itself; the rest go through the registry's renderInventoryBlock.
        Field handlers = registryClass.getDeclaredField("blockRenderers");
        // blockRenderers is read from a private field, so access must be opened before get.
        handlers.setAccessible(true);
        if (id == STAIRS || !((Map<?, ?>)handlers.get(renderer)).containsKey(id)) {
            renderBlocks.getMethod("func_147800_a", blockClass, int.class, float.class).invoke(blocks, block, metadata, 1F);
            return true;
        }
        Method render = registryClass.getMethod("renderInventoryBlock", renderBlocks, blockClass, int.class, int.class);
        render.invoke(renderer, blocks, block, metadata, id);
        return true;
    }
}
