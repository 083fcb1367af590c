/*
 * Drives a legacy GuiScreen from outside the legacy client. A Session installs the screen as the
 * client's current screen in field_71462_r and sizes it. It forwards drawing, ticks and input
 * through reflection and puts the previous screen back on close. Each Session can be used only on
 * the thread that created it and only until it is closed.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Method;

public final class LegacyScreens {
    public static boolean guiBridgeEnabled() {
        // Defaults to true when the property is unset; any value other than a case-insensitive
        // "true" turns the bridge off.
        return Boolean.parseBoolean(System.getProperty("mfcl.legacyGui", "true"));
    }
    private final ClassLoader loader;
    public LegacyScreens(ClassLoader loader) { this.loader = loader; }

    public Session openDefault(int width, int height) throws Exception {
        return open(loader.loadClass("net.minecraft.client.gui.GuiScreen").getConstructor().newInstance(), width, height);
    }
    public Session open(Object oldScreen, int width, int height) throws Exception {
        Class<?> screen = loader.loadClass("net.minecraft.client.gui.GuiScreen");
        // The isInstance check uses this loader's GuiScreen, so a screen from another class loader
        // is rejected even when its class name is the same.
        if (!screen.isInstance(oldScreen)) throw new IllegalArgumentException("Screen belongs to another runtime");
        return new Session(oldScreen, width, height);
    }
    public final class Session implements AutoCloseable {
        private final Object screen, client, previous; private final Thread owner = Thread.currentThread(); private boolean closed;
        private Session(Object screen, int width, int height) throws Exception {
            this.screen = screen;
            Class<?> mc = loader.loadClass("net.minecraft.client.Minecraft");
            // func_71410_x is static, so it is invoked with a null receiver.
            this.client = mc.getMethod("func_71410_x").invoke(null);
            this.previous = mc.getField("field_71462_r").get(client);
            mc.getField("field_71462_r").set(client, screen);
            // If the first resize throws, the previous screen is restored and the session is
            // marked closed before the error is rethrown.
            try { resize(width, height); }
            catch (Exception failure) { mc.getField("field_71462_r").set(client, previous); closed = true; throw failure; }
        }
        private void check() {
            if (closed) throw new IllegalStateException("Legacy screen session is closed");
            if (Thread.currentThread() != owner) throw new IllegalStateException("Legacy screen must run on its owner thread");
        }
        public Object legacyObject() { check(); return screen; }
        public void draw(int x, int y, float partialTick) throws Exception {
            check(); screen.getClass().getMethod("func_73863_a", int.class, int.class, float.class).invoke(screen, x, y, partialTick);
        }
        public void tick() throws Exception { check(); screen.getClass().getMethod("func_73876_c").invoke(screen); }
        public void resize(int width, int height) throws Exception {
            // Sizes below 1 are rejected before the screen is called; for example, 0 by 480
            // throws.
            check(); if (width < 1 || height < 1) throw new IllegalArgumentException("Invalid GUI size");
            screen.getClass().getMethod("func_146280_a", loader.loadClass("net.minecraft.client.Minecraft"), int.class, int.class).invoke(screen, client, width, height);
        }
        public void mousePressed(int x, int y, int button) throws Exception { invokeProtected("func_73864_a", new Class<?>[]{int.class, int.class, int.class}, x, y, button); }
        public void mouseReleased(int x, int y, int button) throws Exception { invokeProtected("func_146286_b", new Class<?>[]{int.class, int.class, int.class}, x, y, button); }
        /**
         * The long argument of func_146273_a is always passed as 0.
         */
        public void mouseDragged(int x, int y, int button) throws Exception { invokeProtected("func_146273_a", new Class<?>[]{int.class, int.class, int.class, long.class}, x, y, button, 0L); }
        public void mouseInput() throws Exception { check(); screen.getClass().getMethod("func_146274_d").invoke(screen); }
        public void keyPressed(char character, int legacyKey) throws Exception { invokeProtected("func_73869_a", new Class<?>[]{char.class, int.class}, character, legacyKey); }
        private void invokeProtected(String name, Class<?>[] signature, Object... values) throws Exception {
            // getDeclaredMethod on GuiScreen finds non-public methods, and invoking one still
            // dispatches to a subclass override.
            check(); Method method = loader.loadClass("net.minecraft.client.gui.GuiScreen").getDeclaredMethod(name, signature);
            method.setAccessible(true); method.invoke(screen, values);
        }
        @Override public void close() throws Exception {
            check();
            // The finally block restores the previous screen and marks the session closed even if
            // func_146281_b throws; a second close then fails in check().
            try { screen.getClass().getMethod("func_146281_b").invoke(screen); }
            finally { closed = true; loader.loadClass("net.minecraft.client.Minecraft").getField("field_71462_r").set(client, previous); }
        }
    }
}
