/*
 * Checks that the OpenGL backend turns a signature, a method name plus a JVM descriptor, into a
 * static method of the first listed class that declares it, and that signatures it cannot resolve
 * throw. Six calls are made and two of them throw, so the call count of 4 means failed lookups are
 * not counted.
 */
package github.com.gengyoubo.mfcl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import github.com.gengyoubo.mfcl.bridge.LegacyOpenGl;
import java.util.List;
import org.junit.jupiter.api.Test;

class ClientOpenGlBackendTest {
    @Test
    void signaturesRunTheMatchingStaticMethodOfTheFirstClassThatHasIt() throws Exception {
        ClientOpenGlBackend backend = new ClientOpenGlBackend(List.of("java.lang.Integer", "java.lang.Math", "java.lang.String"));
        assertEquals(3, backend.call("abs(I)I", new Object[] {-3}));
        assertEquals(2.5, backend.call("max(DD)D", new Object[] {1.0, 2.5}));
        assertEquals("7", backend.call("toString(I)Ljava/lang/String;", new Object[] {7}));
        assertEquals("ab", backend.call("valueOf([C)Ljava/lang/String;", new Object[] {new char[] {'a', 'b'}}));
        // Math has an abs for int, but none that returns J (long), so the whole descriptor has to
        // match, not the name alone.
        assertThrows(UnsupportedOperationException.class, () -> backend.call("abs(I)J", new Object[] {1}));
        assertThrows(UnsupportedOperationException.class, () -> backend.call("glNothing()V", new Object[0]));
        assertEquals(4L, backend.statistics().get("calls"));
        assertEquals(LegacyOpenGl.DisplayState.UNAVAILABLE, backend.displayState());
    }
}
