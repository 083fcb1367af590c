/*
 * Registers ContainerFocusPouch with the shared portable-container patching, using the Thaumcraft
 * hooks in pouch mode (harness flag false).
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

import github.com.gengyoubo.mfcl.legacy1710.boot.PortableContainerAdapter;

/** Portable container adapter for TC4's focus pouch. */
public final class ThaumcraftFocusPouchAdapter extends PortableContainerAdapter {
    public ThaumcraftFocusPouchAdapter(){super("thaumcraft/common/container/ContainerFocusPouch",new ThaumcraftPortableContainerHooks(false),false);}
}
