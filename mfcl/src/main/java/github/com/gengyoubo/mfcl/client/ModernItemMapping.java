package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.content.HostStackMapping;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import net.minecraft.world.item.ItemStack;

/** The host stack a legacy stack is shown as on the client. */
public final class ModernItemMapping {
    private ModernItemMapping() {
    }

    /** Through the running content bridge, which knows the mirrored items; without one, vanilla items only. */
    public static ItemStack renderStack(LegacyClientData.Stack stack) {
        ModernContentBridge content = ModernContentBridge.active();
        return content == null ? HostStackMapping.renderStack(stack) : content.mapStack(stack);
    }
}
