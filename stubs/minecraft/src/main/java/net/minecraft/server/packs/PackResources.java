// Stand-in for Minecraft's PackResources: the files of one resource or data pack.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> m_8017_(String... path);

    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation id);

    void m_8031_(PackType type, String namespace, String prefix, ResourceOutput output);

    Set<String> m_5698_(PackType type);

    <T> T m_5550_(MetadataSectionSerializer<T> serializer) throws IOException;

    String m_5542_();

    @Override void close();

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
