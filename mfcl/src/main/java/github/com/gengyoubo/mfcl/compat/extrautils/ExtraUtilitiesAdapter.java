/*
 * Plugs Extra Utilities into the legacy bridge. supports() switches it on when the legacy mod id
 * ExtraUtilities is present, and beforeBoot registers five bytecode adapter classes by name.
 * initialize registers the two configured dimensions, then installs travel placement, ring flight
 * and trading post hooks in that order. Travel needs the legacy ids that registration returns, and
 * it gets 0 for any definition that came back null.
 */
package github.com.gengyoubo.mfcl.compat.extrautils;

import github.com.gengyoubo.mfcl.bridge.LegacyDimensions;
import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Extra Utilities needs bytecode adapters for its portals, pipes, text
 * rendering, networking and scanner, registered together before boot.
 */
public final class ExtraUtilitiesAdapter implements LegacyModAdapter {
    @Override public String id() { return "extrautilities"; }
    /**
     * The match uses the legacy mod id's mixed case, not the lowercase id this adapter reports.
     */
    @Override public boolean supports(Set<String> ids) { return ids.contains("ExtraUtilities"); }

    @Override
    public void beforeBoot(ClassLoader loader) throws Exception {
        LegacyModAdapter.registerBytecodeAdapters(loader,
            "github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesPortalAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesPipeAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesTextAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesNetworkAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesScannerAdapter");
    }

    @Override
    public Map<String, Object> initialize(LegacyServices services) throws Exception {
        String owner = "com.rwtema.extrautils.ExtraUtils";
        ArrayList<String> dimensions = new ArrayList<>();
        // registerConfigured takes the dimension id from the named field on the legacy ExtraUtils
        // class; a null result skips terrain, the listing and the id below.
        LegacyDimensions.Definition deepDark =
            services.dimensions().registerConfigured("extrautils:deep_dark",
                owner, "underdarkDimID", "minecraft:plains");
        if (deepDark != null) {
            // Only the deep dark has terrain() called on its host key; the last millennium is just
            // listed.
            services.dimensions().terrain(deepDark.hostKey());
            dimensions.add(deepDark.hostKey());
        }
        LegacyDimensions.Definition lastMillennium =
            services.dimensions().registerConfigured("extrautils:last_millennium",
                owner, "endoftimeDimID", "minecraft:plains");
        if (lastMillennium != null) dimensions.add(lastMillennium.hostKey());
        ExtraUtilitiesTravel.install(services,
            deepDark == null ? 0 : deepDark.legacyId(),
            lastMillennium == null ? 0 : lastMillennium.legacyId());
        // Flight and trading post install with the context loader switched to this adapter's
        // loader, and the finally block restores the previous loader even if an install throws.
        Thread current = Thread.currentThread();
        ClassLoader previousLoader = current.getContextClassLoader();
        try {
            current.setContextClassLoader(ExtraUtilitiesAdapter.class.getClassLoader());
            ExtraUtilitiesFlight.install(services);
            ExtraUtilitiesTradingPost.install(services);
        } finally {
            current.setContextClassLoader(previousLoader);
        }
        // The dimensions list holds host keys only for the dimensions that registered, so it may
        // be empty.
        return Map.of("status", "READY", "dimensions", dimensions);
    }
}
