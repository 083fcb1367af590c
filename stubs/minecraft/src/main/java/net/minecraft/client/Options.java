// Stand-in for Minecraft's Options: the client settings the mod reads.
package net.minecraft.client;

public class Options {
    public String f_92075_ = "en_us";

    /** Whether the overlay is hidden (F1). */
    public boolean f_92062_;
    /** The key that swaps the hands' items; F by default (GLFW key 70). */
    /** Whether the game pauses when the window loses focus. */
    public boolean f_92126_ = true;
    /** The key that uses the held item; right mouse button by default. */
    public final KeyMapping f_92095_ = new KeyMapping("key.use", 1, "key.categories.gameplay");
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>(12);

    /** The simulation distance in chunks. */
    public OptionInstance<Integer> m_232001_() { return simulationDistance; }

    private CameraType cameraType = CameraType.FIRST_PERSON;

    public void m_92157_(CameraType type) { cameraType = type; }

    /** The render distance in chunks. */
    public OptionInstance<Integer> m_231984_() { return renderDistance; }

    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", 70, "key.categories.inventory");
}
