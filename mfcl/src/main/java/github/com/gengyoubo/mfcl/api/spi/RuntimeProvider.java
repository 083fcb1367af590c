package github.com.gengyoubo.mfcl.api.spi;

import github.com.gengyoubo.mfcl.api.LegacyModInfo;
import github.com.gengyoubo.mfcl.api.LegacyRuntime;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/** The mod's side of {@code MfclApi}, found with ServiceLoader. */
public interface RuntimeProvider {
    Optional<LegacyRuntime> current();
    Map<String, LegacyModInfo> loadedMods();
    Optional<byte[]> resource(String path);
    /** Hands the runtime to the listener once it is published; closing the result cancels that. */
    AutoCloseable whenReady(Consumer<LegacyRuntime> listener);
}
