/*
 * Connects legacy RF energy tiles to the host and exposes host energy endpoints to legacy code.
 * available loads the four API classes once. connected, read and transfer check that a tile is a
 * live legacy tile in a hosted world, call the interface methods inside services.items().inLegacy,
 * and validate the numbers that come back. hostTile goes the other way: it turns a
 * HostEnergyAccess into a side mask, loads or generates a TileEntity subclass for that mask, and
 * binds it to a world and position. The generated methods call back into the static bridges at the
 * end of the class.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Method;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class LegacyEnergyAccess {
    /**
     * The four class fields are set only by available, and checked ensures the loading is
     * attempted just once.
     */
    private final LegacyServices services; private Class<?> receiver, provider, connection, direction; private boolean checked;
    public LegacyEnergyAccess(LegacyServices services) { this.services = services; }
    /**
     * Synchronized so that only one thread loads the classes. A missing class is not retried, and
     * available then reports false for good.
     */
    public synchronized boolean available() { if (!checked) {
        try {ClassLoader loader = services.loader();
            receiver = loader.loadClass("cofh.api.energy.IEnergyReceiver");
            provider = loader.loadClass("cofh.api.energy.IEnergyProvider");
            connection = loader.loadClass("cofh.api.energy.IEnergyConnection");
            direction = loader.loadClass("net.minecraftforge.common.util.ForgeDirection");
        } catch (ClassNotFoundException absent) {receiver = provider = connection = null;}
        checked = true;}
        return connection != null;}
    public boolean supports(Object tile) { return tile != null && available() && (receiver.isInstance(tile) || provider.isInstance(tile)); }
    /**
     * null stands for index 6; anything outside 0 to 6 throws. For example, 3 picks the fourth
     * direction constant.
     */
    private Object side(Integer side) { int value = side == null ? 6 : side; if (value < 0 || value > 6) throw new IllegalArgumentException("Invalid RF side: " + value); return direction.getEnumConstants()[value]; }
    private boolean live(Object tile) throws Exception { Class<?> type = services.loader().loadClass("net.minecraft.tileentity.TileEntity");
        // A non-tile, a tile for which func_145837_r returns true, or a tile whose world has no
        // host all count as not live.
        if (!type.isInstance(tile) || (boolean) type.getMethod("func_145837_r").invoke(tile)) return false;
        Object world = type.getMethod("func_145831_w").invoke(tile); return LegacyWorlds.hostOrNull(world) != null; }
    public boolean connected(Object tile, Integer side) throws Exception {
        // Both the liveness check and canConnectEnergy run inside inLegacy.
        return supports(tile) && services.items().inLegacy(() -> live(tile) && (boolean) connection.getMethod("canConnectEnergy", direction).invoke(tile, side(side))); }
    public boolean canReceive(Object tile, Integer side) throws Exception { return supports(tile) && receiver.isInstance(tile) && connected(tile, side); }
    public boolean canExtract(Object tile, Integer side) throws Exception { return supports(tile) && provider.isInstance(tile) && connected(tile, side); }
    public int stored(Object tile, Integer side) throws Exception { return read(tile, side, "getEnergyStored"); }
    public int capacity(Object tile, Integer side) throws Exception { return read(tile, side, "getMaxEnergyStored"); }
    private int read(Object tile, Integer side, String name) throws Exception {
        if (!connected(tile, side)) return 0;
        // A tile that is both kinds is read through the receiver interface. A disconnected tile
        // yields 0, and a negative reading throws.
        return services.items().inLegacy(() -> { int result = (int) (receiver.isInstance(tile) ? receiver : provider).getMethod(name, direction).invoke(tile, side(side));
            if (result < 0) throw new IllegalStateException("Negative original RF " + name); return result;}); }
    public int receive(Object tile, Integer side, int amount, boolean simulate) throws Exception { return transfer(tile, side, amount, simulate, true); }
    public int extract(Object tile, Integer side, int amount, boolean simulate) throws Exception { return transfer(tile, side, amount, simulate, false); }
    private int transfer(Object tile, Integer side, int amount, boolean simulate, boolean insert) throws Exception {
        // A non-positive amount, or a tile lacking the needed capability, returns 0 without
        // calling the tile.
        if (amount <= 0 || !(insert ? canReceive(tile, side) : canExtract(tile, side))) return 0;
        return services.items().inLegacy(() -> { Object world = services.loader().loadClass("net.minecraft.tileentity.TileEntity").getMethod("func_145831_w").invoke(tile);
            // Transfers are never made on client-side or unhosted worlds.
            HostWorldAccess host = LegacyWorlds.hostOrNull(world); if (host == null || host.clientSide()) return 0;
            Method method = (insert ? receiver : provider).getMethod(insert ? "receiveEnergy" : "extractEnergy", direction, int.class, boolean.class);
            return transferred((Integer) method.invoke(tile, side(side), amount, simulate), amount);});}
    /**
     * The tile's answer must lie between 0 and the request; a request of 100 answered with 120
     * throws.
     */
    public static int transferred(int result, int maximum) { if (result < 0 || result > maximum) throw new IllegalStateException("Energy transfer returned " + result + " for request " + maximum); return result; }
    public Object hostTile(Object world, int x, int y, int z, HostEnergyAccess endpoint) throws Exception {
        // Bit 1 is set if the endpoint can receive on any of sides 0 to 6, and bit 2 if it can
        // extract on any. Receiving only gives 1; both give 3.
        if (!available()) return null; int mask = 0; for (int side = 0; side <= 6; side++) { if (endpoint.canReceive(side)) mask |= 1; if (endpoint.canExtract(side)) mask |= 2; }
        if (mask == 0) return null; int kind = mask;
        // Each mask gets its own class name, so HostEnergyTile1, 2 and 3 are generated at most
        // once and afterwards found by loadClass.
        return services.items().inLegacy(() -> { String name = "github.com.gengyoubo.mfcl.legacy1710.HostEnergyTile" + kind; Class<?> type;
            try { type = services.loader().loadClass(name); } catch (ClassNotFoundException missing) {type = define(name, kind);}
            Object tile = type.getConstructor(HostEnergyAccess.class).newInstance(endpoint);
            Class<?> base = services.loader().loadClass("net.minecraft.tileentity.TileEntity");
            base.getMethod("func_145834_a", services.loader().loadClass("net.minecraft.world.World")).invoke(tile, world);
            // The world is set first, then the coordinates.
            base.getField("field_145851_c").setInt(tile, x); base.getField("field_145848_d").setInt(tile, y); base.getField("field_145849_e").setInt(tile, z); return tile;});}
    // Generates a TileEntity subclass whose RF interface methods delegate to the static bridges below.
    private Class<?> define(String name, int mask) throws Exception {
        String owner = name.replace('.', '/'), base = "net/minecraft/tileentity/TileEntity", api = Type.getInternalName(HostEnergyAccess.class);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // Mask 3 implements IEnergyHandler, mask 1 IEnergyReceiver, and mask 2 IEnergyProvider.
        String[] interfaces = mask == 3 ? new String[] {"cofh/api/energy/IEnergyHandler"} :
            new String[] {"cofh/api/energy/IEnergy" + (mask == 1 ? "Receiver" : "Provider")};
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, owner, null, base, interfaces);
        writer.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "endpoint", "L" + api + ";", null, null).visitEnd();
        // The generated constructor calls TileEntity's no-argument constructor, then stores the
        // endpoint.
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(L" + api + ";)V", null, null); init.visitCode(); init.visitVarInsn(Opcodes.ALOAD, 0); init.visitMethodInsn(Opcodes.INVOKESPECIAL, base, "<init>", "()V", false); init.visitVarInsn(Opcodes.ALOAD, 0); init.visitVarInsn(Opcodes.ALOAD, 1); init.visitFieldInsn(Opcodes.PUTFIELD, owner, "endpoint", "L" + api + ";"); init.visitInsn(Opcodes.RETURN); init.visitMaxs(0, 0); init.visitEnd();
        for (String method : new String[] {"canConnectEnergy", "getEnergyStored", "getMaxEnergyStored", "receiveEnergy", "extractEnergy"}) {
            boolean transfer = method.equals("receiveEnergy") || method.equals("extractEnergy");
            // A transfer method the mask does not cover is left out; mask 1, for example, has no
            // extractEnergy.
            if (transfer && (method.equals("receiveEnergy") ? (mask & 1) == 0 : (mask & 2) == 0)) continue;
            // canConnectEnergy returns boolean and the rest int; the two transfer methods also
            // take the amount and the simulate flag.
            String desc = "(Lnet/minecraftforge/common/util/ForgeDirection;" + (transfer ? "IZ" : "") + ")" + (method.equals("canConnectEnergy") ? "Z" : "I");
            MethodVisitor code = writer.visitMethod(Opcodes.ACC_PUBLIC, method, desc, null, null); code.visitCode(); code.visitVarInsn(Opcodes.ALOAD, 0); code.visitFieldInsn(Opcodes.GETFIELD, owner, "endpoint", "L" + api + ";"); code.visitVarInsn(Opcodes.ALOAD, 1);
            if (transfer) { code.visitVarInsn(Opcodes.ILOAD, 2); code.visitVarInsn(Opcodes.ILOAD, 3); }
            // Each method passes the endpoint and the direction, typed as Object, to the
            // same-named static bridge below.
            code.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(LegacyEnergyAccess.class), method,
                "(L" + api + ";Ljava/lang/Object;" + (transfer ? "IZ" : "") + ")" + (method.equals("canConnectEnergy") ? "Z" : "I"), false); code.visitInsn(Opcodes.IRETURN); code.visitMaxs(0, 0); code.visitEnd();
        }
        LegacyHostTileData.writer(writer);
        // canUpdate returns false.
        MethodVisitor tick = writer.visitMethod(Opcodes.ACC_PUBLIC, "canUpdate", "()Z", null, null); tick.visitCode(); tick.visitInsn(Opcodes.ICONST_0); tick.visitInsn(Opcodes.IRETURN); tick.visitMaxs(1, 1); tick.visitEnd();
        writer.visitEnd(); byte[] bytes = writer.toByteArray();
        return (Class<?>) services.loader().getClass().getMethod("defineLegacyClass", String.class, byte[].class, int.class, int.class).invoke(services.loader(), name, bytes, 0, bytes.length);}
    /**
     * null maps to 6; any other side maps to its enum ordinal.
     */
    private static int index(Object side) { return side == null ? 6 : ((Enum<?>) side).ordinal(); }
    /**
     * A side connects if the endpoint can either receive or extract there.
     */
    public static boolean canConnectEnergy(HostEnergyAccess endpoint, Object side) { int side0 = index(side); return endpoint.canReceive(side0) || endpoint.canExtract(side0); }
    public static int getEnergyStored(HostEnergyAccess endpoint, Object side) { return endpoint.stored(index(side)); }
    public static int getMaxEnergyStored(HostEnergyAccess endpoint, Object side) { return endpoint.capacity(index(side)); }
    /**
     * A non-positive amount returns 0 without reaching the endpoint; the same holds for
     * extractEnergy.
     */
    public static int receiveEnergy(HostEnergyAccess endpoint, Object side, int amount, boolean simulate) { return amount <= 0 ? 0 : endpoint.receive(index(side), amount, simulate); }
    public static int extractEnergy(HostEnergyAccess endpoint, Object side, int amount, boolean simulate) { return amount <= 0 ? 0 : endpoint.extract(index(side), amount, simulate); }
}
