// Stand-in for Minecraft's Options: the client settings the mod reads.
package net.minecraft.client;

public class Options {
    public String f_92075_ = "en_us";

    /** Whether losing the window focus opens the pause menu. */
    public boolean f_92126_ = true;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>(12);
    /** The key that uses the held item; the right mouse button. */
    public final KeyMapping f_92095_ = new KeyMapping("key.use", net.minecraftforge.client.settings.KeyConflictContext.IN_GAME, com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, "key.categories.gameplay");

    /** The distance in chunks the world runs around the player. */
    public OptionInstance<Integer> m_232001_() { return simulationDistance; }

    /** The render distance in chunks. */
    public OptionInstance<Integer> m_231984_() { return renderDistance; }

    /** Whether the overlay is hidden (F1). */
    public boolean f_92062_;
    /** The key that swaps the hands' items; F by default (GLFW key 70). */



    private CameraType cameraType = CameraType.FIRST_PERSON;

    public void m_92157_(CameraType type) { cameraType = type; }


    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", 70, "key.categories.inventory");
}
