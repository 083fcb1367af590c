package github.com.gengyoubo.mfcl.legacy;

import java.util.function.Consumer;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.progress.StartupNotificationManager;

/** Counts the loaded 1.7.10 mods into Forge's "Mod loading complete" startup line. */
public final class RuntimeModAccounting {
    private static volatile String completion;

    private RuntimeModAccounting() {}

    public static void install(LegacyModCatalog catalog) {
        install(catalog, ModList.get().size(), StartupNotificationManager::addModMessage);
    }

    static void install(LegacyModCatalog catalog, int modernMods, Consumer<String> notifications) {
        // With no legacy mod loaded Forge's own line stays as it is.
        completion = catalog.loadedCount() == 0 ? null
                : catalog.completionMessage("Mod loading complete - " + modernMods + " mods loaded");
        if (completion != null) notifications.accept(completion);
    }

    /** The startup line with the legacy mods counted in, or null when none loaded. */
    public static String completionMessage() {
        return completion;
    }
}
