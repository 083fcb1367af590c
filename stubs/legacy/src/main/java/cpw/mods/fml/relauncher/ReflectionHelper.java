// Stand-in for Forge 1.7.10's ReflectionHelper: finds a declared field under the first name that matches.
package cpw.mods.fml.relauncher;

import java.lang.reflect.Field;
import java.util.Arrays;

public class ReflectionHelper {
    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(String[] fieldNames, Exception failure) {
            super("Cannot find any of the fields " + Arrays.toString(fieldNames), failure);
        }
    }

    public static Field findField(Class<?> type, String... fieldNames) {
        Exception failure = null;
        for (String name : fieldNames) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (Exception missing) {
                failure = missing;
            }
        }
        throw new UnableToFindFieldException(fieldNames, failure);
    }
}
