/*
 * Drives old container screens through reflection on classes loaded by the services' class loader,
 * so this code never links to them directly. create first makes sure a player exists via
 * preparePlayer, then builds a host container from a class generated at runtime with ASM, fills it
 * with slots and materialized stacks, and wraps it in a generated GUI class. update, sameLayout,
 * positions and position then work on that GUI. Both generated classes are defined lazily on the
 * first container() call and cached in fields shared by later calls. Input events go to registered
 * hooks in registration order until one claims them.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class LegacyContainers {
  /**
   * Each method returns true when the hook consumed the event; the dispatchers below stop at the
   * first true.
   */
  public interface InputHooks {
    boolean mouse(Object screen, int x, int y, int button) throws Exception;
    boolean key(Object screen, char character, int key) throws Exception;
    boolean release(Object screen, int x, int y, int button) throws Exception;
    boolean scroll(Object screen, int x, int y, int delta) throws Exception;
  }

  public LegacyContainers(LegacyServices services) {
    this._services = services;
    _loader = services.loader();
  }

  /** Registers an input hook. */
  public void addInputHooks(InputHooks hook) { hooks.add(Objects.requireNonNull(hook)); }
  public boolean hasInputHooks() { return !hooks.isEmpty(); }

  /** Replaces the stack carried by the player's inventory cursor. */
  public void carried(LegacyClientData.Stack stack) throws Exception {
    // Every member is looked up by name at call time, so a missing member surfaces as a reflection
    // exception thrown to the caller.
    Object client = _loader.loadClass("net.minecraft.client.Minecraft").getMethod("func_71410_x").invoke(null);
    Object player = client.getClass().getField("field_71439_g").get(client);
    Object inventory = _loader.loadClass("net.minecraft.entity.player.EntityPlayer").getField("field_71071_by").get(player);
    // A null stack is passed through as null; otherwise the stack is turned into a game item by
    // the services' item materializer.
    inventory.getClass().getMethod("func_70437_b", _loader.loadClass("net.minecraft.item.ItemStack"))
      .invoke(inventory, stack == null ? null : _services.items().materialize(stack));
  }

  /** Returns whether an open old container has the same client-side slot layout. */
  public boolean sameLayout(Object gui, List<Slot> values) throws Exception {
    // Compares only the slot count and each slot's x and y, in order; stacks are ignored. Example:
    // live slots at (8,18) and (26,18) match values [(8,18,any),(26,18,any)] but not the same two
    // in reversed order.
    Object container = _loader.loadClass("net.minecraft.client.gui.inventory.GuiContainer").getField("field_147002_h").get(gui);
    List<?> slots = (List<?>) container.getClass().getField("field_75151_b").get(container);
    if (slots.size() != values.size()) return false;
    for (int i = 0; i < slots.size(); i++) {
      Object slot = slots.get(i);
      if (slot.getClass().getField("field_75223_e").getInt(slot) != values.get(i).x() ||
        slot.getClass().getField("field_75221_f").getInt(slot) != values.get(i).y()) return false;
    }
    return true;
  }

  public boolean mouse(Object screen, int x, int y, int button) throws Exception {
    // Hooks are tried in the order they were added, and later hooks never see an event an earlier
    // one claimed; with no hooks the result is false.
    for (InputHooks hook : hooks) if (hook.mouse(screen, x, y, button)) return true;
    return false;
  }
  public boolean key(Object screen, char character, int key) throws Exception {
    for (InputHooks hook : hooks) if (hook.key(screen, character, key)) return true;
    return false;
  }
  public boolean release(Object screen, int x, int y, int button) throws Exception {
    for (InputHooks hook : hooks) if (hook.release(screen, x, y, button)) return true;
    return false;
  }
  public boolean scroll(Object screen, int x, int y, int delta) throws Exception {
    for (InputHooks hook : hooks) if (hook.scroll(screen, x, y, delta)) return true;
    return false;
  }

  /** Builds an old container GUI with the given slots and stacks. */
  public Object create(int width, int height, int left, int top, int imageWidth, int imageHeight, List<Slot> slots) throws Exception {
    // Runs first, so a player exists before the container and GUI are built.
    preparePlayer();
    Class<?> mc = _loader.loadClass("net.minecraft.client.Minecraft");
    Object client = mc.getMethod("func_71410_x").invoke(null);
    // Writes width and height straight into the client's fields and sets field_74335_Z on its
    // settings to 1 before the GUI is built.
    mc.getField("field_71443_c").setInt(client, width);
    mc.getField("field_71440_d").setInt(client, height);
    Object settings = mc.getField("field_71474_y").get(client);
    settings.getClass().getField("field_74335_Z").setInt(settings, 1);
    // container() also defines _guiClass on first use, so it must run before _guiClass is used
    // below.
    Object container = container();
    Class<?> inventoryType = _loader.loadClass("net.minecraft.inventory.IInventory");
    // The backing inventory is sized exactly to the slot list, so slot index i maps to inventory
    // index i.
    Object inventory = _loader.loadClass("net.minecraft.inventory.InventoryBasic").getConstructor(String.class, boolean.class, int.class)
      .newInstance("MFCL", true, slots.size());
    // getDeclaredMethod plus setAccessible is used because getMethod would find only public
    // members.
    Method add = _loader.loadClass("net.minecraft.inventory.Container").getDeclaredMethod("func_75146_a", _loader.loadClass("net.minecraft.inventory.Slot"));
    add.setAccessible(true);
    for (int i = 0; i < slots.size(); i++) {
      Slot slot = slots.get(i);
      Object oldSlot = _loader.loadClass("net.minecraft.inventory.Slot").getConstructor(inventoryType, int.class, int.class, int.class)
        .newInstance(inventory, i, slot.x(), slot.y());
      add.invoke(container, oldSlot);
      // Slots with a null stack stay empty; the others get their stack written into the inventory
      // at the same index.
      if (slot.stack() != null) inventoryType.getMethod("func_70299_a", int.class, _loader.loadClass("net.minecraft.item.ItemStack"))
        .invoke(inventory, i, _services.items().materialize(slot.stack()));
    }
    Object gui = _guiClass.getConstructor(_loader.loadClass("net.minecraft.inventory.Container")).newInstance(container);
    setGui(gui, "field_146999_f", imageWidth);
    setGui(gui, "field_147000_g", imageHeight);
    return gui;
  }

  public void update(Object gui, List<Slot> values) throws Exception {
    Class<?> type = _loader.loadClass("net.minecraft.client.gui.inventory.GuiContainer");
    Object container = type.getField("field_147002_h").get(gui);
    List<?> slots = (List<?>) container.getClass().getField("field_75151_b").get(container);
    // update never adds or removes slots, so a changed count is an error; sameLayout can detect
    // this beforehand, and create builds a new GUI.
    if (slots.size() != values.size()) throw new IllegalStateException("Container slot count changed");
    Class<?> stackType = _loader.loadClass("net.minecraft.item.ItemStack");
    Method put = _loader.loadClass("net.minecraft.inventory.Container").getMethod("func_75141_a", int.class, stackType);
    Method read = _loader.loadClass("net.minecraft.inventory.Slot").getMethod("func_75211_c");
    Method equal = stackType.getMethod("func_77989_b", stackType, stackType);
    for (int i = 0; i < slots.size(); i++) {
      // Each value is materialized and compared with the slot's current stack by the static
      // equality method, and only differing slots are written. Example: with three slots where
      // only index 1 changed, put is invoked once, for index 1.
      Object next = values.get(i).stack == null ? null : _services.items().materialize(values.get(i).stack);
      Object current = read.invoke(slots.get(i));
      if (!(Boolean) equal.invoke(null, current, next)) put.invoke(container, i, next);
    }
  }


  /**
   * Returns one {x, y} pair per container slot, in slot-list order, read from the live slot
   * objects.
   */
  public List<int[]> positions(Object gui) throws Exception {
    Object container = _loader.loadClass("net.minecraft.client.gui.inventory.GuiContainer").getField("field_147002_h").get(gui);
    Class<?> slotType = _loader.loadClass("net.minecraft.inventory.Slot");
    Field x = slotType.getField("field_75223_e");
    Field y = slotType.getField("field_75221_f");
    ArrayList<int[]> result = new ArrayList<>();
    for (Object slot : (List<?>) container.getClass().getField("field_75151_b").get(container)) result.add(new int[]{x.getInt(slot), y.getInt(slot)});
    return result;
  }

  public void position(Object gui, int left, int top) throws Exception {
    setGui(gui, "field_147003_i", left);
    setGui(gui, "field_147009_r", top);
  }

  private void setGui(Object target, String name, int value) throws Exception {
    // Looks the field up on GuiContainer itself, since getDeclaredField on the generated subclass
    // would not find it; the lookup repeats on every call.
    Field field = _loader.loadClass("net.minecraft.client.gui.inventory.GuiContainer").getDeclaredField(name);
    field.setAccessible(true);
    field.setInt(target, value);
  }

  /** Ensures the client has a player, building a stub one when none exists. */
  public void preparePlayer() throws Exception {
    Class<?> mc = _loader.loadClass("net.minecraft.client.Minecraft");
    Object client = mc.getMethod("func_71410_x").invoke(null);
    Object player = mc.getField("field_71439_g").get(client);
    // When a player already exists this block is skipped, but the steps after it still run on that
    // player.
    if (player == null) {
      // The stub is allocated without running any constructor, so its fields start at default
      // values and the ones below are assigned by hand.
      player = allocate(_loader.loadClass("net.minecraft.client.entity.EntityClientPlayerMP"));
      Class<?> entityType = _loader.loadClass("net.minecraft.entity.Entity");
      Field uuid = entityType.getDeclaredField("field_96093_i");
      uuid.setAccessible(true);
      uuid.set(player, new UUID(0L, 0L));
      Field random = entityType.getDeclaredField("field_70146_Z");
      random.setAccessible(true);
      random.set(player, new Random());
      entityType.getField("capturedDrops").set(player, new ArrayList<>());
      Class<?> type = _loader.loadClass("net.minecraft.entity.player.EntityPlayer");
      Field profile = type.getDeclaredField("field_146106_i");
      profile.setAccessible(true);
      profile.set(player, _loader.loadClass("com.mojang.authlib.GameProfile").getConstructor(UUID.class, String.class).newInstance(new UUID(0L, 0L), "MFCL"));
      type.getField("field_71071_by").set(player, _loader.loadClass("net.minecraft.entity.player.InventoryPlayer").getConstructor(type).newInstance(player));
      type.getField("field_71075_bZ").set(player, _loader.loadClass("net.minecraft.entity.player.PlayerCapabilities").getConstructor().newInstance());
      // A data watcher is built for the player, stored in its field, and given two entries, at
      // indexes 6 and 0.
      Object watcher = _loader.loadClass("net.minecraft.entity.DataWatcher").getConstructor(_loader.loadClass("net.minecraft.entity.Entity")).newInstance(player);
      Field field = _loader.loadClass("net.minecraft.entity.Entity").getDeclaredField("field_70180_af");
      field.setAccessible(true);
      field.set(player, watcher);
      watcher.getClass().getMethod("func_75682_a", int.class, Object.class).invoke(watcher, 6, 20.0f);
      watcher.getClass().getMethod("func_75682_a", int.class, Object.class).invoke(watcher, 0, (byte) 0);
      // The player is installed on the client only after its fields are filled; a player
      // controller is then created with a null network handler.
      mc.getField("field_71439_g").set(client, player);
      mc.getField("field_71442_b").set(client, _loader.loadClass("net.minecraft.client.multiplayer.PlayerControllerMP")
        .getConstructor(mc, _loader.loadClass("net.minecraft.client.network.NetHandlerPlayClient")).newInstance(client, null));
    }
    // Runs for new and existing players alike: a null map here becomes an empty HashMap, then
    // forgeConstruct and armor application run on every preparePlayer call.
    Field potions = _loader.loadClass("net.minecraft.entity.EntityLivingBase").getDeclaredField("field_70713_bf");
    potions.setAccessible(true);
    if (potions.get(player) == null) potions.set(player, new HashMap<>());
    LegacyEntityAccess.forgeConstruct(_loader, player, _loader.loadClass("net.minecraft.entity.Entity").getField("field_70170_p").get(player));
    LegacyPlayerArmor.apply(_services, player, null, true);
  }

  private Object allocate(Class<?> type) throws Exception {
    // Reads the theUnsafe singleton reflectively and calls allocateInstance, which creates an
    // instance of the type without running any constructor.
    Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    field.setAccessible(true);
    Object unsafe = field.get(null);
    return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
  }

  /** A new empty host container, for legacy inventories that need one to report to. */
  Object container() throws Exception {
    // defineTypes sets both cached classes, so this first call also prepares _guiClass for create.
    if (_containerClass == null) defineTypes();
    return _containerClass.getConstructor().newInstance();
  }

  private void defineTypes() throws Exception {
    // Internal names use slashes; define turns them into dotted binary names.
    String container = "github/com/gengyoubo/mfcl/legacy1710/HostContainer";
    String gui = "github/com/gengyoubo/mfcl/legacy1710/HostGuiContainer";
    // COMPUTE_MAXS makes ASM compute stack and local sizes itself, so the visitMaxs arguments
    // below are not relied on.
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    // Generated container: a public subclass of Container whose no-argument constructor calls
    // super, with func_75145_c overridden to always return true.
    writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, container, null, "net/minecraft/inventory/Container", null);
    MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
    mv.visitCode(); mv.visitVarInsn(Opcodes.ALOAD, 0); mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "net/minecraft/inventory/Container", "<init>", "()V", false); mv.visitInsn(Opcodes.RETURN); mv.visitMaxs(1, 1); mv.visitEnd();
    mv = writer.visitMethod(Opcodes.ACC_PUBLIC, "func_75145_c", "(Lnet/minecraft/entity/player/EntityPlayer;)Z", null, null);
    mv.visitCode(); mv.visitInsn(Opcodes.ICONST_1); mv.visitInsn(Opcodes.IRETURN); mv.visitMaxs(1, 2); mv.visitEnd();
    writer.visitEnd();
    _containerClass = define(container, writer.toByteArray());

    writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    // Generated GUI: a subclass of GuiContainer whose constructor passes the container on to
    // super.
    writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, gui, null, "net/minecraft/client/gui/inventory/GuiContainer", null);
    mv = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(Lnet/minecraft/inventory/Container;)V", null, null);
    mv.visitCode(); mv.visitVarInsn(Opcodes.ALOAD, 0); mv.visitVarInsn(Opcodes.ALOAD, 1); mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "net/minecraft/client/gui/inventory/GuiContainer", "<init>", "(Lnet/minecraft/inventory/Container;)V", false); mv.visitInsn(Opcodes.RETURN); mv.visitMaxs(2, 2); mv.visitEnd();
    // Each listed method is overridden with an empty body, so calling it on the generated GUI does
    // nothing.
    for (String[] method : List.of(new String[]{"func_146976_a", "(FII)V"}, new String[]{"func_146979_b", "(II)V"}, new String[]{"func_146276_q_", "()V"}, new String[]{"func_146281_b", "()V"})) {
      mv = writer.visitMethod(Opcodes.ACC_PUBLIC, method[0], method[1], null, null);
      mv.visitCode(); mv.visitInsn(Opcodes.RETURN); mv.visitMaxs(0, 4); mv.visitEnd();
    }
    writer.visitEnd();
    _guiClass = define(gui, writer.toByteArray());
  }

  private Class<?> define(String name, byte[] bytes) throws Exception {
    // Defines the bytes through the loader's public defineLegacyClass method, found reflectively,
    // so the new classes belong to that loader and resolve the game classes through it.
    return (Class<?>) _loader.getClass().getMethod("defineLegacyClass", String.class, byte[].class, int.class, int.class)
      .invoke(_loader, name.replace('/', '.'), bytes, 0, bytes.length);
  }

  private final LegacyServices _services;
  private final ClassLoader _loader;
  /**
   * Kept in registration order; addInputHooks rejects null with an exception.
   */
  private final java.util.List<InputHooks> hooks = new java.util.ArrayList<>();
  /**
   * Null until the first container() call, then reused for the life of this object.
   */
  private Class<?> _containerClass;
  private Class<?> _guiClass;

  /**
   * x and y go to the slot constructor and are what sameLayout compares; a null stack means an
   * empty slot.
   */
  public record Slot(int x, int y, LegacyClientData.Stack stack) {}
}
