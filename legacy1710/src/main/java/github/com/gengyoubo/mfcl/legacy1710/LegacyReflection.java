/*
 * Static replacements for reflection calls made by legacy code, with two special cases.
 * Field.modifiers, when the plain lookup misses it, is searched for in the raw array from
 * Class.getDeclaredFields0 and opened through setAccessible0, both reached through
 * ModernEnumSupport.trustedLookup. ClassLoader.defineClass(String, byte[], int, int) is never made
 * accessible here; instead, invoke sends such calls on a LegacyLaunchLoader to its
 * defineLegacyClass.
 */
package github.com.gengyoubo.mfcl.legacy1710;

import cpw.mods.fml.relauncher.ReflectionHelper;

import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyLaunchLoader;

import java.lang.invoke.MethodType;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/** Reflection facade used by legacy callers. */
public final class LegacyReflection {
    private LegacyReflection() {}

    public static java.lang.reflect.Field declaredField(Class<?> type, String name)
            throws NoSuchFieldException {
        try {
            return type.getDeclaredField(name);
        } catch (NoSuchFieldException first) {
            // Only Field.modifiers gets the fallback; any other missing field rethrows the
            // original exception, and a failure inside the fallback becomes its cause.
            if (type == Field.class && name.equals("modifiers")) {
                try {
                    Field[] fields = (Field[]) ModernEnumSupport.trustedLookup().findVirtual(
                            Class.class, "getDeclaredFields0", MethodType.methodType(Field[].class, boolean.class))
                            .invokeWithArguments(type, false);
                    for (Field field : fields) {
                        if (field.getName().equals(name)) return field;
                    }
                } catch (Throwable nested) {
                    first.initCause(nested);
                }
            }
            throw first;
        }
    }

    public static Field findField(Class<?> type, String... names) {
        // When any requested name is modifiers on Field, only that field is tried and the other
        // names are ignored; otherwise the lookup goes to ReflectionHelper.findField.
        if (type == Field.class && java.util.Arrays.asList(names).contains("modifiers")) {
            try {
                Field field = declaredField(Field.class, "modifiers");
                accessible(field, true);
                return field;
            } catch (NoSuchFieldException err) {
                throw new ReflectionHelper.UnableToFindFieldException(names, err);
            }
        }
        return ReflectionHelper.findField(type, names);
    }

    public static void accessible(java.lang.reflect.AccessibleObject object, boolean accessible) {
        // defineClass is left inaccessible and the call returns quietly; calls made through invoke
        // on a LegacyLaunchLoader reach defineLegacyClass without needing that access.
        if (object instanceof Method && legacyDefineClass((Method) object)) return;
        if (object instanceof Field && ((Field) object).getDeclaringClass() == Field.class
                && ((Field) object).getName().equals("modifiers")) {
            try {
                // setAccessible0 is called directly instead of the public setAccessible, and any
                // failure becomes an IllegalStateException.
                ModernEnumSupport.trustedLookup().findVirtual(AccessibleObject.class, "setAccessible0",
                        MethodType.methodType(boolean.class, boolean.class))
                        .invokeWithArguments(object, accessible);
                return;
            } catch (Throwable err) {
                throw new IllegalStateException("Cannot expose legacy Field.modifiers", err);
            }
        }
        object.setAccessible(accessible);
    }

    private static boolean legacyDefineClass(Method method) {
        return method.getDeclaringClass() == ClassLoader.class && method.getName().equals("defineClass")
                && java.util.Arrays.equals(method.getParameterTypes(),
                new Class<?>[]{String.class, byte[].class, int.class, int.class});
    }

    public static Object invoke(Method method, Object object, Object[] arguments)
            throws IllegalAccessException, InvocationTargetException {
        // The arguments are name, bytes, offset and length, as for defineClass; any error is
        // wrapped in an InvocationTargetException, as Method.invoke does for failures of the
        // called method.
        if (legacyDefineClass(method) && object instanceof LegacyLaunchLoader) {
            try {
                return ((LegacyLaunchLoader) object).defineLegacyClass((String) arguments[0],
                        (byte[]) arguments[1], (Integer) arguments[2], (Integer) arguments[3]);
            } catch (Throwable error) {
                throw new InvocationTargetException(error);
            }
        }
        return method.invoke(object, arguments);
    }
}
