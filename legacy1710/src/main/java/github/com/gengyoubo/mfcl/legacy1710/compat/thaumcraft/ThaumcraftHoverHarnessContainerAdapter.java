/*
 * Registers ContainerHoverHarness with the shared portable-container patching, using the
 * Thaumcraft hooks in harness mode and setting the adapter's own flag true as well.
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

import github.com.gengyoubo.mfcl.legacy1710.boot.PortableContainerAdapter;

/** Portable container adapter for TC4's hover harness. */
public final class ThaumcraftHoverHarnessContainerAdapter extends PortableContainerAdapter {
    public ThaumcraftHoverHarnessContainerAdapter(){super("thaumcraft/common/container/ContainerHoverHarness",new ThaumcraftPortableContainerHooks(true),true);}
}
