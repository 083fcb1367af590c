package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Reads the legacy creative tabs: their labels, looks, icon and listed stacks. */
public final class LegacyCreativeTabs {
    /**
     * key is "namespace:label": "minecraft" for the builtin tabs, else the namespace of the first
     * custom item the tab lists ("legacy" when it lists none).
     */
    public record Tab(String key, String label, String nameKey, boolean builtin,
                      LegacyClientData.Stack icon, List<LegacyClientData.Stack> contents,
                      boolean showTitle, boolean scroll, boolean searchBar, int searchWidth) {}

    private LegacyCreativeTabs() {}

    /**
     * A tab is builtin when its class belongs to the legacy game itself. Custom tabs list only the
     * customItems keys; builtin tabs list all they show.
     */
    public static List<Tab> read(LegacyClientData data, Set<String> customItems) throws Exception {
        return data.inLegacy(() -> {
            ClassLoader loader = data.loader();
            Class<?> type = loader.loadClass("net.minecraft.creativetab.CreativeTabs");
            List<Tab> tabs = new ArrayList<>();
            for (Object tab : (Object[]) type.getField("field_78032_a").get(null)) {
                if (tab == null) continue;
                String label = (String) type.getMethod("func_78013_b").invoke(tab);
                boolean builtin = tab.getClass().getName().startsWith("net.minecraft.");
                // The tab lists what it shows itself.
                List<Object> listed = new ArrayList<>();
                type.getMethod("func_78018_a", List.class).invoke(tab, listed);
                List<LegacyClientData.Stack> contents = new ArrayList<>();
                for (Object stack : listed) {
                    LegacyClientData.Stack snapshot = data.snapshot(stack);
                    if (builtin || customItems.contains(snapshot.key())) contents.add(snapshot);
                }
                Object icon = type.getMethod("func_151244_d").invoke(tab);
                String namespace = builtin ? "minecraft" : contents.isEmpty() ? "legacy"
                        : contents.get(0).key().substring(0, Math.max(0, contents.get(0).key().indexOf(':')));
                tabs.add(new Tab((namespace.isEmpty() ? "legacy" : namespace) + ":" + label, label,
                        (String) type.getMethod("func_78024_c").invoke(tab), builtin,
                        icon == null ? null : data.snapshot(icon), List.copyOf(contents),
                        (Boolean) type.getMethod("func_78019_g").invoke(tab),
                        (Boolean) type.getMethod("func_78017_i").invoke(tab),
                        (Boolean) type.getMethod("hasSearchBar").invoke(tab),
                        (Integer) type.getMethod("getSearchbarWidth").invoke(tab)));
            }
            return List.copyOf(tabs);
        });
    }
}
