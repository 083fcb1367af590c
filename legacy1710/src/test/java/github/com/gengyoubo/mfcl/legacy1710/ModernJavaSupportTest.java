/*
 * Each test runs a ModernEnumSupport helper, a transformer or the registration seal, and checks
 * the effect on live classes. Transformed bytes are loaded through Bytecode.define whenever they
 * must actually run.
 */
package github.com.gengyoubo.mfcl.legacy1710;

import static github.com.gengyoubo.mfcl.legacy1710.Bytecode.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.objectweb.asm.Opcodes.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

/**
 * What legacy code did through sun.reflect and Field.modifiers, run on Java 17: enum constants
 * added the way EnumHelper adds them, final fields written, reflective calls routed through
 * LegacyReflection, and the registration seal that the patched GameData checks.
 */
class ModernJavaSupportTest {
    /**
     * There is one constant, so the added BLUE takes ordinal 1.
     */
    enum Tint { RED }

    /**
     * The final field written in writesStaticFinalFields, whose Field object is also the one read
     * for modifiers in routesLegacyReflectionPastTheModuleChecks.
     */
    private static final Object HELD = new Object();

    @Test
    void addsAnEnumConstantTheWayEnumHelperDoes() throws Exception {
        // Calling valueOf here fills the enum's cached constant directory before BLUE exists; the
        // failing lookup below depends on that.
        assertSame(Tint.RED, Tint.valueOf("RED"));
        Tint blue = ModernEnumSupport.makeEnum(Tint.class, "BLUE", 1, new Class<?>[0], new Object[0]);
        assertEquals("BLUE", blue.name());
        assertEquals(1, blue.ordinal());
        // $VALUES is the array javac generates behind values(), so replacing it makes values()
        // report both constants.
        ModernEnumSupport.setFailsafeFieldValue(Tint.class.getDeclaredField("$VALUES"), null, new Tint[] {Tint.RED, blue});
        // valueOf answers from the cached directory until the cache is cleaned.
        assertThrows(IllegalArgumentException.class, () -> Tint.valueOf("BLUE"));
        ModernEnumSupport.cleanEnumCache(Tint.class);
        assertSame(blue, Tint.valueOf("BLUE"));
        assertEquals(2, Tint.values().length);
    }

    @Test
    void writesStaticFinalFields() throws Exception {
        Field held = ModernJavaSupportTest.class.getDeclaredField("HELD");
        Object replacement = new Object();
        // HELD keeps the replacement for the rest of the run. The modifiers test reads only its
        // Field object, not its value.
        ModernEnumSupport.setFailsafeFieldValue(held, null, replacement);
        assertSame(replacement, held.get(null));
    }

    @Test
    void routesLegacyReflectionPastTheModuleChecks() throws Exception {
        // Field.modifiers is hidden from getDeclaredField on Java 17, as legacy code did not expect.
        byte[] legacy = type("demo/Legacy", method(ACC_PUBLIC | ACC_STATIC, "modifiers", "()Ljava/lang/reflect/Field;", code -> {
            code.visitLdcInsn(Type.getType(Field.class));
            code.visitLdcInsn("modifiers");
            code.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getDeclaredField", "(Ljava/lang/String;)Ljava/lang/reflect/Field;", false);
            // DUP keeps a copy of the Field for ARETURN after setAccessible consumes one.
            code.visitInsn(DUP);
            code.visitInsn(ICONST_1);
            code.visitMethodInsn(INVOKEVIRTUAL, "java/lang/reflect/Field", "setAccessible", "(Z)V", false);
            code.visitInsn(ARETURN);
        }));
        // Loaded unchanged in a fresh loader, the method fails inside getDeclaredField, and
        // reflection wraps that NoSuchFieldException.
        Method original = define(legacy).loadClass("demo.Legacy").getMethod("modifiers");
        InvocationTargetException refused = assertThrows(InvocationTargetException.class, () -> original.invoke(null));
        assertInstanceOf(NoSuchFieldException.class, refused.getCause());

        byte[] routed = new LegacyReflectionTransformer().transform("demo.Legacy", "demo.Legacy", legacy);
        // A second loader is needed because the first already defines demo.Legacy.
        Field modifiers = (Field) define(routed).loadClass("demo.Legacy").getMethod("modifiers").invoke(null);
        assertEquals("modifiers", modifiers.getName());
        // getInt on the modifiers Field, applied to the Field of HELD, reads its modifier bits:
        // PRIVATE 2 + STATIC 8 + FINAL 16 = 26.
        assertEquals(Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL, modifiers.getInt(ModernJavaSupportTest.class.getDeclaredField("HELD")));
    }

    @Test
    void sealsLegacyRegistrationAfterInitialization() throws Exception {
        byte[] gameData = type("cpw/mods/fml/common/registry/GameData", stub(ACC_PUBLIC | ACC_STATIC, "registerItem", "()I"));
        byte[] patched = new ModernJavaTransformer().transform("cpw.mods.fml.common.registry.GameData", "cpw.mods.fml.common.registry.GameData", gameData);
        Method register = define(patched).loadClass("cpw.mods.fml.common.registry.GameData").getMethod("registerItem");
        // Before the seal, the patched method still runs its stub body and returns 0.
        assertEquals(0, register.invoke(null));
        LegacyRegistrationSeal.seal();
        // Called again after seal, the same method fails with IllegalStateException, wrapped by
        // reflection.
        assertInstanceOf(IllegalStateException.class, assertThrows(InvocationTargetException.class, () -> register.invoke(null)).getCause());
    }
}
