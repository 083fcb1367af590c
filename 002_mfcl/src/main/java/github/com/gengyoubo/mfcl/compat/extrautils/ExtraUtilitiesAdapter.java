/*
 * Adapts a legacy mod to the host, and is chosen when the loaded mod ids contain "ExtraUtilities".
 * beforeBoot registers bytecode adapter classes with the legacy class loader before boot.
 * initialize registers two configured dimensions, passes their legacy ids to the travel hooks, and
 * then installs flight and trading-post support. Its result map lists the host keys of the
 * dimensions that were actually registered.
 */
package github.com.gengyoubo.mfcl.compat.extrautils;

import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public final class ExtraUtilitiesAdapter implements LegacyModAdapter {
    @Override public String id() {
        return "extrautilities";
    }

    @Override public boolean supports(Set<String> loadedModIds) {
        return loadedModIds.contains("ExtraUtilities");
    }

    @Override public void beforeBoot(ClassLoader legacyLoader) throws Exception {
        LegacyModAdapter.registerBytecodeAdapters(legacyLoader,
            "github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesPortalAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesPipeAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesTextAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesNetworkAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesScannerAdapter");
    }

    @Override public Map<String, Object> initialize(LegacyServices services) throws Exception {
        String source = "com.rwtema.extrautils.ExtraUtils";
        java.util.ArrayList<String> registered = new java.util.ArrayList<String>();
        // registerConfigured can yield null, so each dimension result is checked before use. Only
        // a non-null result adds its host key to the reported list.
        var underdark = services.dimensions().registerConfigured(
            "extrautils:deep_dark", source, "underdarkDimID", "minecraft:plains");
        if (underdark != null) {
            // Only the first dimension gets the terrain call; the second is registered without it.
            services.dimensions().terrain(underdark.hostKey());
            registered.add(underdark.hostKey());
        }
        var endOfTime = services.dimensions().registerConfigured(
            "extrautils:last_millennium", source, "endoftimeDimID", "minecraft:plains");
        if (endOfTime != null)
            registered.add(endOfTime.hostKey());
        // A dimension that came back null is passed as legacy id 0, so the travel hooks always
        // receive two numbers.
        ExtraUtilitiesTravel.install(services,
            underdark == null ? 0 : underdark.legacyId(),
            endOfTime == null ? 0 : endOfTime.legacyId());
        // Flight and trading-post setup run inside withHostContext, unlike the dimension and
        // travel steps above.
        LegacyModAdapter.withHostContext(() -> {
            ExtraUtilitiesFlight.install(services);
            ExtraUtilitiesTradingPost.install(services);
        });
        return Map.of("status", "READY", "dimensions", registered);
    }
}
