package github.com.gengyoubo.mfcl.api;

/** Feature keys reported by {@link LegacyRuntime#features()}. */
public final class LegacyFeatures {
    /** Host stack conversion through registered adapters. */
    public static final String HOST_STACK_ADAPTERS = "host-stack-adapters";
    /** Host registry representations. */
    public static final String HOST_REPRESENTATIONS = "host-representations";
    /** Entity host registration. */
    public static final String ENTITY_HOSTS = "entity-hosts";
    /** Host block state lookup. */
    public static final String HOST_BLOCKS = "host-blocks";
    /** Legacy language supplements. */
    public static final String LANGUAGES = "languages";
    /** Scoped player access. */
    public static final String PLAYER = "player";
    /**
     * Client-side counterpart of PLAYER, used by withClientPlayer.
     */
    public static final String CLIENT_PLAYER = "client-player";
    /**
     * Dotted keys narrow a parent key, e.g. "player.identity" refines "player".
     */
    public static final String PLAYER_IDENTITY = "player.identity";
    public static final String PLAYER_SYNC = "player.sync";
    /** Equipment sources. */
    public static final String EQUIPMENT = "equipment";
    /**
     * Sub-features of EQUIPMENT. Each one is reported separately, so check each needed key on its
     * own.
     */
    public static final String EQUIPMENT_BAUBLES = "equipment.baubles";
    public static final String EQUIPMENT_TICK = "equipment.tick";
    public static final String EQUIPMENT_WRITE_BACK = "equipment.write-back";
    /** Host event forwarding. */
    public static final String EVENTS = "events";
    /** Applying legacy mappings. */
    public static final String MAPPINGS_APPLY = "mappings.apply";
    /** Typed primitive array conversion. */
    public static final String MLA_ARRAYS = "mla.arrays";
    /** Legacy collection and map copy conversion. */
    public static final String MLA_COLLECTIONS = "mla.collections";
    /** Writing back mutations to converted host collections. */
    public static final String MLA_COLLECTIONS_MUTABLE = "mla.collections.mutable";
    /** Object arguments in MLA calls. */
    public static final String MLA_OBJECT_ARGUMENTS = "mla.object-arguments";
    /** Item NBT inside host registry representations. */
    public static final String HOST_ITEM_NBT = "host-representations.nbt";
    /** Instance-level MLA entry points. */
    public static final String MLA_INSTANCE = "mla.instance";
    /** Legacy API redirects. */
    public static final String REDIRECTS = "redirects";
    /** Preview scenes. */
    public static final String SCENES = "scenes";
    /** MCP member names in MLA. */
    public static final String MLA_MCP_NAMES = "mla.mcp-names";
    /** Signature search in MLA. */
    public static final String MLA_SIGNATURE_SEARCH = "mla.signature-search";
    /** Direct classes. */
    public static final String DIRECT = "direct";
    /** Native device views. */
    public static final String CLIENT_SCREENS = "client-screens";

    /**
     * Constants only. Callers compare these exact strings through supports(), so renaming a value
     * changes what existing checks match.
     */
    private LegacyFeatures() {
    }
}
