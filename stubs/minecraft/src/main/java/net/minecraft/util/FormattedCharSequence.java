// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of styled text.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** The plain text of the line. */
    String text();
}
