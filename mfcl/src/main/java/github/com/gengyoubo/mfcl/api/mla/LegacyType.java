package github.com.gengyoubo.mfcl.api.mla;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a legacy-compatible type.
 *
 * <p>The optional {@link #value()} provides the type's string identifier, and
 * {@link #type()} optionally links the annotated class to a legacy class.</p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LegacyType {

    /**
     * The type's string identifier.
     *
     * @return the type's key, or an empty string when unset
     */
    String value() default "";

    /**
     * Optional legacy class linked to this type; {@code void.class} when unset.
     */
    Class<?> type() default void.class;
}
