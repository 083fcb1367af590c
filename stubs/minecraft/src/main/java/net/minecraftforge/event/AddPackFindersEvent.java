// Stand-in for Forge's AddPackFindersEvent: mods add sources of resource or data packs.
package net.minecraftforge.event;

import java.util.function.Consumer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraftforge.eventbus.api.Event;

/**
 * Forge's event also implements IModBusEvent; this one does not.
 */
public class AddPackFindersEvent extends Event {
    private final PackType packType;
    private final Consumer<RepositorySource> sources;

    public AddPackFindersEvent(PackType packType, Consumer<RepositorySource> sources) { this.packType = packType; this.sources = sources; }

    public PackType getPackType() { return packType; }

    public void addRepositorySource(RepositorySource source) { sources.accept(source); }
}
