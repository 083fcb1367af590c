// Stand-in for Mojang's GlStateManager: the GL blend factors by their GL values.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {}

    public enum SourceFactor {
        ZERO(0), ONE(1), SRC_ALPHA(770), ONE_MINUS_SRC_ALPHA(771);

        public final int f_84893_;

        SourceFactor(int value) { this.f_84893_ = value; }
    }

    public enum DestFactor {
        ZERO(0), ONE(1), ONE_MINUS_SRC_COLOR(769), ONE_MINUS_SRC_ALPHA(771);

        public final int f_84643_;

        DestFactor(int value) { this.f_84643_ = value; }
    }
}
