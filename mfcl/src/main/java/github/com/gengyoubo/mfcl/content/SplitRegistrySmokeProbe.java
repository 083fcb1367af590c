/*
 * Runs a one-time smoke test of split item registry handling the first time the client reaches the
 * title screen. It takes a registry snapshot and rewrites the item entry to look like an old save:
 * each split variant id is dropped and aliased to its base path. It then drives
 * SplitRegistryAliases.beforeSnapshot, LegacyItemSplits.migrate and GameData.injectSnapshot,
 * checking that the variants stay registered and that only their aliases are filtered out. The
 * registry is always reverted to frozen, the PASS or FAIL report is written as
 * split-registry-smoke.json, and then m_91395_ is called.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.Gson;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.RegistryManager;

import sun.misc.Unsafe;

public final class SplitRegistrySmokeProbe {
    private SplitRegistrySmokeProbe() {
    }

    /**
     * Each call registers its own client tick listener, and its own done flag limits that
     * listener's body to one run.
     */
    public static void install(ModernContentBridge bridge) {
        AtomicBoolean done = new AtomicBoolean();
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            Minecraft minecraft = Minecraft.m_91087_();
            // Returns early on the start phase, unless a TitleScreen is shown, or while m_91265_
            // returns non-null. Because done is checked first, every later tick returns
            // immediately.
            if (done.get() || event.phase != TickEvent.Phase.END
                    || !(minecraft.f_91080_ instanceof TitleScreen) || minecraft.m_91265_() != null) {
                return;
            }
            // The flag is set before any work, so a failed run is never retried on a later tick.
            done.set(true);
            // Insertion order is kept, so the JSON lists status after the counters on a pass, or
            // before the failure text on a fail.
            Map<String, Object> report = new LinkedHashMap<>();
            try {
                Map<ResourceLocation, Item> variants = bridge.splitVariants();
                // An empty map leaves nothing to test, so it is reported as a failure instead of a
                // vacuous pass.
                if (variants.isEmpty()) {
                    throw new IllegalStateException("Split provider is not installed");
                }
                Map<ResourceLocation, ForgeRegistry.Snapshot> snapshot =
                        RegistryManager.ACTIVE.takeSnapshot(true);
                ForgeRegistry.Snapshot items = snapshot.get(Registries.f_256913_.m_135782_());
                ResourceLocation unrelated = ResourceLocation.parse("mfcl:unrelated_test_alias");
                ResourceLocation unrelatedTarget = ResourceLocation.parse("minecraft:stick");
                // This alias has nothing to do with any split variant, and the check before the
                // report requires it to survive filtering.
                items.aliases.put(unrelated, unrelatedTarget);
                for (ResourceLocation id : variants.keySet()) {
                    if (!items.ids.containsKey(id)) {
                        throw new IllegalStateException("Missing initial split item: " + id);
                    }
                    // Simulate an old save: drop the variant id and alias it to its base item
                    items.ids.removeInt(id);
                    // The alias target is the id cut at its last '/', so a variant "mfcl:log/oak"
                    // maps to "mfcl:log". A path with no '/' makes substring throw, which ends up
                    // in the FAIL report.
                    items.aliases.put(id, ResourceLocation.fromNamespaceAndPath(id.m_135827_(),
                            id.m_135815_().substring(0, id.m_135815_().lastIndexOf('/'))));
                }
                // This takes the first key in the map's iteration order, so which variant is
                // checked depends on the map that splitVariants returns.
                ResourceLocation removedId = variants.keySet().iterator().next();
                // Both flag combinations are expected to leave the snapshot alone, so the variant
                // alias must still be present after these calls.
                SplitRegistryAliases.beforeSnapshot(snapshot, false, true);
                SplitRegistryAliases.beforeSnapshot(snapshot, true, false);
                if (!items.aliases.containsKey(removedId)) {
                    throw new IllegalStateException("Remote or non-frozen snapshot was changed");
                }

                // A count of 3 and the tag test=preserved are the values the registered migration
                // must carry over.
                ItemStack original = new ItemStack(Items.f_42398_, 3);
                original.m_41784_().m_128359_("test", "preserved");
                LegacyItemSplits migrator = new LegacyItemSplits(null);
                // An Item allocated without running its constructor is never registered
                Field field = Unsafe.class.getDeclaredField("theUnsafe");
                field.setAccessible(true);
                // The instance is compared by identity: an unregistered target must give back the
                // very same stack object.
                Item unregistered = (Item) ((Unsafe) field.get(null)).allocateInstance(Item.class);
                if (migrator.migrate(original, unregistered) != original) {
                    throw new IllegalStateException("Unregistered target consumed a stack");
                }
                ItemStack migrated = migrator.migrate(original, Items.f_42415_);
                if (!migrated.m_150930_(Items.f_42415_) || migrated.m_41613_() != 3
                        || !"preserved".equals(migrated.m_41783_().m_128461_("test"))) {
                    throw new IllegalStateException("Registered migration lost stack data");
                }

                // After injection, each variant must match in both directions: its id must resolve
                // to the same Item, and that Item's key must map back to the id.
                GameData.injectSnapshot(snapshot, true, true);
                for (Map.Entry<ResourceLocation, Item> entry : variants.entrySet()) {
                    if (BuiltInRegistries.f_257033_.m_6612_(entry.getKey()).orElse(null) != entry.getValue()
                            || !BuiltInRegistries.f_257033_.m_7854_(entry.getValue())
                            .map(key -> key.m_135782_().equals(entry.getKey())).orElse(false)) {
                        throw new IllegalStateException("Split registry item lost after snapshot injection: "
                                + entry.getKey());
                    }
                }
                // This checks the same items snapshot object that was injected. The variant alias
                // must be gone, while the unrelated alias must still point to minecraft:stick.
                if (items.aliases.containsKey(variants.keySet().iterator().next())
                        || !unrelatedTarget.equals(items.aliases.get(unrelated))) {
                    throw new IllegalStateException("Alias filtering was not selective");
                }
                report.put("variants", variants.size());
                report.put("unregisteredMigrationPreserved", true);
                report.put("unrelatedAliasPreserved", true);
                report.put("status", "PASS");
            } catch (Throwable failure) {
                report.put("status", "FAIL");
                report.put("failure", failure.toString());
                LogUtils.getLogger().error("MFCL split registry smoke failed", failure);
            } finally {
                try {
                    // The revert runs on both pass and fail, undoing the injected snapshot before
                    // the report is written. An IO failure is rethrown wrapped, and then m_91395_
                    // is not reached.
                    GameData.revertToFrozen();
                    Files.writeString(minecraft.f_91069_.toPath().resolve("split-registry-smoke.json"),
                            new Gson().toJson(report));
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
                minecraft.m_91395_();
            }
        });
    }
}
