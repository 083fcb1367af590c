// Stand-in that does Forge's part of starting the mod: paths, side, mod list, the @Mod class, its lifecycle events and commands.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.IOException;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.ModListScreen;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IConfigurable;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class StandInLauncher {
    private static final String MODS_TOML = "META-INF/mods.toml";

    private StandInLauncher() {}

    /** Arguments: the game directory, then --client to start as the client, then command lines to run. */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: StandInLauncher <game directory> [--client] [command line ...]");
            System.exit(2);
        }
        boolean client = args.length > 1 && args[1].equals("--client");
        FMLPaths.setGameDir(Path.of(args[0]));
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;

        // Mod files: each classpath root holding a mods.toml, then each jar in <game>/mods that has one.
        List<Path> classpathMods = new ArrayList<>();
        for (URL url : Collections.list(StandInLauncher.class.getClassLoader().getResources(MODS_TOML))) {
            classpathMods.add(url.getProtocol().equals("jar")
                    ? root(Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()))
                    : Path.of(url.toURI()).getParent().getParent());
        }
        List<IModFileInfo> files = new ArrayList<>();
        for (Path root : classpathMods) files.add(modFile(root));
        Path mods = FMLPaths.GAMEDIR.get().resolve("mods");
        if (Files.isDirectory(mods)) {
            try (Stream<Path> jars = Files.list(mods)) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    Path root = root(jar);
                    if (Files.exists(root.resolve(MODS_TOML))) files.add(modFile(root));
                }
            }
        }
        ModList.setModFiles(files);

        for (Path root : classpathMods) {
            // Only classpath roots get their @Mod classes constructed; jars listed from the mods
            // folder never have theirs loaded, unlike Forge, which constructs every mod it finds.
            for (String name : modClasses(root)) Class.forName(name).getDeclaredConstructor().newInstance();
        }
        // One bus serves every mod here, so each mod's listeners see every setup event; in Forge
        // each mod container has its own mod bus.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        post(modBus, new FMLCommonSetupEvent());
        if (client) post(modBus, new FMLClientSetupEvent());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // These events are posted without any server running, and commands run straight on a fresh
        // dispatcher rather than on the server's command tree.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent());
        // The client opens the title screen, then Forge's mod list from it.
        if (client) {
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.m_91152_(new TitleScreen());
            minecraft.m_91152_(new ModListScreen(minecraft.f_91080_));
        }

        // Each command line runs as the console at the highest permission level.
        CommandSourceStack console = new CommandSourceStack(4, null, System.out::println, System.err::println);
        for (int i = client ? 2 : 1; i < args.length; i++) {
            String line = args[i].startsWith("/") ? args[i].substring(1) : args[i];
            System.out.println("> /" + line);
            try {
                System.out.println("= " + dispatcher.execute(line, console));
            } catch (CommandSyntaxException failure) {
                System.err.println(failure.getMessage());
            }
        }
    }

    private static void post(IEventBus bus, ParallelDispatchEvent event) {
        bus.post(event);
        event.runEnqueuedWork();
    }

    private static Path root(Path jar) throws IOException {
        return FileSystems.newFileSystem(jar).getPath("/");
    }

    private static IModFileInfo modFile(Path root) throws IOException {
        UnmodifiableConfig toml;
        try (Reader reader = Files.newBufferedReader(root.resolve(MODS_TOML))) {
            toml = new TomlParser().parse(reader);
        }
        Toml config = new Toml(toml);
        List<IModInfo> mods = new ArrayList<>();
        for (Toml mod : config.getConfigList("mods")) {
            String id = mod.<String>getConfigElement("modId").orElseThrow();
            mods.add(new ModInfo(id, mod.<String>getConfigElement("displayName").orElse(id),
                    new DefaultArtifactVersion(mod.<String>getConfigElement("version").orElse("1"))));
        }
        return new ModFile(List.copyOf(mods), config);
    }

    /** The classes under the root that carry @Mod, found in their class files. */
    private static List<String> modClasses(Path root) throws IOException {
        String mod = Type.getDescriptor(Mod.class);
        List<String> found = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.filter(p -> p.toString().endsWith(".class")).toList()) {
                new ClassReader(Files.readAllBytes(path)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                        this.name = name;
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (descriptor.equals(mod)) found.add(name.replace('/', '.'));
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        }
        return found;
    }

    private record ModInfo(String getModId, String getDisplayName, ArtifactVersion getVersion) implements IModInfo {}

    private record ModFile(List<IModInfo> getMods, IConfigurable getConfig) implements IModFileInfo {}

    /** A mods.toml table; a nested table reads as a map, an array of tables as a list of tables. */
    private record Toml(UnmodifiableConfig config) implements IConfigurable {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<T> getConfigElement(String... key) {
            Object value = config.get(List.of(key));
            return Optional.ofNullable((T) (value instanceof UnmodifiableConfig table ? table.valueMap() : value));
        }

        @Override
        public List<Toml> getConfigList(String... key) {
            Object value = config.get(List.of(key));
            if (value == null) return List.of();
            if (!(value instanceof List<?> list)) throw new IllegalArgumentException(String.join(".", key) + " is not an array of tables");
            return list.stream().map(table -> new Toml((UnmodifiableConfig) table)).toList();
        }
    }
}
