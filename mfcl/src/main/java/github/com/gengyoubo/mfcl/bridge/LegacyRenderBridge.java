package github.com.gengyoubo.mfcl.bridge;

/**
 * Matrix and frame calls of the patched GL11 class. A screen capture takes them first; a world
 * capture follows the same matrix, so meshes drawn inside a screen line up with it.
 */
public final class LegacyRenderBridge {
    private static final int MODELVIEW_STACK_DEPTH = 2979;

    private LegacyRenderBridge() {}

    public static void push() {
        if (LegacyGuiGraphics.capturing()) LegacyGuiGraphics.push();
        LegacyWorldGraphics.push();
    }

    public static void pop() {
        if (LegacyGuiGraphics.capturing()) LegacyGuiGraphics.pop();
        LegacyWorldGraphics.pop();
    }

    public static void translate(double x, double y, double z) {
        if (LegacyGuiGraphics.capturing()) LegacyGuiGraphics.translate(x, y, z);
        LegacyWorldGraphics.translate(x, y, z);
    }

    public static void scale(double x, double y, double z) {
        if (LegacyGuiGraphics.capturing()) LegacyGuiGraphics.scale(x, y, z);
        LegacyWorldGraphics.scale(x, y, z);
    }

    /** Screens keep a flat matrix, so only the world capture turns. */
    public static void rotate(double angle, double x, double y, double z) {
        LegacyWorldGraphics.rotate(angle, x, y, z);
    }

    public static void loadIdentity() {
        if (LegacyGuiGraphics.capturing()) LegacyGuiGraphics.loadIdentity();
        LegacyWorldGraphics.loadIdentity();
    }

    /** Clearing the target leaves nothing to capture. */
    public static void clear(int mask) {
    }

    public static void ortho(double left, double right, double bottom, double top, double near, double far) {
        if (LegacyGuiGraphics.capturing()) LegacyGuiGraphics.pixelProjection(left, right, bottom, top);
        LegacyWorldGraphics.ortho(left, right, bottom, top, near, far);
    }

    public static int integer(int query) {
        if (LegacyGuiGraphics.capturing()) return LegacyGuiGraphics.integer(query);
        if (query == MODELVIEW_STACK_DEPTH && LegacyWorldGraphics.active()) return LegacyWorldGraphics.stackDepth();
        throw new UnsupportedOperationException("Unsupported legacy GL integer query: " + query);
    }
}
