// Stand-in for Minecraft's Options: the client settings the mod reads.
package net.minecraft.client;

public class Options {
    public String f_92075_ = "en_us";

    /** Whether losing the window focus opens the pause menu. */
    public boolean f_92126_ = true;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    /** The render distance in chunks. */
    public OptionInstance<Integer> m_231984_() { return renderDistance; }

    /** Whether the overlay is hidden (F1). */
    public boolean f_92062_;
    /** The key that swaps the hands' items; F by default (GLFW key 70). */
    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", 70, "key.categories.inventory");
}
