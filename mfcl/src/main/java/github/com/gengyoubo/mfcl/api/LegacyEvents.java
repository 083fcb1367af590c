package github.com.gengyoubo.mfcl.api;

/**
 * Selects which host events are forwarded to legacy code.
 */
public interface LegacyEvents {
    /** Forwardable event kinds. Equipment ticks are selected with {@link LegacyEquipment#setTicking}. */
    enum Kind { LIVING_HURT, LIVING_UPDATE, LIVING_FALL, BREAK_SPEED, ITEM_TOOLTIP }

    /** Starts forwarding one kind of event; closing the result stops it. */
    AutoCloseable forward(Kind kind);
    /**
     * Reports whether this kind is currently being forwarded.
     */
    boolean forwarding(Kind kind);
}
