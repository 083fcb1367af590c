/*
 * Reads and drives legacy key bindings through reflection, running each legacy call inside
 * services.items().inLegacy. The constructor loads KeyBinding and opens its code, pressed and
 * press-time fields once. modBindings finds bindings that no settings field holds directly. apply
 * writes host key states into bindings, and postKeyInput posts a key-input event on the FML bus.
 * translate formats language keys with the legacy I18n after switching the language.
 */
package github.com.gengyoubo.mfcl.bridge;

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

public final class LegacyKeyBindings {
  private final LegacyServices services;
  private final Class<?> type;
  private final Field keyCode;
  private final Field pressed;
  private final Field pressTime;

  public record Binding(String description, String category, int defaultCode, Object handle) {}
  public record State(Binding binding, int code, boolean down, int presses) {}

  public LegacyKeyBindings(LegacyServices services) throws Exception {
    this.services = services;
    this.type = services.loader().loadClass("net.minecraft.client.settings.KeyBinding");
    this.keyCode = accessible("field_74512_d");
    this.pressed = accessible("field_74513_e");
    this.pressTime = accessible("field_151474_i");
  }

  private Field accessible(String name) throws NoSuchFieldException {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  private Object client() throws Exception {
    return services.loader().loadClass("net.minecraft.client.Minecraft").getMethod("func_71410_x").invoke(null);
  }

  /**
   * A binding counts as vanilla when a public settings field holds it, either as a single
   * KeyBinding or inside a KeyBinding array other than field_74324_K. What remains of the
   * field_74324_K array, without nulls, is returned in order.
   */
  public List<Binding> modBindings() throws Exception {
    return services.items().inLegacy(() -> {
      Object client = client();
      Object settings = client.getClass().getField("field_71474_y").get(client);
      // Identity sets are used, so membership depends on the object itself and not on any equals
      // override.
      Set<Object> vanilla = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
      for (Field field : settings.getClass().getFields()) {
        if (field.getType() == type) vanilla.add(field.get(settings));
        else if (field.getType() == type.arrayType() && !field.getName().equals("field_74324_K")) vanilla.addAll(Arrays.asList((Object[]) field.get(settings)));
      }
      ArrayList<Binding> result = new ArrayList<Binding>();
      Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
      for (Object binding : (Object[]) settings.getClass().getField("field_74324_K").get(settings)) {
        // seen.add returns false for an object already listed, so a binding that appears twice in
        // the array is returned once.
        if (binding != null && !vanilla.contains(binding) && seen.add(binding)) {
          result.add(new Binding((String) type.getMethod("func_151464_g").invoke(binding), (String) type.getMethod("func_151466_e").invoke(binding), ((Integer) type.getMethod("func_151469_h").invoke(binding)).intValue(), binding));
        }
      }
      return List.copyOf(result);
    });
  }

  /**
   * Returns true only if at least one state added presses while the game has focus.
   */
  public boolean apply(final List<State> states, final boolean inGameFocus) throws Exception {
    return services.items().inLegacy(() -> {
      boolean rebound = false;
      boolean any = false;
      for (State state : states) {
        Object binding = state.binding().handle();
        // Codes are written only when they differ, and rebound records whether any did.
        if (keyCode.getInt(binding) != state.code()) {
          keyCode.setInt(binding, state.code());
          rebound = true;
        }
        pressed.setBoolean(binding, inGameFocus && state.down());
        // Without focus, keys read as released and pending press counts are cleared. With focus,
        // presses are added to the existing counter: 1 pending plus 2 new gives 3.
        if (!inGameFocus) pressTime.setInt(binding, 0);
        else if (state.presses() > 0) {
          pressTime.setInt(binding, pressTime.getInt(binding) + state.presses());
          any = true;
        }
      }
      // The static refresh is called once after the loop, and only if some code changed.
      if (rebound) type.getMethod("func_74508_b").invoke(null);
      Object client = client();
      client.getClass().getField("field_71415_G").setBoolean(client, inGameFocus);
      return any;
    });
  }

  public void postKeyInput() throws Exception {
    services.items().inLegacy(() -> {
      ClassLoader legacy = services.loader();
      Object bus = legacy.loadClass("cpw.mods.fml.common.FMLCommonHandler").getMethod("bus").invoke(
        legacy.loadClass("cpw.mods.fml.common.FMLCommonHandler").getMethod("instance").invoke(null));
      Class<?> event = legacy.loadClass("cpw.mods.fml.common.eventhandler.Event");
      bus.getClass().getMethod("post", event).invoke(bus,
        legacy.loadClass("cpw.mods.fml.common.gameevent.InputEvent$KeyInputEvent").getConstructor().newInstance());
      return null;
    });
  }

  /**
   * The language is set before entering the legacy context. Keys that format to null or back to
   * themselves are left out, so the immutable result holds only translated keys.
   */
  public Map<String, String> translate(String language, Collection<String> keys) throws Exception {
    services.items().language(language);
    return services.items().inLegacy(() -> {
      Method format = services.loader().loadClass("net.minecraft.client.resources.I18n").getMethod("func_135052_a", String.class, Object[].class);
      HashMap<String, String> result = new HashMap<String, String>();
      for (String key : keys) {
        String text = (String) format.invoke(null, key, new Object[0]);
        if (text != null && !text.equals(key)) result.put(key, text);
      }
      return Map.copyOf(result);
    });
  }
}
