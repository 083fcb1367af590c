package github.com.gengyoubo.mfcl.internal.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import github.com.gengyoubo.mfcl.api.LegacyRedirects;
import github.com.gengyoubo.mfcl.api.spi.LegacyRedirectProvider;

import org.junit.jupiter.api.Test;

/** A redirect as an addon registers it, found through ServiceLoader, reached from a rewritten call site. */
class ApiRedirectsTest {
    /** Stands in for the legacy method that a call site redirects. */
    public static final class Target {
        public static int twice(int value) {
            return 2 * value;
        }
    }

    /** The addon's provider: calls in legacy.mod. run twice with one more and get ten times the result. */
    public static final class Raising implements LegacyRedirectProvider {
        @Override
        public void register(LegacyRedirects redirects) {
            redirects.redirect(Target.class.getName(), "twice", "(I)I", "legacy.mod.",
                    call -> (Integer) call.proceed((Integer) call.arguments()[0] + 1) * 10);
        }
    }

    @Test
    void collectedHandlersWrapTheTargetOnlyWhileARuntimeIsOpen() throws Throwable {
        ApiRedirects.collect();
        int site = github.com.gengyoubo.mfcl.bridge.LegacyRedirects.site("legacy.mod.",
                Target.class.getName().replace('.', '/'), "twice", "(I)I");
        Object[] arguments = {3};

        assertEquals(6, github.com.gengyoubo.mfcl.bridge.LegacyRedirects.dispatch(site, getClass(), arguments));
        LegacyApiRuntime runtime = LegacyApiRuntimeTest.runtime();
        ApiRuntimeProvider.publish(runtime);
        try {
            assertEquals(80, github.com.gengyoubo.mfcl.bridge.LegacyRedirects.dispatch(site, getClass(), arguments));
        } finally {
            runtime.close();
        }
    }
}
