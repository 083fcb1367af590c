package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Item renderers whose drawing depends on live game state, captured each time they are drawn. */
public final class LegacyDynamicItems {
    public record Drawing(List<LegacyVertexStream.Primitive> primitives,
                          List<LegacyWorldGraphics.Text> texts) {}

    public interface Renderer {
        String id();
        /** context is the original render type name, for example "EQUIPPED_FIRST_PERSON". */
        boolean supports(String item, String context);
        Optional<Drawing> capture(LegacyClientData.Stack stack, String context) throws Exception;
    }

    private final List<Renderer> renderers = new ArrayList<>();

    /** A renderer with the id of an earlier one replaces it. */
    public synchronized void register(Renderer renderer) {
        renderers.removeIf(existing -> existing.id().equals(renderer.id()));
        renderers.add(renderer);
    }

    /** The drawing of the first renderer that claims the stack in this context. */
    public Optional<Drawing> capture(LegacyClientData.Stack stack, String context) throws Exception {
        Renderer renderer;
        synchronized (this) {
            renderer = renderers.stream().filter(candidate -> candidate.supports(stack.key(), context))
                    .findFirst().orElse(null);
        }
        return renderer == null ? Optional.empty() : renderer.capture(stack, context);
    }
}
