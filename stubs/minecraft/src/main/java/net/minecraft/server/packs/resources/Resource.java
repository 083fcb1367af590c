// Stand-in for Minecraft's Resource: one file of a pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier<InputStream> opener;

    public Resource(IoSupplier<InputStream> opener) { this.opener = opener; }

    public InputStream m_215507_() throws IOException { return opener.m_247737_(); }
}
