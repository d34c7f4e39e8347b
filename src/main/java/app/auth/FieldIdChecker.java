/*
 * Decides which fields take part in wire encoding. A field qualifies only when it carries FieldId
 * and is public and not static.
 */
package app.auth;

import com.selrovel.idl.FieldId;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FieldIdChecker {

    /**
     * Offers only a static check, so no instances are made.
     */
    private FieldIdChecker(){}

    public static boolean isWireField(Field field){
        if(!field.isAnnotationPresent(FieldId.class)){
           return Boolean.FALSE;
        }
        int modifies = field.getModifiers();
        // Private, protected, package-private and static fields are skipped even when they are
        // annotated.
        if(Modifier.isPublic(modifies) && !Modifier.isStatic(modifies)){
            return Boolean.TRUE;
        }else{
            return Boolean.FALSE;
        }
    }

}
