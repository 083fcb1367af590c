// Stand-in for Minecraft's MinecraftServer: the levels, players, registries and thread of a running server.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements Executor {
    private final Path worldFolder;
    private final RegistryAccess registries;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList players = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final net.minecraft.world.item.crafting.RecipeManager recipes = new net.minecraft.world.item.crafting.RecipeManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread serverThread = Thread.currentThread();
    private boolean pvp = true;
    private boolean running = true;
    private int tickCount;

    public MinecraftServer(Path worldFolder, RegistryAccess registries, long seed) { this.worldFolder = worldFolder; this.registries = registries; this.seed = seed; }

    public RegistryAccess m_206579_() { return registries; }

    private net.minecraft.commands.Commands commands;

    /** The server console as a command source at the highest permission level; its answers go to the standard streams. */
    public net.minecraft.commands.CommandSourceStack m_129893_() {
        return new net.minecraft.commands.CommandSourceStack(4, null, System.out::println, System.err::println);
    }

    /** The server's commands, registered through Forge's command event when first asked for. */
    public net.minecraft.commands.Commands m_129892_() {
        if (commands == null) commands = new net.minecraft.commands.Commands();
        return commands;
    }
    public long seed() { return seed; }

    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }
    public ServerLevel m_129783_() { return levels.values().iterator().next(); }
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public PlayerList m_6846_() { return players; }
    public ServerAdvancementManager m_129889_() { return advancements; }
    public net.minecraft.world.item.crafting.RecipeManager m_129894_() { return recipes; }
    public Path m_129843_(LevelResource resource) { return worldFolder.resolve(resource.m_78187_()); }
    public int m_129921_() { return tickCount; }
    public boolean m_129799_() { return pvp; }
    public void m_129997_(boolean pvp) { this.pvp = pvp; }
    public void m_129827_(Difficulty difficulty, boolean force) {}
    public boolean m_18695_() { return Thread.currentThread() == serverThread; }
    public boolean isRunning() { return running; }

    /** Saves every level's saved data; says whether all of it was written. */
    public boolean m_195514_(boolean suppressLogs, boolean flush, boolean force) {
        for (ServerLevel level : levels.values()) level.m_8895_().m_78151_();
        return true;
    }

    /** Asks the server to stop after the current tick. */
    public void m_7570_(boolean wait) { running = false; }

    /** Runs the task now on the server thread, otherwise at the start of the next tick. */
    @Override public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else synchronized (tasks) { tasks.add(task); }
    }

    /** Runs the work on the server thread and completes with its result. */
    public <V> java.util.concurrent.CompletableFuture<V> m_18691_(java.util.function.Supplier<V> work) {
        return java.util.concurrent.CompletableFuture.supplyAsync(work, this);
    }

    /** Runs the work on the server thread. */
    public java.util.concurrent.CompletableFuture<Void> m_18707_(Runnable work) { return java.util.concurrent.CompletableFuture.runAsync(work, this); }

    /** One server tick: queued tasks, then every level. */
    public void tick() {
        for (Runnable task; (task = poll()) != null; ) task.run();
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }

    private Runnable poll() { synchronized (tasks) { return tasks.poll(); } }

    /** Whether this is a dedicated server, that is, the launcher runs the server side. */
    public boolean m_6982_() { return net.minecraftforge.fml.loading.FMLEnvironment.dist == net.minecraftforge.api.distmarker.Dist.DEDICATED_SERVER; }





}
