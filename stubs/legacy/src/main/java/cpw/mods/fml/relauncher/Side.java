// Stand-in for Forge 1.7.10's Side: the physical side the game runs on.
package cpw.mods.fml.relauncher;

public enum Side {
    CLIENT, SERVER
}
