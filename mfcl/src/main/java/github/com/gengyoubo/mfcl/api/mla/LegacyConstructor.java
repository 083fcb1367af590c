package github.com.gengyoubo.mfcl.api.mla;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Binds an accessor method to a constructor of the legacy type; the descriptor is optional. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LegacyConstructor {
    String descriptor() default "";
}
