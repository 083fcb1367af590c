// Stand-in for Minecraft's ChatFormatting: text colours the mod applies.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY('8'), YELLOW('e');

    private final char code;

    ChatFormatting(char code) { this.code = code; }

    @Override public String toString() { return "\u00a7" + code; }
}
