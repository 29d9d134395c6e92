package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at run time so reflection can read it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RuntimeFlag {
    /**
     * Defaults to true when no value is given.
     */
    boolean value() default true;
}
