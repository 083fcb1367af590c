package github.com.gengyoubo.mfcl.legacy1710.boot;

/**
 * A patch that LegacyLaunchLoader applies to the raw bytes of the classes it targets, before the
 * redirect and height transformers. Implementations need a public no-argument constructor.
 */
public interface LegacyBytecodeAdapter {
    /** Takes the dotted class name. */
    boolean targets(String className);

    /** Returns the patched bytes of a targeted class. */
    byte[] adapt(String className, byte[] bytes);
}
