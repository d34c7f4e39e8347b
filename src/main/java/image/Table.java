/*
 * A runtime class annotation marking an entity as a table; an empty name makes TableInfo.create
 * use the lowercased simple class name.
 */
package image;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Table {

    String name() default "";

}
