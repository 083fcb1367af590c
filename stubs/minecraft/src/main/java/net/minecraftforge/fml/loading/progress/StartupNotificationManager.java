// Stand-in for Forge's StartupNotificationManager, with the members the mod calls.
package net.minecraftforge.fml.loading.progress;

public class StartupNotificationManager {
}
