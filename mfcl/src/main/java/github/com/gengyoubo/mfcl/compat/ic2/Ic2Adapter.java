/*
 * Connects the legacy IC2 mod when the mod set contains "IC2". beforeBoot registers a GUI bytecode
 * adapter and a network bytecode adapter. initialize installs world ticking and client packet
 * handling, then registers a device container provider under "ic2". That provider calls IHasGui's
 * getGuiContainer or getGui on the machine for a given actor.
 */
package github.com.gengyoubo.mfcl.compat.ic2;

import github.com.gengyoubo.mfcl.bridge.LegacyDeviceContainers;
import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

public final class Ic2Adapter implements LegacyModAdapter {
    @Override
    public String id() {
        return "ic2";
    }

    @Override
    public boolean supports(Set<String> mods) {
        return mods.contains("IC2");
    }

    @Override
    public void beforeBoot(ClassLoader loader) throws Exception {
        LegacyModAdapter.registerBytecodeAdapters(loader,
                "github.com.gengyoubo.mfcl.legacy1710.compat.ic2.Ic2GuiAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.ic2.Ic2NetworkAdapter");
    }

    @Override
    public Map<String, Object> initialize(LegacyServices services) throws Exception {
        Ic2WorldTicks.install(services);
        Ic2Packets.install(services);
        ClassLoader loader = services.loader();
        Class<?> hasGui = loader.loadClass("ic2.core.IHasGui");
        Class<?> player = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        // Both methods are resolved once here and captured by the provider, so each later request
        // is a single reflective invoke.
        Method container = hasGui.getMethod("getGuiContainer", player);
        Method screen = hasGui.getMethod("getGui", player, boolean.class);
        LegacyDeviceContainers.registerProvider(loader, "ic2", new LegacyDeviceContainers.GuiProvider() {
            @Override
            public Object container(Object actor, Object machine) throws Exception {
                return container.invoke(machine, actor);
            }

            @Override
            public Object screen(Object actor, Object machine) throws Exception {
                // The boolean argument of getGui is always false here.
                return screen.invoke(machine, actor, false);
            }
        });
        return Map.of("status", "READY");
    }
}
