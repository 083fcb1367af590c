/*
 * Contract for adapters that prepare the legacy loader before boot and then expose named objects
 * once services exist.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

public interface LegacyModAdapter {
  String id();

  boolean supports(Set<String> containedModIds);

  default void beforeBoot(ClassLoader legacyLoader) throws Exception {
  }

  Map<String, Object> initialize(LegacyServices services) throws Exception;

  default void installClient() {
  }

  /**
   * Registers each named adapter, in order, through the loader's public
   * registerBytecodeAdapter(String).
   */
  static void registerBytecodeAdapters(ClassLoader legacyLoader, String... adapterNames) throws Exception {
    Method register = legacyLoader.getClass().getMethod("registerBytecodeAdapter", String.class);
    for (String adapterName : adapterNames) {
      register.invoke(legacyLoader, adapterName);
    }
  }
}
