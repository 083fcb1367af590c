/*
 * Tests LegacyPackCache. finish records a completion marker holding the fingerprint, texture map,
 * missing set and sizes of files in the cache directory. read returns that State only while the
 * fingerprint matches, every recorded file exists with its recorded size, and the marker parses.
 * Otherwise read returns null, so callers rebuild the pack. finish must run after the pack files
 * are written, because it records what is on disk at that moment.
 */
package github.com.gengyoubo.mfcl.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyPackCacheTest {
    /**
     * This name must match the file LegacyPackCache writes, because the second test overwrites it
     * by hand.
     */
    private static final String MARKER = "mfcl-cache-complete.json";

    @Test
    void aFinishedCacheIsReusedOnlyWhileFingerprintAndFileSizesHold(@TempDir Path dir) throws Exception {
        Path model = dir.resolve("assets/thaumcraft/models/item/wand.json");
        Files.createDirectories(model.getParent());
        // "{}" is 2 bytes, and that size is recorded by finish.
        Files.writeString(model, "{}");
        LegacyPackCache.finish(dir, "fp-1", Map.of("thaumcraft:wand", "mfcl:item/wand"), Set.of("thaumcraft:missing"));

        LegacyPackCache.State state = LegacyPackCache.read(dir, "fp-1");
        assertEquals(Map.of("thaumcraft:wand", "mfcl:item/wand"), state.textures());
        assertEquals(Set.of("thaumcraft:missing"), state.missing());
        assertNull(LegacyPackCache.read(dir, "fp-2"), "another fingerprint rebuilds the pack");
        // The marker is written once; an old one must be removed before finishing again.
        assertThrows(FileAlreadyExistsException.class, () -> LegacyPackCache.finish(dir, "fp-1", Map.of(), Set.of()));

        // "{ }" is 3 bytes, so the size check fails even though the file still exists.
        Files.writeString(model, "{ }");
        assertNull(LegacyPackCache.read(dir, "fp-1"), "a file whose size changed invalidates the cache");
        Files.delete(model);
        assertNull(LegacyPackCache.read(dir, "fp-1"), "a missing file invalidates the cache");
    }

    @Test
    void emptyEscapingOrBrokenManifestsAreNeverComplete(@TempDir Path dir) throws Exception {
        assertNull(LegacyPackCache.read(dir, "fp"), "no marker");
        // With no files in the directory, the manifest lists nothing, and read still gives null.
        LegacyPackCache.finish(dir, "fp", Map.of(), Set.of());
        assertNull(LegacyPackCache.read(dir, "fp"), "an empty manifest");

        // The file sits beside the temp directory, so the finally block deletes it because TempDir
        // cleanup would not.
        Path outside = dir.getParent().resolve(dir.getFileName() + "-outside.txt");
        Files.writeString(outside, "x");
        try {
            // The size 1 matches "x", so only the ../ path escaping the cache directory can make
            // read reject this manifest.
            Files.writeString(dir.resolve(MARKER), "{\"fingerprint\":\"fp\",\"textures\":{},\"missing\":[],\"files\":{\"../"
                    + outside.getFileName() + "\":1}}");
            assertNull(LegacyPackCache.read(dir, "fp"), "an entry outside the cache");
        } finally {
            Files.delete(outside);
        }
        // Malformed JSON gives null, not an exception.
        Files.writeString(dir.resolve(MARKER), "{not json");
        assertNull(LegacyPackCache.read(dir, "fp"), "a broken marker");
    }
}
