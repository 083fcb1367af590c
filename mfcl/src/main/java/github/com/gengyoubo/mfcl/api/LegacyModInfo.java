package github.com.gengyoubo.mfcl.api;

/** A legacy mod that the runtime loaded, with the Minecraft version it was written for. */
public record LegacyModInfo(String id, String name, String version, String sourceMinecraft) {
}
