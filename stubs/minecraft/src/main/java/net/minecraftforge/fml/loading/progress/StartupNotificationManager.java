// Stand-in for Forge's StartupNotificationManager: keeps the messages shown on the loading screen.
package net.minecraftforge.fml.loading.progress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StartupNotificationManager {
    private static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

    private StartupNotificationManager() {
    }

    public static void addModMessage(String message) {
        MESSAGES.add(message);
    }
}
