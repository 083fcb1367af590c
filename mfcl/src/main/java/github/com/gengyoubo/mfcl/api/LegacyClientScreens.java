package github.com.gengyoubo.mfcl.api;

import java.util.function.Function;

/** Native views for legacy device screens. */
public interface LegacyClientScreens {
    /** Registers the view factory for a legacy GUI class name; closing the result removes it. */
    AutoCloseable register(String viewId, Function<Context, Controller> factory);

    /** What a native view may do with its host screen and legacy GUI. */
    interface Context {
        LegacyRuntime runtime();
        <H> H hostScreen(Class<H> type);
        <T> T withScreen(Function<LegacyObject, T> operation);
        void clickMenuButton(int buttonId);
        void sendToServer(LegacyObject channel, LegacyObject packet);
    }

    /** A native view; input methods return true when they handled the event. */
    interface Controller {
        void renderBackground(Object graphics, int left, int top, int mouseX, int mouseY, float partialTick);
        void renderForeground(Object graphics, int mouseX, int mouseY, float partialTick);
        boolean mouseClicked(double x, double y, int button);
        boolean mouseReleased(double x, double y, int button);
        boolean mouseDragged(double x, double y, int button, double dx, double dy);
        boolean mouseScrolled(double x, double y, double delta);
        void tick();
        void close();
    }
}
