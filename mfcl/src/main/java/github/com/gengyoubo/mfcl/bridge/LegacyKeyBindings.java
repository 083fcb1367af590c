/*
 * Reads and drives legacy KeyBinding objects by reflection through the legacy loader, each public
 * operation running inside `services.items().inLegacy`. `modBindings` lists the bindings in the
 * settings' full binding array that no other settings field holds; `apply` writes host key codes,
 * held state and press counts onto those same handles; `postKeyInput` fires one FML KeyInputEvent
 * per change while LegacyKeyboard exposes that change; `translate` resolves keys through the
 * legacy I18n.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reflective access to original 1.7.10 {@code KeyBinding} instances. */
public final class LegacyKeyBindings {
    /**
     * `handle` is the legacy KeyBinding object itself; `apply` writes to it directly.
     */
    public record Binding(String description, String category, int defaultCode, Object handle) {}
    /**
     * `presses` is added to the binding's press counter, not assigned to it.
     */
    public record State(Binding binding, int code, boolean down, int presses) {}

    private final LegacyServices services; private final Class<?> type;
    /**
     * Resolved once in the constructor with access enabled, so `apply` can read and write them
     * directly.
     */
    private final Field keyCode, pressed, pressTime;

    public LegacyKeyBindings(LegacyServices services) throws Exception {
        this.services = services; type = services.loader().loadClass("net.minecraft.client.settings.KeyBinding");
        keyCode = accessible("field_74512_d");
        pressed = accessible("field_74513_e");
        pressTime = accessible("field_151474_i");
    }

    private Field accessible(String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name); field.setAccessible(true); return field;
    }

    /**
     * The client instance is fetched anew on each call through the static func_71410_x.
     */
    private Object client() throws Exception { return services.loader().loadClass("net.minecraft.client.Minecraft")
        .getMethod("func_71410_x").invoke(null); }

    public List<Binding> modBindings() throws Exception {
        return services.items().inLegacy(() -> {
            Object client = client(), settings = client.getClass().getField("field_71474_y").get(client);
            Set<Object> vanilla = Collections.newSetFromMap(new IdentityHashMap<>());
            // Any KeyBinding held in a single-binding field, or in an array field other than
            // field_74324_K, counts as vanilla; identity sets make `equals` overrides irrelevant.
            for (Field field : settings.getClass().getFields()) {
                if (field.getType() == type) vanilla.add(field.get(settings));
                else if (field.getType() == type.arrayType() && !field.getName().equals("field_74324_K"))
                    vanilla.addAll(Arrays.asList((Object[]) field.get(settings)));
            }
            ArrayList<Binding> result = new ArrayList<>();
            Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            // Walks field_74324_K, skipping null entries, vanilla bindings and repeats of the same
            // object.
            for (Object binding : (Object[]) settings.getClass().getField("field_74324_K").get(settings))
                if (binding != null && !vanilla.contains(binding) && seen.add(binding))
                    result.add(new Binding((String) type.getMethod("func_151464_g").invoke(binding),
                        (String) type.getMethod("func_151466_e").invoke(binding),
                        (int) type.getMethod("func_151469_h").invoke(binding), binding));
            return List.copyOf(result);
        });
    }

    public boolean apply(List<State> states, boolean inGameFocus) throws Exception {
        return services.items().inLegacy(() -> {
            boolean rebound = false, any = false;
            for (State state : states) {
                Object binding = state.binding().handle();
                // func_74508_b is called once after the loop, and only if at least one key code
                // changed.
                if (keyCode.getInt(binding) != state.code()) { keyCode.setInt(binding, state.code()); rebound = true; }
                // Without focus, each binding reads as released and its counter is reset to 0.
                // With focus, counts accumulate: counter 1 plus 2 presses gives 3, and `apply`
                // returns true.
                pressed.setBoolean(binding, inGameFocus && state.down());
                if (!inGameFocus) pressTime.setInt(binding, 0);
                else if (state.presses() > 0) { pressTime.setInt(binding, pressTime.getInt(binding) + state.presses()); any = true; }
            }
            if (rebound) type.getMethod("func_74508_b").invoke(null); // refresh original keyCode map
            Object client = client();
            // The client's focus flag is written only after every binding has been updated.
            client.getClass().getField("field_71415_G").setBoolean(client, inGameFocus);
            return any;
        });
    }

    /** Publishes an original FML {@code KeyInputEvent} for each key change. */
    public void postKeyInput(List<LegacyKeyboard.Event> changes) throws Exception {
        services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Object bus = loader.loadClass("cpw.mods.fml.common.FMLCommonHandler").getMethod("bus")
                .invoke(loader.loadClass("cpw.mods.fml.common.FMLCommonHandler").getMethod("instance").invoke(null));
            Method post = bus.getClass().getMethod("post", loader.loadClass("cpw.mods.fml.common.eventhandler.Event"));
            Constructor<?> input = loader.loadClass("cpw.mods.fml.common.gameevent.InputEvent$KeyInputEvent").getConstructor();
            for (LegacyKeyboard.Event change : changes) {
                // A Runnable cannot throw checked exceptions, so a failure is kept here and
                // rethrown after `during` has reset the keyboard state, ending the loop at the
                // first failing change.
                Exception[] failure = new Exception[1];
                LegacyKeyboard.during(change, () -> { try { post.invoke(bus, input.newInstance()); }
                    catch (Exception error) { failure[0] = error; } });
                if (failure[0] != null) throw failure[0];
            }
            return null;
        });
    }

    public Map<String, String> translate(String language, Collection<String> keys) throws Exception {
        // The language is switched before the lookups run.
        services.items().language(language);
        return services.items().inLegacy(() -> {
            Method format = services.loader().loadClass("net.minecraft.client.resources.I18n")
                .getMethod("func_135052_a", String.class, Object[].class);
            HashMap<String, String> result = new HashMap<>();
            for (String key : keys) { String text = (String) format.invoke(null, key, new Object[0]);
                // Keys whose translation is null or equal to the key itself are left out, so an
                // absent entry means untranslated.
                if (text != null && !text.equals(key)) result.put(key, text); }
            return Map.copyOf(result);
        });
    }
}
