/*
 * Stand-in for org.litepal.annotation.Column (LitePal, not served): column options of a model
 * field, applied when the stand-in creates the model's table.
 */
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /** Value the column takes when a row is inserted without it. */
    String defaultValue() default "";

    /** Whether two rows may not share a value in this column. */
    boolean unique() default false;
}
