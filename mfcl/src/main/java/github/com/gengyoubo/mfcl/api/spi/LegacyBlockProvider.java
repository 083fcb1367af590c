package github.com.gengyoubo.mfcl.api.spi;

/**
 * Bridge that creates host-specific block objects for legacy registrations.
 */
public interface LegacyBlockProvider {
    /** Creates the native block object for a registration. */
    NativeBlock create(String namespacedId, Object reflectionFactory, DisplayTicks ticks);

    interface NativeBlock {
        Object block();

        Object state(int metadata);

        int metadata(Object nativeState);

        /**
         * By default the previous state is ignored and the state is rebuilt from metadata alone;
         * placement does the same with its placement state.
         */
        default Object update(Object previousState, int metadata) {
            return state(metadata);
        }

        default Object placement(Object placementState, int metadata) {
            return state(metadata);
        }
    }

    interface DisplayTicks {
        void animate(Object block, Object nativeState, long tick);
    }
}
