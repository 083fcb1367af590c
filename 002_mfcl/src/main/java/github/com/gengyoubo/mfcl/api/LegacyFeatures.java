/*
 * String identifiers of optional runtime capabilities, which LegacyRuntime.features() reports and
 * supports() tests. Dotted values group sub-capabilities under a parent name, e.g.
 * "equipment.baubles" and "equipment.tick" under "equipment". HOST_ITEM_NBT's value falls under
 * "host-representations". Callers should compare against these constants, since supports() matches
 * the exact string.
 */
package github.com.gengyoubo.mfcl.api;

/**
 * Capability identifiers exposed by {@link LegacyRuntime#features()}.
 */
public final class LegacyFeatures {
    public static final String HOST_REPRESENTATIONS = "host-representations";
    public static final String HOST_BLOCKS = "host-blocks";
    public static final String LANGUAGES = "languages";
    public static final String PLAYER = "player";
    public static final String CLIENT_PLAYER = "client-player";
    public static final String PLAYER_IDENTITY = "player.identity";
    public static final String PLAYER_SYNC = "player.sync";
    public static final String EQUIPMENT = "equipment";
    public static final String EQUIPMENT_BAUBLES = "equipment.baubles";
    public static final String EQUIPMENT_TICK = "equipment.tick";
    public static final String EQUIPMENT_WRITE_BACK = "equipment.write-back";
    public static final String EVENTS = "events";
    public static final String MAPPINGS_APPLY = "mappings.apply";
    public static final String MLA_ARRAYS = "mla.arrays";
    public static final String MLA_COLLECTIONS = "mla.collections";
    public static final String MLA_COLLECTIONS_MUTABLE = "mla.collections.mutable";
    public static final String MLA_OBJECT_ARGUMENTS = "mla.object-arguments";
    public static final String HOST_ITEM_NBT = "host-representations.nbt";
    public static final String MLA_INSTANCE = "mla.instance";
    public static final String REDIRECTS = "redirects";
    public static final String SCENES = "scenes";

    /**
     * Private constructor; the class only carries constants and is never instantiated.
     */
    private LegacyFeatures() {}
}
