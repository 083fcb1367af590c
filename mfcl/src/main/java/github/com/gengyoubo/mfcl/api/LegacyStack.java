package github.com.gengyoubo.mfcl.api;

/** Value form of a legacy item stack: registry key, metadata, count and the tag as SNBT. */
public record LegacyStack(String key, int metadata, int count, String snbt) {
}
