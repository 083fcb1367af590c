package github.com.gengyoubo.mfcl.api;

import java.util.Optional;
import java.util.function.Function;

/** A preview scene of legacy blocks, drawn by the host. */
public interface LegacyScene extends AutoCloseable {
    void setBlock(int x, int y, int z, String legacyKey, int metadata);
    String blockKey(int x, int y, int z);
    int metadata(int x, int y, int z);
    /** Runs one operation against the scene's legacy world. */
    <T> T withWorld(Function<LegacyObject, T> operation);
    /** Inclusive cell bounds of the placed blocks; empty for an empty scene. */
    Optional<Bounds> bounds();
    void render(Object poseStack, Object buffers, float partialTick, float yaw, float pitch);
    @Override
    void close();

    record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
