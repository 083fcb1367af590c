/*
 * Checks three rules that run without the legacy runtime: the research-reset debug command, a
 * biome source that swaps some vanilla land biomes for the two mod biomes according to weirdness,
 * and that source's codec. The command needs permission level 2 and a player, either named or the
 * sender, and it reports the missing runtime through the failure output. The biome source wraps
 * another source and replaces that source's result only inside weighted weirdness bands.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Thaumcraft rules that run without the legacy runtime: the research command and the biome source. */
class ThaumcraftRulesTest {
    /**
     * Builds a reference holder keyed by the given id in the biome registry; the source under test
     * tells biomes apart by this key.
     */
    private static Holder<Biome> biome(String id) {
        return new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256952_, ResourceLocation.parse(id)), new Biome(true, 0.8F, 0.4F));
    }

    /** A wrapped source that gives one biome everywhere. */
    private static final class Fixed extends BiomeSource {
        private final Holder<Biome> biome;

        Fixed(Holder<Biome> biome) { this.biome = biome; }

        /**
         * The codec ignores its input and hands back this same instance; the codec test registers
         * its own factory instead.
         */
        @Override protected Codec<? extends BiomeSource> m_5820_() { return json -> this; }
        /**
         * ofNullable means a source built with null lists no biomes, which the fallback case below
         * relies on.
         */
        @Override protected Stream<Holder<Biome>> m_274359_() { return Stream.ofNullable(biome); }
        /**
         * Returns the same holder at every position, null included.
         */
        @Override public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) { return biome; }
    }

    @Test
    void researchResetNeedsPermissionAPlayerAndTheRuntime(@TempDir Path world) throws Exception {
        // A bare server with one plains biome, one overworld level and two players is enough for
        // the command to resolve its sender and its target.
        MinecraftServer server = new MinecraftServer(world, new RegistryAccess(), 1L);
        RegistryAccess access = server.m_206579_();
        access.add(new Registry<>(Registries.f_256952_)).register(ResourceLocation.parse("minecraft:plains"), new Biome(true, 0.8F, 0.4F));
        ServerLevel level = new ServerLevel(server, ResourceKey.m_135785_(ResourceKey.m_135788_(ResourceLocation.parse("dimension")),
                ResourceLocation.parse("overworld")), new DimensionType(1.0, -64, 384), world.resolve("data"));
        ServerPlayer alex = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Alex"));
        ServerPlayer steve = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Steve"));
        server.m_6846_().add(alex);
        server.m_6846_().add(steve);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // The command is registered on a fresh dispatcher, so it is the only command tree present.
        ThaumcraftResearchCommand.register(new RegisterCommandsEvent(dispatcher));
        // said collects success messages and failed collects failure messages from every source
        // below.
        List<String> said = new ArrayList<>(), failed = new ArrayList<>();

        // Without the legacy runtime both forms reach the reset and report it unavailable.
        CommandSourceStack operator = new CommandSourceStack(2, alex, said::add, failed::add);
        // A result of 0 means the reset was not done; without an argument, the sending player Alex
        // is the target.
        assertEquals(0, dispatcher.execute("debug thaumcraft resetresearch", operator));
        assertEquals(0, dispatcher.execute("debug thaumcraft resetresearch Steve", operator));
        // Both attempts reached the failure output with the same message.
        assertEquals(List.of("MFCL legacy runtime is unavailable", "MFCL legacy runtime is unavailable"), failed);
        assertEquals(List.of(), said);

        // An unknown player, the console without a target, and a player below level 2 are refused.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("debug thaumcraft resetresearch Herobrine", operator));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("debug thaumcraft resetresearch",
                new CommandSourceStack(4, null, said::add, failed::add)));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("debug thaumcraft resetresearch",
                new CommandSourceStack(1, steve, said::add, failed::add)));
        // Refusals are thrown from the dispatcher and write nothing, so the failure list still
        // holds only the two earlier messages.
        assertEquals(2, failed.size());
    }

    @Test
    void biomeSourceSwapsVanillaLandForForestAndTaintByWeirdness() {
        Holder<Biome> plains = biome("minecraft:plains"), forest = biome("thaumcraft:magical_forest"), taint = biome("thaumcraft:tainted_land");
        ThaumcraftBiomeSource source = new ThaumcraftBiomeSource(new Fixed(plains), forest, taint, 25, 25);
        // Weights 25 and 25 give bands of 0.25 around -0.45 (forest) and 0.45 (taint).
        assertSame(forest, source.m_203407_(0, 0, 0, (x, y, z) -> new Climate.TargetPoint(0, 0, 0, 0, 0, -4500)));
        // -0.21 is still inside the forest band, whose inner edge is -0.45 + 0.25 = -0.20.
        assertSame(forest, source.m_203407_(0, 0, 0, (x, y, z) -> new Climate.TargetPoint(0, 0, 0, 0, 0, -2100)));
        // 0.69 is inside the taint band, which reaches up to 0.45 + 0.25 = 0.70.
        assertSame(taint, source.m_203407_(0, 0, 0, (x, y, z) -> new Climate.TargetPoint(0, 0, 0, 0, 0, 6900)));
        // 0 lies between the two bands, so the wrapped plains stays.
        assertSame(plains, source.m_203407_(0, 0, 0, (x, y, z) -> new Climate.TargetPoint(0, 0, 0, 0, 0, 0)));
        // 0.71 is just past the taint band's edge, so plains stays here too.
        assertSame(plains, source.m_203407_(0, 0, 0, (x, y, z) -> new Climate.TargetPoint(0, 0, 0, 0, 0, 7100)));
        // Only the listed vanilla land biomes are replaced; a weight of 0 leaves its biome out.
        Holder<Biome> swamp = biome("minecraft:swamp"), modded = biome("mod:plains");
        Climate.Sampler forestNoise = (x, y, z) -> new Climate.TargetPoint(0, 0, 0, 0, 0, -4500);
        // Swamp is not in the replaced set, so it stays even at the forest centre.
        assertSame(swamp, new ThaumcraftBiomeSource(new Fixed(swamp), forest, taint, 25, 25).m_203407_(0, 0, 0, forestNoise));
        // The same path under another namespace is not replaced, so matching is by the full id.
        assertSame(modded, new ThaumcraftBiomeSource(new Fixed(modded), forest, taint, 25, 25).m_203407_(0, 0, 0, forestNoise));
        ThaumcraftBiomeSource noTaint = new ThaumcraftBiomeSource(new Fixed(plains), forest, taint, 25, 0);
        // With taint weight 0, the possible biomes are the wrapped ones plus forest, in that
        // order.
        assertEquals(List.of(plains, forest), List.copyOf(noTaint.m_207840_()));
        // Even the taint centre, 0.45, keeps plains when taint is off.
        assertSame(plains, noTaint.m_203407_(0, 0, 0, (x, y, z) -> new Climate.TargetPoint(0, 0, 0, 0, 0, 4500)));
        // A wrapped source that finds nothing falls back to forest when it lists no biome at all.
        assertSame(forest, new ThaumcraftBiomeSource(new Fixed(null), forest, taint, 25, 25).m_203407_(0, 0, 0, forestNoise));
    }

    @Test
    void codecReadsTheWrappedSourceBiomesAndBoundedWeights() {
        // The test codec id for the wrapped source; each parse of it yields a new plains-only
        // Fixed.
        BuiltInRegistries.BIOME_SOURCE.register(ResourceLocation.parse("test:fixed"), json -> new Fixed(biome("minecraft:plains")));
        // The source's own codec is registered only when its id does not resolve yet, so a
        // registry that already holds it is left as it is.
        if (BuiltInRegistries.BIOME_SOURCE.m_7745_(ResourceLocation.parse("mfcl:thaumcraft_biomes")) == null) {
            BuiltInRegistries.BIOME_SOURCE.register(ResourceLocation.parse("mfcl:thaumcraft_biomes"), ThaumcraftBiomeSource.CODEC);
        }
        // The forest weight is filled in for each parse; a taint weight of 0 leaves the tainted
        // biome out of the possible list.
        String json = "{\"type\":\"mfcl:thaumcraft_biomes\",\"source\":{\"type\":\"test:fixed\"},"
                + "\"magical_forest\":\"thaumcraft:magical_forest\",\"tainted_land\":\"thaumcraft:tainted_land\","
                + "\"forest_weight\":%d,\"taint_weight\":0}";
        // The type fields select the registered codecs for both the outer source and the inner
        // one.
        BiomeSource read = BiomeSource.f_47888_.parse(JsonParser.parseString(json.formatted(25)));
        assertTrue(read instanceof ThaumcraftBiomeSource);
        // Plains comes from the inner test:fixed source and forest from its id in the JSON.
        assertEquals(List.of("minecraft:plains", "thaumcraft:magical_forest"), read.m_207840_().stream()
                .map(holder -> holder.m_203543_().orElseThrow().m_135782_().toString()).toList());
        // A forest weight of 10,001 is outside the accepted range, so the parse fails.
        assertThrows(IllegalArgumentException.class, () -> BiomeSource.f_47888_.parse(JsonParser.parseString(json.formatted(10_001))));
    }
}
