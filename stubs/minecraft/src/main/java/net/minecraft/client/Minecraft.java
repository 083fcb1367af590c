// Stand-in for Minecraft's client: the player, level, session, chat, connection and the client thread's work.
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    /** Whether the client runs on macOS. */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
    private static final Minecraft INSTANCE = new Minecraft();
    /** The client's player, or null outside a world. */
    public LocalPlayer f_91074_;
    /** The client's level, or null outside a world. */
    public ClientLevel f_91073_;
    /** The in-game overlay with the chat. */
    public final Gui f_91065_ = new Gui();
    private ClientPacketListener connection;
    private User user = new User("Player", "00000000-0000-0000-0000-000000000000", "0", User.Type.LEGACY);
    private final Thread clientThread = Thread.currentThread();

    /** The running client. */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** The connection to the server, or null when not connected. */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    private final net.minecraft.client.sounds.SoundManager sounds = new net.minecraft.client.sounds.SoundManager();

    public net.minecraft.client.sounds.SoundManager m_91106_() { return sounds; }

    private final net.minecraft.client.gui.components.toasts.ToastComponent toasts = new net.minecraft.client.gui.components.toasts.ToastComponent();
    public final net.minecraft.client.gui.Font f_91062_ = new net.minecraft.client.gui.Font();

    public net.minecraft.client.gui.components.toasts.ToastComponent m_91300_() { return toasts; }

    /** The open screen, or null. */
    public net.minecraft.client.gui.screens.Screen f_91080_;

    /** Opens the screen, closing the one open before; listeners of the opening may put another screen in its place. */
    public void m_91152_(net.minecraft.client.gui.screens.Screen screen) {
        if (screen != null) {
            var opening = new net.minecraftforge.client.event.ScreenEvent.Opening(f_91080_, screen);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(opening);
            screen = opening.getNewScreen();
        }
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, 320, 240);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.Init.Post(screen));
        }
    }

    public final MouseHandler f_91067_ = new MouseHandler();
    public final Options f_91066_ = new Options();
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
    private final net.minecraft.client.renderer.texture.TextureManager textures = new net.minecraft.client.renderer.texture.TextureManager();
    private final net.minecraft.server.packs.resources.ResourceManager resources = new net.minecraft.server.packs.resources.ResourceManager(net.minecraft.server.packs.PackType.CLIENT_RESOURCES);

    public com.mojang.blaze3d.platform.Window m_91268_() { return window; }
    public net.minecraft.client.renderer.texture.TextureManager m_91097_() { return textures; }
    public net.minecraft.server.packs.resources.ResourceManager m_91098_() { return resources; }

    public final net.minecraft.client.renderer.GameRenderer f_91063_ = new net.minecraft.client.renderer.GameRenderer();
    /** What the cursor points at, or null. */
    public net.minecraft.world.phys.HitResult f_91077_;
    private final java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.TextureAtlas> atlases = new java.util.HashMap<>();

    /** The sprite lookup of a texture atlas. */
    public java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.TextureAtlasSprite> m_91258_(net.minecraft.resources.ResourceLocation atlas) {
        return atlases.computeIfAbsent(atlas, net.minecraft.client.renderer.texture.TextureAtlas::new)::m_118316_;
    }

    /** The signed-in user. */
    public User m_91094_() { return user; }

    /** Whether the caller runs on the client thread: the thread that made the client. */
    public boolean m_18695_() { return Thread.currentThread() == clientThread; }

    /** Runs work for the client thread; the stand-in has no separate client thread. */
    public void m_6937_(Runnable task) {
        task.run();
    }

    /** The game directory: the one Forge was started with. */
    public final java.io.File f_91069_ = net.minecraftforge.fml.loading.FMLPaths.GAMEDIR.get().toFile();
    private final com.mojang.blaze3d.pipeline.RenderTarget mainTarget = new com.mojang.blaze3d.pipeline.RenderTarget(854, 480);
    private net.minecraft.client.gui.screens.Overlay overlay;
    private volatile boolean running = true;

    /** The framebuffer the game draws into. */
    public com.mojang.blaze3d.pipeline.RenderTarget m_91385_() { return mainTarget; }

    /** The loading overlay in front of the screen, or null. */
    public net.minecraft.client.gui.screens.Overlay m_91265_() { return overlay; }

    public void m_91150_(net.minecraft.client.gui.screens.Overlay value) { overlay = value; }

    private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer = new net.minecraft.client.renderer.block.BlockRenderDispatcher();

    public net.minecraft.client.renderer.block.BlockRenderDispatcher m_91289_() { return blockRenderer; }

    private final net.minecraft.client.model.geom.EntityModelSet entityModels = new net.minecraft.client.model.geom.EntityModelSet();
    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher = new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();

    public net.minecraft.client.model.geom.EntityModelSet m_167973_() { return entityModels; }

    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }

    /** Asks the client to stop after the current tick. */
    public void m_91395_() { running = false; }

    /** Whether the client has not been asked to stop. */
    public boolean running() { return running; }

    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
    /** The game mode while in a world, or null. */
    public net.minecraft.client.multiplayer.MultiPlayerGameMode f_91072_;

    public net.minecraft.client.renderer.RenderBuffers m_91269_() { return renderBuffers; }

    /** Whether the game is paused: a screen that pauses it is open. */
    public boolean m_91104_() { return f_91080_ != null && f_91080_.m_7043_(); }

    private boolean windowActive = true;

    /** Whether the game window has the input focus. */
    public boolean m_91302_() { return windowActive; }

    private net.minecraft.client.server.IntegratedServer singleplayerServer;
    private final net.minecraft.client.color.item.ItemColors itemColors = new net.minecraft.client.color.item.ItemColors();
    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();

    public net.minecraft.client.color.item.ItemColors getItemColors() { return itemColors; }

    private final net.minecraft.client.color.block.BlockColors blockColors = new net.minecraft.client.color.block.BlockColors();

    public net.minecraft.client.color.block.BlockColors m_91298_() { return blockColors; }

    public net.minecraft.client.renderer.entity.ItemRenderer m_91291_() { return itemRenderer; }

    /** The effect icons. */
    public net.minecraft.client.resources.MobEffectTextureManager m_91306_() { return new net.minecraft.client.resources.MobEffectTextureManager(m_91098_()); }

    /** Opens and creates single-player worlds. */
    public net.minecraft.client.gui.screens.worldselection.WorldOpenFlows m_231466_() { return new net.minecraft.client.gui.screens.worldselection.WorldOpenFlows(this); }

    /** The server of the open single-player world, or null. */
    public net.minecraft.client.server.IntegratedServer m_91092_() { return singleplayerServer; }

    public void startServer(net.minecraft.client.server.IntegratedServer server) { singleplayerServer = server; }

    /** Leaves the world: stops its server and drops the level, player and game mode. */
    public void m_91399_() {
        if (singleplayerServer != null) singleplayerServer.m_7570_(false);
        singleplayerServer = null;
        f_91073_ = null;
        f_91074_ = null;
        f_91072_ = null;
    }
}
