// Stand-in for Forge 1.7.10's IFMLSidedHandler: the side services that FML is started with.
package cpw.mods.fml.common;

public interface IFMLSidedHandler {
}
