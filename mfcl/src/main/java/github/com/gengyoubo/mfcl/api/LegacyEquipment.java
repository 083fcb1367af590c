package github.com.gengyoubo.mfcl.api;

/**
 * Host-bridged wearable equipment for legacy code.
 */
public interface LegacyEquipment {
    /** Armor and bauble slots that legacy code can query for a host player. */
    enum Slot {
        ARMOR_FEET, ARMOR_LEGS, ARMOR_CHEST, ARMOR_HEAD,
        BAUBLE_AMULET, BAUBLE_RING_0, BAUBLE_RING_1, BAUBLE_BELT;

        /** Zero-based index of the slot within its armor or bauble inventory. */
        public int legacyIndex() {
            // Armor and bauble indices both run 0 to 3. Use bauble() to tell which inventory an
            // index belongs to.
            return switch (this) {
                case ARMOR_FEET -> 0;
                case ARMOR_LEGS -> 1;
                case ARMOR_CHEST -> 2;
                case ARMOR_HEAD -> 3;
                case BAUBLE_AMULET -> 0;
                case BAUBLE_RING_0 -> 1;
                case BAUBLE_RING_1 -> 2;
                case BAUBLE_BELT -> 3;
            };
        }

        public boolean bauble() {
            // This relies on declaration order: every constant after ARMOR_HEAD counts as a
            // bauble. Reordering the constants changes the result, and a new constant also needs a
            // case in the exhaustive switch above.
            return ordinal() >= ARMOR_HEAD.ordinal() + 1;
        }
    }

    /** Supplies the items worn by a host player. */
    interface Source {
        Object worn(Object hostPlayer, Slot slot, boolean armor);
        default void changed(Object hostPlayer, Slot slot, Object newHostStack) {}
    }

    /**
     * This is the priority for sources that have no reason to precede or follow others.
     */
    int DEFAULT_PRIORITY = 0;

    /** Registers a source; closing the result removes it. */
    AutoCloseable register(int priority, Source source);
    void invalidate(Object hostPlayer);
    void setTicking(Slot slot, boolean enabled);
    boolean ticking(Slot slot);
}
