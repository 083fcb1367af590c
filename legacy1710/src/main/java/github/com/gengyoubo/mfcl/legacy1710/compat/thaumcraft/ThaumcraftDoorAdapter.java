package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

import github.com.gengyoubo.mfcl.legacy1710.boot.PlacementSoundAdapter;

/** Plays the arcane door's placement sound once the item has placed both halves. */
public final class ThaumcraftDoorAdapter extends PlacementSoundAdapter {
    /**
     * func_77648_a takes the stack, player, world, x, y, z, side and hit vector in slots 1 to 10,
     * so the world is slot 3 and x, y, z are slots 4 to 6 (y already raised to the lower door
     * half). The door block is the first local after the parameters, slot 11.
     */
    public ThaumcraftDoorAdapter(){super("thaumcraft.common.items.ItemArcaneDoor","func_77648_a","placeDoorBlock",3,11,4,5,6);}
}
