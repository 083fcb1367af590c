// Stand-in for Forge's BrandingControl: the lines of the title screen's branding, built on first use.
package net.minecraftforge.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraftforge.common.ForgeI18n;
import net.minecraftforge.fml.ModList;

public class BrandingControl {
    private static List<String> brandings;
    private static List<String> brandingsNoMC;

    private static void computeBranding() {
        if (brandings != null) return;
        List<String> lines = new ArrayList<>();
        lines.add("Forge");
        lines.add("Minecraft");
        lines.add(ForgeI18n.parseMessage("fml.menu.loadingmods", ModList.get().size()));
        brandings = Collections.unmodifiableList(lines);
        brandingsNoMC = List.of(lines.get(0), lines.get(2));
    }

    /** Hands each branding line with its index to the consumer, optionally without the Minecraft line and in reverse. */
    public static void forEachLine(boolean includeMC, boolean reverse, BiConsumer<Integer, String> lineConsumer) {
        computeBranding();
        List<String> lines = new ArrayList<>(includeMC ? brandings : brandingsNoMC);
        if (reverse) Collections.reverse(lines);
        for (int i = 0; i < lines.size(); i++) lineConsumer.accept(i, lines.get(i));
    }

    /** Drops the computed lines, so the next use builds them again. */
    public static net.minecraft.server.packs.resources.ResourceManagerReloadListener resourceManagerReloadListener() {
        return resources -> {
            brandings = null;
            brandingsNoMC = null;
        };
    }
}
