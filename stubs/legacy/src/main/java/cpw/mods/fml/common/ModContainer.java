// Stand-in for Forge 1.7.10's ModContainer: one loaded mod.
package cpw.mods.fml.common;

public interface ModContainer {
    String getModId();

    String getVersion();
}
