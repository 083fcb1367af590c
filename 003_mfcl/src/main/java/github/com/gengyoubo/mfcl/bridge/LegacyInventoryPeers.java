/*
 * Exposes a host-side inventory (HostInventoryAccess) to legacy code as a tile entity. create
 * finds or generates a TileEntity subclass in the legacy loader, builds it around a Peer, and sets
 * its world and coordinates. Each generated inventory method forwards to a static method here,
 * with the Peer as the first argument. get hands out materialized legacy stacks and records each
 * one in the Peer's lent map next to a snapshot. flush runs at the start of most calls, compares
 * every lent stack with its snapshot, and applies the difference to the endpoint through insert
 * and extract.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class LegacyInventoryPeers {
  private static final String NAME = "github/com/gengyoubo/mfcl/legacy1710/HostInventoryTile";
  private static final String TILE = "net/minecraft/tileentity/TileEntity";
  private static final String STACK = "Lnet/minecraft/item/ItemStack;";

  private LegacyInventoryPeers() {}

  /**
   * Per-tile state reached by the generated class through its peer field; lent is shared by every
   * forwarding method of that tile.
   */
  public static final class Peer {
    private final LegacyServices services;
    private final HostInventoryAccess endpoint;
    /**
     * Slot to a two-element array: [0] is the legacy stack object returned by get, [1] is the
     * snapshot it was last reconciled against.
     */
    private final Map<Integer, Object[]> lent = new HashMap<Integer, Object[]>();

    Peer(LegacyServices services, HostInventoryAccess endpoint) {
      this.services = services;
      this.endpoint = endpoint;
    }
  }

  public static Object create(final LegacyServices services, final Object world, final int x, final int y, final int z, final HostInventoryAccess endpoint) throws Exception {
    return services.items().inLegacy(() -> {
      ClassLoader referenceLoader = services.loader();
      Class<?> reference;
      // The lookup and any definition share the loader's lock, so concurrent first calls cannot
      // both reach define for the same class name.
      synchronized (referenceLoader) {
        try { reference = referenceLoader.loadClass(NAME.replace('/', '.')); } catch (ClassNotFoundException missing) { reference = define(referenceLoader); }
      }
      // Relies on the one-argument constructor emitted in define.
      Object tile = reference.getConstructor(Peer.class).newInstance(new Peer(services, endpoint));
      Class<?> tileClass = referenceLoader.loadClass(TILE.replace('/', '.'));
      // The world goes to func_145834_a on TileEntity, then x, y and z are written in that order
      // to the three int fields.
      tileClass.getMethod("func_145834_a", referenceLoader.loadClass("net.minecraft.world.World")).invoke(tile, world);
      tileClass.getField("field_145851_c").setInt(tile, x);
      tileClass.getField("field_145848_d").setInt(tile, y);
      tileClass.getField("field_145849_e").setInt(tile, z);
      return tile;
    });
  }

  // Generates a TileEntity subclass implementing IInventory whose methods forward to the static methods below.
  private static Class<?> define(ClassLoader referenceLoader) throws Exception {
    String peer = Type.getInternalName(Peer.class);
    String bridge = Type.getInternalName(LegacyInventoryPeers.class);
    // Only maximum stack and locals are computed, which is why every method here passes 0, 0 to
    // visitMaxs.
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, NAME, null, TILE, new String[] {"net/minecraft/inventory/IInventory"});
    writer.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "peer", "L" + peer + ";", null, null).visitEnd();
    // The constructor runs TileEntity's no-argument constructor before storing the Peer in the
    // final field.
    MethodVisitor ctor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(L" + peer + ";)V", null, null); ctor.visitCode(); ctor.visitVarInsn(Opcodes.ALOAD, 0); ctor.visitMethodInsn(Opcodes.INVOKESPECIAL, TILE, "<init>", "()V", false); ctor.visitVarInsn(Opcodes.ALOAD, 0); ctor.visitVarInsn(Opcodes.ALOAD, 1); ctor.visitFieldInsn(Opcodes.PUTFIELD, NAME, "peer", "L" + peer + ";"); ctor.visitInsn(Opcodes.RETURN); ctor.visitMaxs(0, 0); ctor.visitEnd();
    // Each call adds one public method that forwards to the static method of the last name; for
    // example, func_70301_a with (I)ItemStack becomes a call to get(Peer, int) returning Object,
    // followed by a cast to ItemStack.
    delegate(writer, peer, bridge, "func_70302_i_", "()I", "size");
    delegate(writer, peer, bridge, "func_70301_a", "(I)" + STACK, "get");
    delegate(writer, peer, bridge, "func_70298_a", "(II)" + STACK, "decrease");
    delegate(writer, peer, bridge, "func_70304_b", "(I)" + STACK, "closing");
    delegate(writer, peer, bridge, "func_70299_a", "(I" + STACK + ")V", "set");
    delegate(writer, peer, bridge, "func_145825_b", "()Ljava/lang/String;", "name");
    delegate(writer, peer, bridge, "func_145818_k_", "()Z", "customName");
    delegate(writer, peer, bridge, "func_70297_j_", "()I", "limit");
    delegate(writer, peer, bridge, "func_70296_d", "()V", "flush");
    delegate(writer, peer, bridge, "func_70300_a", "(Lnet/minecraft/entity/player/EntityPlayer;)Z", "usable");
    delegate(writer, peer, bridge, "func_70295_k_", "()V", "open");
    // This second inventory method also maps onto flush, like func_70296_d above.
    delegate(writer, peer, bridge, "func_70305_f", "()V", "flush");
    delegate(writer, peer, bridge, "func_94041_b", "(I" + STACK + ")Z", "valid");
    LegacyHostTileData.writer(writer);
    // canUpdate is emitted returning false.
    MethodVisitor tick = writer.visitMethod(Opcodes.ACC_PUBLIC, "canUpdate", "()Z", null, null); tick.visitCode(); tick.visitInsn(Opcodes.ICONST_0); tick.visitInsn(Opcodes.IRETURN); tick.visitMaxs(1, 1); tick.visitEnd();
    writer.visitEnd(); byte[] bytes = writer.toByteArray();
    // The loader must offer a public defineLegacyClass(String, byte[], int, int); the whole byte
    // array is defined under the dotted class name.
    return (Class<?>) referenceLoader.getClass().getMethod("defineLegacyClass", String.class, byte[].class, int.class, int.class).invoke(referenceLoader, NAME.replace('/', '.'), bytes, Integer.valueOf(0), Integer.valueOf(bytes.length));
  }

  private static void delegate(ClassWriter writer, String peer, String bridge, String obfuscated, String descriptor, String readable) {
    // Builds the body: loads this, reads peer, then pushes each argument and calls the static
    // target.
    MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC, obfuscated, descriptor, null, null); method.visitCode(); method.visitVarInsn(Opcodes.ALOAD, 0); method.visitFieldInsn(Opcodes.GETFIELD, NAME, "peer", "L" + peer + ";");
    StringBuilder argumentDescriptor = new StringBuilder("(L" + peer + ";"); int slot = 1;
    // Arguments are loaded from local slot 1 upward, each with its type-specific load opcode;
    // slots advance by type size, so a long or double takes two. Object-typed parameters appear as
    // Object in the static descriptor, so func_70299_a (I, ItemStack)V calls set(Peer, int,
    // Object)V using ILOAD 1 and ALOAD 2.
    for (Type argument : Type.getArgumentTypes(descriptor)) { method.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot); slot += argument.getSize(); argumentDescriptor.append(argument.getSort() == Type.OBJECT ? "Ljava/lang/Object;" : argument.getDescriptor()); }
    // Object returns other than String come back from the static method as Object and get a
    // CHECKCAST. String and primitive returns keep their own descriptor.
    Type result = Type.getReturnType(descriptor); boolean value = result.getSort() == Type.OBJECT && !result.getInternalName().equals("java/lang/String");
    method.visitMethodInsn(Opcodes.INVOKESTATIC, bridge, readable, argumentDescriptor + ")" + (value ? "Ljava/lang/Object;" : result.getDescriptor()), false);
    if (value) method.visitTypeInsn(Opcodes.CHECKCAST, result.getInternalName());
    method.visitInsn(result.getOpcode(Opcodes.IRETURN)); method.visitMaxs(0, 0); method.visitEnd();
  }

  /**
   * Counts are not compared here, only key, metadata and tag, so two stacks that differ only in
   * size count as the same item.
   */
  private static boolean same(LegacyClientData.Stack left, LegacyClientData.Stack right) {
    return left.key().equals(right.key()) && left.metadata() == right.metadata() && left.tag().equals(right.tag());
  }

  private static LegacyClientData.Stack read(Peer peer, Object stack) throws Exception {
    // A null stack and a stack whose size field is zero or negative both read as empty (null).
    if (stack == null || stack.getClass().getField("field_77994_a").getInt(stack) <= 0) return null;
    return peer.services.items().snapshot(stack);
  }

  private static LegacyClientData.Stack sized(LegacyClientData.Stack stack, int count) {
    return new LegacyClientData.Stack(stack.key(), stack.metadata(), count, stack.name(), stack.tag());
  }

  /**
   * Inserts for real rather than simulated. Any shortfall is only reported, because the legacy
   * side has already changed its own stack.
   */
  private static void put(Peer peer, int slot, LegacyClientData.Stack stack) {
    int moved = peer.endpoint.insert(slot, stack, false);
    if (moved < stack.count()) LegacyDiagnostics.missingMapping("host inventory insert", "host storage refused " + (stack.count() - moved) + " of " + stack.key() + " already committed by original code");
  }

  public static void flush(Peer peer) throws Exception {
    // Without a live endpoint, loans are dropped without applying their changes.
    if (peer.lent.isEmpty()) return;
    if (!peer.endpoint.live()) { peer.lent.clear(); return; }
    for (Iterator<Map.Entry<Integer, Object[]>> iterator = peer.lent.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<Integer, Object[]> borrowed = iterator.next(); int slot = borrowed.getKey().intValue();
      LegacyClientData.Stack previous = (LegacyClientData.Stack) borrowed.getValue()[1]; LegacyClientData.Stack current = read(peer, borrowed.getValue()[0]);
      // For the same item, only the count change is applied. A snapshot of 10 and a current stack
      // of 7 gives delta -3, so 3 are extracted. A current stack of 12 gives +2, so 2 are
      // inserted.
      if (current != null && same(previous, current)) {
        int delta = current.count() - previous.count();
        if (delta > 0) put(peer, slot, sized(current, delta));
        else if (delta < 0) peer.endpoint.extract(slot, -delta, false);
      } else {
        // A different item or an emptied stack removes the whole snapshot count from the slot,
        // then inserts the new stack if there is one.
        peer.endpoint.extract(slot, previous.count(), false);
        if (current != null) put(peer, slot, current);
      }
      // An emptied loan stops being tracked. Otherwise the current state becomes the snapshot, so
      // the next flush applies only later changes.
      if (current == null) iterator.remove(); else borrowed.getValue()[1] = current;
    }
  }

  public static int size(Peer peer) throws Exception { flush(peer); return peer.endpoint.live() ? peer.endpoint.size() : 0; }

  public static Object get(Peer peer, int slot) throws Exception {
    // flush runs first, so pending edits to an older loan of this slot are applied before the new
    // loan replaces it in lent.
    flush(peer); if (!peer.endpoint.live() || slot < 0 || slot >= peer.endpoint.size()) return null;
    LegacyClientData.Stack stored = peer.endpoint.get(slot); if (stored == null) return null;
    Object reference = peer.services.items().materialize(stored); peer.lent.put(Integer.valueOf(slot), new Object[] {reference, stored}); return reference;
  }

  public static Object decrease(Peer peer, int slot, int count) throws Exception {
    flush(peer); if (count <= 0 || !peer.endpoint.live()) return null;
    LegacyClientData.Stack stored = peer.endpoint.get(slot); if (stored == null) return null;
    // The returned stack is a fresh object sized to what was actually extracted, and it is not
    // lent. With 5 stored and count 8, an extract of 5 yields a stack of 5.
    int moved = peer.endpoint.extract(slot, count, false); return moved <= 0 ? null : peer.services.items().materialize(sized(stored, moved));
  }

  public static Object closing(Peer peer, int slot) { return null; }

  public static void set(Peer peer, int slot, Object replacement) throws Exception {
    flush(peer); if (!peer.endpoint.live()) return;
    // The slot gets new contents, so a stack lent from it earlier, unless it is the one set back,
    // stops being tracked.
    Object[] loan = peer.lent.get(Integer.valueOf(slot)); if (loan != null && loan[0] != replacement) peer.lent.remove(Integer.valueOf(slot));
    LegacyClientData.Stack before = peer.endpoint.get(slot); LegacyClientData.Stack after = read(peer, replacement);
    // For the same item, only the difference is applied: before 10 and after 16 inserts 6.
    if (before != null && after != null && same(before, after)) {
      int delta = after.count() - before.count();
      if (delta > 0) put(peer, slot, sized(after, delta)); else if (delta < 0) peer.endpoint.extract(slot, -delta, false); return;
    }
    // Otherwise the old contents are extracted in full, then the new stack, if any, is inserted.
    if (before != null) peer.endpoint.extract(slot, before.count(), false); if (after != null) put(peer, slot, after);
  }

  public static String name(Peer peer) { return "container.mfcl.host"; }
  public static boolean customName(Peer peer) { return false; }
  /**
   * The stack limit reported to legacy code is fixed at 64.
   */
  public static int limit(Peer peer) { return 64; }
  /**
   * A player may use the inventory only while the endpoint is live.
   */
  public static boolean usable(Peer peer, Object player) { return peer.endpoint.live(); }
  public static void open(Peer peer) { }
  public static boolean valid(Peer peer, int slot, Object replacement) throws Exception {
    flush(peer); LegacyClientData.Stack after = read(peer, replacement); if (after == null || !peer.endpoint.live()) return false;
    // An occupied slot is checked by simulating the insert of a single item. An empty slot must
    // accept the whole stack in simulation.
    if (peer.endpoint.get(slot) != null) return peer.endpoint.insert(slot, sized(after, 1), true) == 1;
    return peer.endpoint.insert(slot, after, true) == after.count();
  }
}
