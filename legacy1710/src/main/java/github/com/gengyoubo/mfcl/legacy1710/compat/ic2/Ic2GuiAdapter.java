/*
 * Configures GuiProviderAdapter for IC2's Platform.launchGui(EntityPlayer, IHasGui), passing the
 * string "ic2" and the numbers 1 and 2.
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.ic2;

import github.com.gengyoubo.mfcl.legacy1710.boot.GuiProviderAdapter;

public final class Ic2GuiAdapter extends GuiProviderAdapter {
    public Ic2GuiAdapter() {
        super("ic2.core.Platform", "launchGui",
                "(Lnet/minecraft/entity/player/EntityPlayer;Lic2/core/IHasGui;)Z",
                "ic2", 1, 2);
    }
}
