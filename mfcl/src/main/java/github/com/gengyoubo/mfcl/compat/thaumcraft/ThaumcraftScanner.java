/*
 * Adapts the legacy thaumometer to LegacyHeldScanners.Scanner. A held item matches by exact id,
 * and a completion request matches by the exact class name of the scan packet. read copies the
 * packet's fields into a Scan, and prompt derives a display name from the item's startScan state.
 * complete reruns doScan on the server and calls completeScan only if the result matches the
 * reported Scan. synchronize sends the player's legacy research, aspect, scanned and warp data
 * packets.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.bridge.LegacyHeldScanners;
import github.com.gengyoubo.mfcl.bridge.LegacyItemUse;
import github.com.gengyoubo.mfcl.bridge.LegacyObjects;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

final class ThaumcraftScanner implements LegacyHeldScanners.Scanner {
    private static final String ITEM = "Thaumcraft:ItemThaumometer";
    /**
     * Matched by class name, not instanceof, so subclasses of the packet are not treated as
     * completions.
     */
    private static final String REQUEST = "thaumcraft.common.lib.network.playerdata.PacketScannedToServer";

    private final ClassLoader loader;

    ThaumcraftScanner(ClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public String id() {
        return "thaumcraft4:thaumometer";
    }

    @Override
    public boolean supports(String item) {
        return ITEM.equals(item);
    }

    @Override
    public boolean completion(Object packet) {
        return packet.getClass().getName().equals(REQUEST);
    }

    @Override
    public LegacyItemUse.Scan read(Object packet) throws Exception {
        // Each declared field must hold the boxed type of its cast, in order byte, int, int, int,
        // String, or the cast throws.
        return new LegacyItemUse.Scan(
                (byte) LegacyObjects.declared(packet, "type"),
                (int) LegacyObjects.declared(packet, "id"),
                (int) LegacyObjects.declared(packet, "md"),
                (int) LegacyObjects.declared(packet, "entityid"),
                (String) LegacyObjects.declared(packet, "phenomena"));
    }

    @Override
    public String prompt(Object item) throws Exception {
        Object scan = null;
        // The walk goes from the item's class up through its superclasses. It also keeps climbing
        // when a startScan field exists but holds null, and it ends with null when no class yields
        // a value.
        for (Class<?> type = item.getClass(); type != null && scan == null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("startScan");
                field.setAccessible(true);
                scan = field.get(item);
            } catch (NoSuchFieldException ignored) {
            }
        }
        if (scan == null) {
            return null;
        }
        byte type = scan.getClass().getField("type").getByte(scan);
        // For type 3, only phenomena starting with NODE get a prompt: the
        // StatCollector.func_74838_a result for the fixed key. Any other phenomenon gives null.
        if (type == 3) {
            String phenomenon = (String) scan.getClass().getField("phenomena").get(scan);
            if (phenomenon != null && phenomenon.startsWith("NODE")) {
                return (String) loader.loadClass("net.minecraft.util.StatCollector")
                        .getMethod("func_74838_a", String.class)
                        .invoke(null, "tile.blockAiry.0.name");
            }
            return null;
        }
        // Only type 2 passes the scanned entity, and every other type passes null with the id and
        // meta.
        return LegacyItemUse.scanTargetName(loader,
                type == 2 ? scan.getClass().getField("entity").get(scan) : null,
                scan.getClass().getField("id").getInt(scan),
                scan.getClass().getField("meta").getInt(scan));
    }

    @Override
    public boolean complete(Object world, Object player, Object heldStack,
                            LegacyItemUse.Scan reported, String prefix) throws Exception {
        Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
        Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Object item = stackType.getMethod("func_77973_b").invoke(heldStack);
        Method doScan = item.getClass().getDeclaredMethod("doScan", stackType,
                loader.loadClass("net.minecraft.world.World"), playerType, int.class);
        doScan.setAccessible(true);
        // Rerunning the scan with the server's world and player means the client's report is only
        // used for comparison.
        Object scan = doScan.invoke(item, heldStack, world, player, 0);
        if (scan == null) {
            return false;
        }
        Class<?> type = scan.getClass();
        Object entity = type.getField("entity").get(scan);
        // Type, id, meta and phenomena (compared null-safely) must all match. For entity scans
        // (type 2) the entity must also exist and have the reported id. A reported type 1, id 5,
        // meta 2 ignores the entity check entirely.
        boolean same = type.getField("type").getByte(scan) == reported.type()
                && type.getField("id").getInt(scan) == reported.id()
                && type.getField("meta").getInt(scan) == reported.meta()
                && Objects.equals(type.getField("phenomena").get(scan), reported.phenomena())
                && (reported.type() != 2 || (entity != null
                && LegacyObjects.entityId(entity) == reported.entityId()));
        if (!same) {
            return false;
        }
        // The boolean returned by completeScan becomes the result, called with the server scan and
        // the fixed string @.
        return (boolean) loader.loadClass("thaumcraft.common.lib.research.ScanManager")
                .getMethod("completeScan", playerType,
                        loader.loadClass("thaumcraft.api.research.ScanResult"), String.class)
                .invoke(null, player, scan, "@");
    }

    /**
     * Sends, in this order, the five sync packets built from the player alone, then the warp
     * packets, all to the same player.
     */
    static void synchronize(ClassLoader loader, Object player) throws Exception {
        Object wrapper = ThaumcraftReflection.packetHandler(loader);
        Method send = wrapper.getClass().getMethod("sendTo",
                loader.loadClass("cpw.mods.fml.common.network.simpleimpl.IMessage"),
                loader.loadClass("net.minecraft.entity.player.EntityPlayerMP"));
        Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        for (String name : new String[]{"PacketSyncResearch", "PacketSyncAspects",
                "PacketSyncScannedItems", "PacketSyncScannedEntities", "PacketSyncScannedPhenomena"}) {
            send.invoke(wrapper, loader.loadClass("thaumcraft.common.lib.network.playerdata." + name)
                    .getConstructor(playerType).newInstance(player), player);
        }
        Constructor<?> warp = loader.loadClass("thaumcraft.common.lib.network.playerdata.PacketSyncWarp")
                .getConstructor(playerType, byte.class);
        // Sends three warp packets, one each for kind bytes 0, 1 and 2.
        for (byte kind = 0; kind < 3; ++kind) {
            send.invoke(wrapper, warp.newInstance(player, kind), player);
        }
    }
}
