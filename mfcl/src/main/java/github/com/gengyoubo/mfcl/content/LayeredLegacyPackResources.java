/*
 * Presents two pack directories under one id as a single pack, where files in the session
 * directory override files with the same path in the base directory. Single lookups try session
 * first, while listings and namespace sets merge both. Metadata and the name come from base alone.
 */
package github.com.gengyoubo.mfcl.content;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

final class LayeredLegacyPackResources implements PackResources {
    private final PathPackResources base;
    private final PathPackResources session;

    LayeredLegacyPackResources(String id, Path basePath, Path sessionPath) {
        base = new PathPackResources(id, basePath, false);
        session = new PathPackResources(id, sessionPath, false);
    }

    @Override
    public IoSupplier<InputStream> m_8017_(String... path) {
        // A null from session means the file is absent there, so the base copy is used.
        IoSupplier<InputStream> value = session.m_8017_(path);
        return value != null ? value : base.m_8017_(path);
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation id) {
        IoSupplier<InputStream> value = session.m_214146_(type, id);
        return value != null ? value : base.m_214146_(type, id);
    }

    @Override
    public void m_8031_(PackType type, String namespace, String prefix,
                         PackResources.ResourceOutput output) {
        // Base is listed first and session second into an insertion-ordered map, so a session
        // entry replaces the base supplier for the same id while keeping the base position.
        Map<ResourceLocation, IoSupplier<InputStream>> merged = new LinkedHashMap<>();
        base.m_8031_(type, namespace, prefix, merged::put);
        session.m_8031_(type, namespace, prefix, merged::put);
        merged.forEach(output);
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        HashSet<String> namespaces = new HashSet<>(base.m_5698_(type));
        namespaces.addAll(session.m_5698_(type));
        return namespaces;
    }

    @Override
    public <T> T m_5550_(MetadataSectionSerializer<T> serializer) throws IOException {
        return base.m_5550_(serializer);
    }

    @Override
    public String m_5542_() {
        return base.m_5542_();
    }

    @Override
    public void close() {
        // Both wrapped packs are closed, session before base.
        session.close();
        base.close();
    }
}
