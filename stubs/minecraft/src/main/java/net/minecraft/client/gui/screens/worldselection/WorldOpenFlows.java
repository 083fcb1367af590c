// Stand-in for Minecraft's WorldOpenFlows: creates and opens a single-player world, its integrated server, client level and player.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;

public class WorldOpenFlows {
    /** The overworld: 384 blocks high from y -64. */
    private static final DimensionType OVERWORLD = new DimensionType(1.0, -64, 384);
    private static final ResourceKey<Level> OVERWORLD_KEY = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));

    /** What a world was made with, kept in its folder: game mode, seed and level ids, a line each. */
    private static final String LEVEL = "mfcl-level.txt";

    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * Creates the world under saves/ in the game directory and joins it: an integrated server with
     * the dimensions the getter picks from the world's registries, the signed-in user's player in
     * the settings' game mode at the overworld spawn, and the client level and player the client
     * shows. Loading events are posted for the levels.
     */
    public void m_233157_(String levelId, LevelSettings settings, WorldOptions options, Function<RegistryAccess, WorldDimensions> dimensions) {
        RegistryAccess registries = registries();
        WorldDimensions chosen = dimensions.apply(registries);
        Path folder = minecraft.f_91069_.toPath().resolve("saves").resolve(levelId);
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(LEVEL), settings.m_46929_().name() + "\n" + options.m_247394_() + "\n"
                    + String.join(" ", chosen.levels().stream().map(key -> key.m_135782_().toString()).toList()) + "\n");
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        open(folder, registries, settings.m_46929_(), options.m_247394_(), chosen);
    }

    /** Opens a world made before, with the game mode, seed and dimensions it was made with. */
    public void m_233133_(Screen parent, String levelId) {
        Path folder = minecraft.f_91069_.toPath().resolve("saves").resolve(levelId);
        try {
            List<String> lines = Files.readAllLines(folder.resolve(LEVEL));
            List<ResourceKey<Level>> levels = new java.util.ArrayList<>();
            for (String id : lines.get(2).split(" ")) levels.add(ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(id)));
            open(folder, registries(), GameType.valueOf(lines.get(0)), Long.parseLong(lines.get(1)), new WorldDimensions(levels));
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("Cannot open world " + levelId, failure);
        }
    }

    private void open(Path folder, RegistryAccess registries, GameType mode, long seed, WorldDimensions chosen) {
        IntegratedServer server = new IntegratedServer(folder, registries, seed);
        for (ResourceKey<Level> key : chosen.levels()) {
            ServerLevel level = new ServerLevel(server, key, OVERWORLD, folder.resolve("data"));
            server.addLevel(level);
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        ServerLevel overworld = server.m_129783_();
        String name = minecraft.m_91094_() == null ? "Player" : minecraft.m_91094_().m_92546_();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        player.m_143403_(mode);
        server.m_6846_().add(player);

        ClientLevel level = new ClientLevel(overworld.m_46472_(), OVERWORLD, registries, overworld.m_204166_(overworld.m_220360_()));
        LocalPlayer local = new LocalPlayer(level, profile);
        local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), 0, 0);
        local.m_150110_().f_35937_ = mode == GameType.CREATIVE;
        minecraft.join(server, level, local, new MultiPlayerGameMode(mode == GameType.CREATIVE));
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }

    /** The world's registries: the plains biome, the damage types and the normal preset. */
    private static RegistryAccess registries() {
        RegistryAccess access = new RegistryAccess();
        Registry<Biome> biomes = access.add(new Registry<>(Registries.f_256952_));
        biomes.register(new ResourceLocation("minecraft", "plains"), new Biome(true, 0.8F, 0.4F));
        Registry<DamageType> damage = access.add(new Registry<>(Registries.f_268580_));
        for (String id : List.of("generic", "player_attack", "mob_attack", "magic", "indirect_magic", "arrow", "thrown", "on_fire", "in_fire", "lava", "fall", "drown", "starve", "wither", "explosion", "player_explosion", "cactus", "thorns", "fell_out_of_world", "in_wall", "falling_block", "falling_anvil", "fireball")) {
            damage.register(new ResourceLocation("minecraft", id), new DamageType(id, 0.1F));
        }
        Registry<WorldPreset> presets = access.add(new Registry<>(Registries.f_256729_));
        presets.register(WorldPresets.f_226438_.m_135782_(), new WorldPreset(new WorldDimensions(List.of(OVERWORLD_KEY))));
        return access;
    }
}
