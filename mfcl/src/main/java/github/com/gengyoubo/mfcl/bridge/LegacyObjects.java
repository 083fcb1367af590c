/*
 * Reflection helpers for legacy objects. Each one loads the legacy class it needs through the
 * class loader of the object it is given, so it resolves against whichever loader defined that
 * object. Most read a public field or call a public method on Entity, EntityPlayer, World, Block
 * or ItemStack.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Field;

public final class LegacyObjects {
  private LegacyObjects() {
  }

  /**
   * Searches only the object's runtime class, not its superclasses, so a field inherited from a
   * parent throws NoSuchFieldException.
   */
  public static Field declaredField(Object object, String name) throws NoSuchFieldException {
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  public static Object declared(Object object, String name) throws Exception {
    return declaredField(object, name).get(object);
  }

  public static Object world(Object entity) throws Exception {
    return entity.getClass().getClassLoader().loadClass("net.minecraft.entity.Entity").getField("field_70170_p").get(entity);
  }

  public static int dimension(Object world) throws Exception {
    ClassLoader loader = world.getClass().getClassLoader();
    Object provider = loader.loadClass("net.minecraft.world.World").getField("field_73011_w").get(world);
    // Reads the world's provider, then the int field on WorldProvider holding the dimension.
    return loader.loadClass("net.minecraft.world.WorldProvider").getField("field_76574_g").getInt(provider);
  }

  public static int entityId(Object entity) throws Exception {
    return ((Integer) entity.getClass().getClassLoader().loadClass("net.minecraft.entity.Entity").getMethod("func_145782_y").invoke(entity)).intValue();
  }

  public static String playerName(Object player) throws Exception {
    return (String) player.getClass().getClassLoader().loadClass("net.minecraft.entity.player.EntityPlayer").getMethod("func_70005_c_").invoke(player);
  }

  public static Object heldStack(Object player) throws Exception {
    return player.getClass().getClassLoader().loadClass("net.minecraft.entity.player.EntityPlayer").getMethod("func_70694_bm").invoke(player);
  }

  public static String blockKey(Object block) throws Exception {
    // The block registry is read from a static field, then asked for the block's string key.
    Object registry = block.getClass().getClassLoader().loadClass("net.minecraft.block.Block").getField("field_149771_c").get(null);
    return (String) registry.getClass().getMethod("func_148750_c", Object.class).invoke(registry, block);
  }

  public static Object item(Object stack) throws Exception {
    // Returns null for a null stack instead of failing.
    return stack == null ? null : stack.getClass().getClassLoader().loadClass("net.minecraft.item.ItemStack").getMethod("func_77973_b").invoke(stack);
  }
}
