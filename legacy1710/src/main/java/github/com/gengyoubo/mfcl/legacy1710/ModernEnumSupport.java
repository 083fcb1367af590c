package github.com.gengyoubo.mfcl.legacy1710;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * What legacy EnumHelper and ObjectHolderRef did through sun.reflect and Field.modifiers, done on
 * Java 17 through the JDK's trusted lookup. ModernJavaTransformer forwards EnumHelper's makeEnum,
 * setFailsafeFieldValue and cleanEnumCache here with their own descriptors, and the bridge loads
 * this class by name.
 */
public final class ModernEnumSupport {
    private static volatile MethodHandles.Lookup trusted;

    private ModernEnumSupport() {}

    /** The lookup with full access to every member, read once from Lookup.IMPL_LOOKUP through Unsafe. */
    public static MethodHandles.Lookup trustedLookup() {
        if (trusted == null) {
            try {
                Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
                Field instance = unsafeType.getDeclaredField("theUnsafe");
                instance.setAccessible(true);
                Object unsafe = instance.get(null);
                Field lookup = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
                Object base = unsafeType.getMethod("staticFieldBase", Field.class).invoke(unsafe, lookup);
                long offset = (Long) unsafeType.getMethod("staticFieldOffset", Field.class).invoke(unsafe, lookup);
                trusted = (MethodHandles.Lookup) unsafeType.getMethod("getObject", Object.class, long.class)
                        .invoke(unsafe, base, offset);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot obtain the trusted lookup", failure);
            }
        }
        return trusted;
    }

    /** Writes the field, final or not; a null target writes a static field. */
    public static void setFailsafeFieldValue(Field field, Object target, Object value) throws Exception {
        Class<?> owner = field.getDeclaringClass();
        if (Modifier.isStatic(field.getModifiers())) {
            invoke(trustedLookup().findStaticSetter(owner, field.getName(), field.getType()), value);
        } else {
            invoke(trustedLookup().findSetter(owner, field.getName(), field.getType()), target, value);
        }
    }

    /**
     * Creates a new constant of the enum through its constructor: the name and ordinal first, then
     * the additional arguments. The constant is not yet added to the enum's values.
     */
    public static <T extends Enum<?>> T makeEnum(Class<T> enumClass, String value, int ordinal,
            Class<?>[] additionalTypes, Object[] additionalValues) throws Exception {
        Class<?>[] types = new Class<?>[additionalTypes.length + 2];
        Object[] arguments = new Object[additionalValues.length + 2];
        types[0] = String.class;
        types[1] = int.class;
        arguments[0] = value;
        arguments[1] = ordinal;
        System.arraycopy(additionalTypes, 0, types, 2, additionalTypes.length);
        System.arraycopy(additionalValues, 0, arguments, 2, additionalValues.length);
        MethodHandle constructor = trustedLookup().findConstructor(enumClass, MethodType.methodType(void.class, types));
        return enumClass.cast(invoke(constructor, arguments));
    }

    /** Drops the enum's cached constants, so values() and valueOf() see the current values array. */
    public static void cleanEnumCache(Class<?> enumClass) throws Exception {
        invoke(trustedLookup().findSetter(Class.class, "enumConstants", Object[].class), enumClass, null);
        invoke(trustedLookup().findSetter(Class.class, "enumConstantDirectory", Map.class), enumClass, null);
    }

    private static Object invoke(MethodHandle handle, Object... arguments) throws Exception {
        try {
            return handle.invokeWithArguments(arguments);
        } catch (Exception | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException(failure);
        }
    }
}
