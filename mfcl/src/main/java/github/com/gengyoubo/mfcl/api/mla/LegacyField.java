package github.com.gengyoubo.mfcl.api.mla;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Binds an accessor method to a legacy field by name; the descriptor is optional. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LegacyField {
    String name();

    String descriptor() default "";

    boolean isStatic() default false;
}
