/*
 * Configures HeightGuardAdapter for TNHelper.getPipe, giving its descriptor only up to the
 * parameters (IBlockAccess and three ints), plus the numbers 0 to 3.
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.extrautils;

import github.com.gengyoubo.mfcl.legacy1710.boot.HeightGuardAdapter;

public final class ExtraUtilitiesPipeAdapter extends HeightGuardAdapter {
    public ExtraUtilitiesPipeAdapter() {
        super("com.rwtema.extrautils.tileentity.transfernodes.TNHelper", "getPipe",
                "(Lnet/minecraft/world/IBlockAccess;III)", 0, 1, 2, 3);
    }
}
