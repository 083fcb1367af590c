/*
 * Defines, on first use, a tile-entity class in the legacy class loader whose inventory methods
 * each forward to a static method here, then builds instances of it wired to a host inventory
 * endpoint. Each generated method loads its `peer` field and passes its own arguments to the
 * static method named in `define`, so Peer carries the services, the endpoint and the lent map
 * between calls. Stacks handed out by `get` are remembered with the snapshot they were made from.
 * Most entry points first run `flush`, which compares each lent stack with its snapshot and pushes
 * only the difference to the endpoint through extract and insert.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** Generated 1.7.10 inventory peers linked to host tile/container endpoints. */
public final class LegacyInventoryPeers {
    /**
     * Internal names of the two generated classes; `create` tries `loadClass` first and only
     * defines a class when that throws ClassNotFoundException.
     */
    private static final String NAME = "github/com/gengyoubo/mfcl/legacy1710/HostInventoryTile";
    private static final String CHEST_NAME = "github/com/gengyoubo/mfcl/legacy1710/HostChestTile";
    private static final String TILE = "net/minecraft/tileentity/TileEntity";
    private static final String CHEST = "net/minecraft/tileentity/TileEntityChest";
    private static final String STACK = "Lnet/minecraft/item/ItemStack;";
    private LegacyInventoryPeers() {}

    /**
     * Per-tile state given to the generated constructor and passed as the first argument to every
     * static target.
     */
    public static final class Peer {
        private final LegacyServices services; private final HostInventoryAccess endpoint;
        /**
         * Slot mapped to {legacy stack object handed out, snapshot it was materialized from};
         * `flush` diffs the first element against the second.
         */
        private final Map<Integer, Object[]> lent = new HashMap<>();
        Peer(LegacyServices services, HostInventoryAccess endpoint) { this.services = services; this.endpoint = endpoint; }
    }

    /**
     * Defaults to the plain inventory class rather than the chest subclass.
     */
    public static Object create(LegacyServices services, Object world, int x, int y, int z,
                                HostInventoryAccess endpoint) throws Exception { return create(services, world, x, y, z, endpoint, false); }

    public static Object create(LegacyServices services, Object world, int x, int y, int z,
                                HostInventoryAccess endpoint, boolean chest) throws Exception {
        String name = chest ? CHEST_NAME : NAME;
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader(); Class<?> type;
            // Locking the loader keeps two threads from both missing the class and defining it
            // twice.
            synchronized (loader) {
                try { type = loader.loadClass(name.replace('/', '.')); }
                catch (ClassNotFoundException missing) { type = define(loader, name, chest); }
            }
            // The only constructor takes a Peer, matching the generated `<init>(Peer)`.
            Object tile = type.getConstructor(Peer.class).newInstance(new Peer(services, endpoint));
            Class<?> base = loader.loadClass(TILE.replace('/', '.'));
            // World and coordinates are set after construction, through the public members of the
            // base TileEntity class.
            base.getMethod("func_145834_a", loader.loadClass("net.minecraft.world.World")).invoke(tile, world);
            base.getField("field_145851_c").setInt(tile, x); base.getField("field_145848_d").setInt(tile, y);
            base.getField("field_145849_e").setInt(tile, z);
            return tile;
        });
    }

    /**
     * Builds the class bytes with ASM and hands them to the loader's own defineLegacyClass;
     * COMPUTE_MAXS recomputes the stack sizes left as zero placeholders.
     */
    private static Class<?> define(ClassLoader loader, String name, boolean chest) throws Exception {
        String peer = Type.getInternalName(Peer.class), bridge = Type.getInternalName(LegacyInventoryPeers.class);
        String parent = chest ? CHEST : TILE;
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // Final class extending TileEntity or TileEntityChest and implementing IInventory, emitted
        // as Java 8 bytecode.
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, name, null, parent,
            new String[] {"net/minecraft/inventory/IInventory"});
        writer.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "peer", "L" + peer + ";", null, null).visitEnd();
        // The constructor calls the parent's no-argument constructor before storing the peer
        // argument in `peer`.
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(L" + peer + ";)V", null, null);
        init.visitCode(); init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, parent, "<init>", "()V", false);
        init.visitVarInsn(Opcodes.ALOAD, 0); init.visitVarInsn(Opcodes.ALOAD, 1);
        init.visitFieldInsn(Opcodes.PUTFIELD, name, "peer", "L" + peer + ";"); init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0); init.visitEnd();
        // Each call pairs a legacy method name and descriptor with a static target here; both
        // func_70296_d and func_70305_f route to `flush`.
        delegate(writer, name, peer, bridge, "func_70302_i_", "()I", "size");
        delegate(writer, name, peer, bridge, "func_70301_a", "(I)" + STACK, "get");
        delegate(writer, name, peer, bridge, "func_70298_a", "(II)" + STACK, "decrease");
        delegate(writer, name, peer, bridge, "func_70304_b", "(I)" + STACK, "closing");
        delegate(writer, name, peer, bridge, "func_70299_a", "(ILnet/minecraft/item/ItemStack;)V", "set");
        delegate(writer, name, peer, bridge, "func_145825_b", "()Ljava/lang/String;", chest ? "chestName" : "name");
        delegate(writer, name, peer, bridge, "func_145818_k_", "()Z", "customName");
        delegate(writer, name, peer, bridge, "func_70297_j_", "()I", "limit");
        delegate(writer, name, peer, bridge, "func_70296_d", "()V", "flush");
        delegate(writer, name, peer, bridge, "func_70300_a", "(Lnet/minecraft/entity/player/EntityPlayer;)Z", "usable");
        delegate(writer, name, peer, bridge, "func_70295_k_", "()V", "open");
        delegate(writer, name, peer, bridge, "func_70305_f", "()V", "flush");
        delegate(writer, name, peer, bridge, "func_94041_b", "(ILnet/minecraft/item/ItemStack;)Z", "valid");
        if (chest) { // chest update tick and NBT load are overridden as no-ops
            MethodVisitor update = writer.visitMethod(Opcodes.ACC_PUBLIC, "func_145845_h", "()V", null, null);
            update.visitCode(); update.visitInsn(Opcodes.RETURN); update.visitMaxs(0, 1); update.visitEnd();
            MethodVisitor load = writer.visitMethod(Opcodes.ACC_PUBLIC, "func_145839_a", "(Lnet/minecraft/nbt/NBTTagCompound;)V", null, null);
            load.visitCode(); load.visitInsn(Opcodes.RETURN); load.visitMaxs(0, 2); load.visitEnd();
        }
        LegacyHostTileData.writer(writer);
        // The generated canUpdate pushes 0 and returns, so it always answers false.
        MethodVisitor tick = writer.visitMethod(Opcodes.ACC_PUBLIC, "canUpdate", "()Z", null, null);
        tick.visitCode(); tick.visitInsn(Opcodes.ICONST_0); tick.visitInsn(Opcodes.IRETURN);
        tick.visitMaxs(1, 1); tick.visitEnd(); writer.visitEnd();
        byte[] bytes = writer.toByteArray();
        // defineLegacyClass is looked up on the loader's runtime class and takes the name, the
        // bytes, an offset and a length.
        return (Class<?>) loader.getClass().getMethod("defineLegacyClass", String.class, byte[].class, int.class, int.class)
            .invoke(loader, name.replace('/', '.'), bytes, 0, bytes.length);
    }

    /**
     * Emits a method that loads `this.peer`, then each argument from its local slot, and calls the
     * static target. For "(II)Lnet/minecraft/item/ItemStack;" it loads peer, ILOAD 1 and ILOAD 2,
     * invokes decrease(Peer, int, int) returning Object, then CHECKCASTs to ItemStack and returns
     * it.
     */
    private static void delegate(ClassWriter writer, String owner, String peer, String bridge,
                                 String method, String descriptor, String target) {
        MethodVisitor code = writer.visitMethod(Opcodes.ACC_PUBLIC, method, descriptor, null, null);
        code.visitCode(); code.visitVarInsn(Opcodes.ALOAD, 0);
        code.visitFieldInsn(Opcodes.GETFIELD, owner, "peer", "L" + peer + ";");
        StringBuilder parameters = new StringBuilder("(L" + peer + ";");
        // Slot 0 holds `this`; arguments start at 1, and long or double arguments take two slots.
        int slot = 1;
        for (Type argument : Type.getArgumentTypes(descriptor)) {
            code.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot); slot += argument.getSize();
            // Object arguments, String included, are declared as Object in the target signature,
            // so the static methods need no legacy types.
            parameters.append(argument.getSort() == Type.OBJECT ? "Ljava/lang/Object;" : argument.getDescriptor());
        }
        Type result = Type.getReturnType(descriptor);
        // Object results other than String are declared as Object and need the cast below; String
        // results keep their type.
        boolean reference = result.getSort() == Type.OBJECT && !result.getInternalName().equals("java/lang/String");
        code.visitMethodInsn(Opcodes.INVOKESTATIC, bridge, target,
            parameters + ")" + (reference ? "Ljava/lang/Object;" : result.getDescriptor()), false);
        if (reference) code.visitTypeInsn(Opcodes.CHECKCAST, result.getInternalName());
        // getOpcode chooses IRETURN, ARETURN or RETURN to match the result type.
        code.visitInsn(result.getOpcode(Opcodes.IRETURN)); code.visitMaxs(0, 0); code.visitEnd();
    }

    /**
     * Identity is key, metadata and tag; count and display name are ignored.
     */
    private static boolean same(LegacyClientData.Stack left, LegacyClientData.Stack right) {
        return left.key().equals(right.key()) && left.metadata() == right.metadata()
            && left.tag().equals(right.tag());
    }

    private static LegacyClientData.Stack read(Peer peer, Object stack) throws Exception {
        // A null stack, or one whose size field is 0 or less, counts as empty.
        if (stack == null || stack.getClass().getField("field_77994_a").getInt(stack) <= 0) return null;
        return peer.services.items().snapshot(stack);
    }

    /**
     * Copy of the snapshot with only the count replaced.
     */
    private static LegacyClientData.Stack sized(LegacyClientData.Stack stack, int count) {
        return new LegacyClientData.Stack(stack.key(), stack.metadata(), count, stack.name(), stack.tag());
    }

    private static void put(Peer peer, int slot, LegacyClientData.Stack stack) {
        // The insert is real, not simulated; a shortfall is only reported, never undone. If 10 are
        // offered and 7 move, the report names 3 refused.
        int moved = peer.endpoint.insert(slot, stack, false);
        if (moved < stack.count()) LegacyDiagnostics.missingMapping("host inventory insert",
            "host storage refused " + (stack.count() - moved) + " of " + stack.key()
                + " already committed by original code");
    }

    public static void flush(Peer peer) throws Exception {
        if (peer.lent.isEmpty()) return;
        if (!peer.endpoint.live()) { peer.lent.clear(); return; } // stale edits cannot resurrect host storage
        Iterator<Map.Entry<Integer, Object[]>> iterator = peer.lent.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next(); int slot = entry.getKey();
            LegacyClientData.Stack before = (LegacyClientData.Stack) entry.getValue()[1];
            LegacyClientData.Stack after = read(peer, entry.getValue()[0]);
            // A changed or emptied item removes the whole earlier count first, then inserts the
            // new stack whole.
            if (after == null || !same(before, after)) {
                peer.endpoint.extract(slot, before.count(), false); // exact snapshot is removed before replacement is inserted
                if (after != null) put(peer, slot, after);
            } else {
                // Same item, so only the count change is applied: before 10 and after 14 inserts
                // 4, while after 6 extracts 4.
                int delta = after.count() - before.count();
                if (delta > 0) put(peer, slot, sized(after, delta)); // apply only the change in count
                else if (delta < 0) peer.endpoint.extract(slot, -delta, false);
            }
            // The snapshot becomes `after`, so the next flush compares against what the host now
            // holds; an emptied slot drops its loan.
            if (after == null) iterator.remove(); else entry.getValue()[1] = after;
        }
    }

    public static int size(Peer peer) throws Exception { flush(peer); return peer.endpoint.live() ? peer.endpoint.size() : 0; }

    /**
     * Returns a fresh legacy stack and records it as lent, replacing any earlier loan for the
     * slot; a dead endpoint, an out-of-range slot or an empty slot gives null.
     */
    public static Object get(Peer peer, int slot) throws Exception {
        flush(peer);
        if (!peer.endpoint.live() || slot < 0 || slot >= peer.endpoint.size()) return null;
        LegacyClientData.Stack contents = peer.endpoint.get(slot);
        if (contents == null) return null;
        Object stack = peer.services.items().materialize(contents);
        peer.lent.put(slot, new Object[] { stack, contents });
        return stack;
    }

    /**
     * The slot's contents supply only the item identity; the returned stack is sized to what
     * extract reports as moved. If the slot holds 5 and 8 are asked for, a reported 5 gives a
     * stack of 5.
     */
    public static Object decrease(Peer peer, int slot, int amount) throws Exception {
        flush(peer);
        if (amount <= 0 || !peer.endpoint.live()) return null;
        LegacyClientData.Stack contents = peer.endpoint.get(slot); if (contents == null) return null;
        int moved = peer.endpoint.extract(slot, amount, false);
        return moved <= 0 ? null : peer.services.items().materialize(sized(contents, moved));
    }

    /**
     * Hands nothing back and leaves host storage alone.
     */
    public static Object closing(Peer peer, int slot) { return null; }

    public static void set(Peer peer, int slot, Object stack) throws Exception {
        // The loan is dropped when a different object is set, so later flushes stop diffing the
        // old one; if the same object comes back, the flush above has already applied its edits.
        flush(peer); Object[] loan = peer.lent.get(slot); if (loan != null && loan[0] != stack) peer.lent.remove(slot); if (!peer.endpoint.live()) return;
        LegacyClientData.Stack current = peer.endpoint.get(slot);
        LegacyClientData.Stack target = read(peer, stack);
        // Same replace-or-delta rule as in flush, but measured against the host's current contents
        // instead of a snapshot.
        if (current == null || target == null || !same(current, target)) {
            if (current != null) peer.endpoint.extract(slot, current.count(), false);
            if (target != null) put(peer, slot, target);
            return;
        }
        int delta = target.count() - current.count();
        if (delta > 0) put(peer, slot, sized(target, delta));
        else if (delta < 0) peer.endpoint.extract(slot, -delta, false);
    }

    public static String name(Peer peer) { return "container.mfcl.host"; }
    public static String chestName(Peer peer) { return "container.chest"; }
    public static boolean customName(Peer peer) { return false; }
    public static int limit(Peer peer) { return 64; }
    /**
     * A player can use the inventory only while the endpoint is live.
     */
    public static boolean usable(Peer peer, Object player) { return peer.endpoint.live(); }
    public static void open(Peer peer) {}
    /**
     * Uses simulated inserts only; an occupied slot needs room for just one item, and an empty
     * slot must take the whole offered count.
     */
    public static boolean valid(Peer peer, int slot, Object stack) throws Exception {
        flush(peer); LegacyClientData.Stack offered = read(peer, stack);
        if (offered == null || !peer.endpoint.live()) return false;
        if (peer.endpoint.get(slot) != null) return peer.endpoint.insert(slot, sized(offered, 1), true) == 1;
        return peer.endpoint.insert(slot, offered, true) == offered.count();
    }
}
