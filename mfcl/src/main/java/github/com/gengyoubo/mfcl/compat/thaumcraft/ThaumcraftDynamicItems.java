/*
 * Registers a client renderer for Thaumcraft:ItemThaumometer in the EQUIPPED_FIRST_PERSON context,
 * after checking that the active content bridge was built for these services. capture returns
 * empty when there is no level or player, or when either the targeted block or the live
 * first-person capture turns out to be an unmapped legacy block; any other capture failure is
 * rethrown. unavailable logs each distinct unmapped-block message once per registered renderer.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDynamicItems;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.UnmappedLegacyBlockException;
import github.com.gengyoubo.mfcl.client.LiveLegacyItemCapture;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

final class ThaumcraftDynamicItems {
    private ThaumcraftDynamicItems() {
    }

    static void install(LegacyServices services) {
        ModernContentBridge content = ModernContentBridge.active();
        // Identity comparison: a bridge created for a different services instance counts as
        // unavailable and install throws.
        if (content == null || content.services() != services) {
            throw new IllegalStateException("TC4 client content is unavailable");
        }
        services.dynamicItems().register(new LegacyDynamicItems.Renderer() {
            // Messages already warned about; add returns false for a repeat, which suppresses the
            // duplicate warning.
            private final Set<String> unmappedTargets = new HashSet<>();

            @Override
            public String id() {
                return "thaumcraft4:thaumometer";
            }

            @Override
            public boolean supports(String item, String context) {
                return item.equals("Thaumcraft:ItemThaumometer")
                        && context.equals("EQUIPPED_FIRST_PERSON");
            }

            @Override
            public Optional<LegacyDynamicItems.Drawing> capture(
                    LegacyClientData.Stack stack, String context) throws Exception {
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91073_ == null || mc.f_91074_ == null) {
                    return Optional.empty();
                }
                // The looked-up block is discarded; the call is made only so an unmapped target
                // ends the capture before LiveLegacyItemCapture.firstPerson runs.
                if (mc.f_91077_ instanceof BlockHitResult hit
                        && hit.m_6662_() == HitResult.Type.BLOCK) {
                    try {
                        content.legacyBlock(mc.f_91073_.m_8055_(hit.m_82425_()));
                    } catch (UnmappedLegacyBlockException unmapped) {
                        return unavailable(unmapped);
                    }
                }
                try {
                    return Optional.of(LiveLegacyItemCapture.firstPerson(content, stack));
                } catch (Exception failure) {
                    // Only failures that find ties to an UnmappedLegacyBlockException become an
                    // empty result; every other exception propagates unchanged.
                    UnmappedLegacyBlockException unmapped =
                            UnmappedLegacyBlockException.find(failure);
                    if (unmapped == null) {
                        throw failure;
                    }
                    return unavailable(unmapped);
                }
            }

            private Optional<LegacyDynamicItems.Drawing> unavailable(
                    UnmappedLegacyBlockException unmapped) {
                if (unmappedTargets.add(unmapped.getMessage())) {
                    LogUtils.getLogger().warn(
                            "MFCL TC4 scanner overlay unavailable: {}", unmapped.getMessage());
                }
                return Optional.empty();
            }
        });
    }
}
