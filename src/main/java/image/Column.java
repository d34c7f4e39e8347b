/*
 * A runtime field annotation that marks a field as a table column; ColumnInfo.fromAnnotation reads
 * every attribute.
 */
package image;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Column {

    // Marker meaning no default was given; fromAnnotation leaves defaultValue null when it sees
    // this exact string.
    String defaultValue() default "_ali_sqlite_val_";

    boolean nullable() default true;

    int order() default 0;

    boolean unique() default false;

    // Comma-separated index names; empty means none.
    String index() default "";

    String uniqueIndex() default "";

    String name() default "";

}
