// Stand-in for Minecraft's PlayerAdvancements: the criteria a player has completed.
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.Advancement;

public class PlayerAdvancements {
    private final Map<Advancement, Set<String>> done = new HashMap<>();

    /** Completes a criterion; true when it was not yet done. */
    public boolean m_135988_(Advancement advancement, String criterion) { return done.computeIfAbsent(advancement, a -> new HashSet<>()).add(criterion); }

    /** Takes a criterion back; true when it had been done. */
    public boolean m_135998_(Advancement advancement, String criterion) { Set<String> set = done.get(advancement); return set != null && set.remove(criterion); }
}
