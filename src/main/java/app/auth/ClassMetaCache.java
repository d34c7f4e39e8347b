/*
 * Builds and caches reflective metadata for each class used in wire encoding: its public instance
 * fields marked with FieldId, and whether it declares a method named decode. getMeta fills the
 * static ConcurrentHashMap on the first request for a class and serves later requests from it.
 */
package app.auth;

import com.selrovel.idl.FieldId;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ClassMetaCache {

    /**
     * Shared by all threads. Nothing shown ever removes an entry.
     */
    private static ConcurrentHashMap<Class<?>,ClassMeta> metaCache = new ConcurrentHashMap<Class<?>, ClassMeta>();

    public static class ClassMeta{
        private ClassMeta(Class<?> marshalClass,List<FieldInfo> fields,boolean canAccessDecodeMethod){
            this.marshalClass = marshalClass;
            this.fields = fields;
            this.canAccessDecode = canAccessDecodeMethod;
        }
        public Class<?> marshalClass;
        /**
         * The constructor always overwrites this default of true with its argument.
         */
        public boolean canAccessDecode = true;
        public List<FieldInfo> fields;
    }

    /**
     * If two threads ask for an uncached class at once, both may build metadata. putIfAbsent keeps
     * the first stored entry, but each caller returns the instance it built itself.
     */
    public static ClassMeta getMeta(Class<?> clazz) {
        ClassMeta classMeta = metaCache.get(clazz);
        if (null == classMeta) {
            // Only fields declared on this class are scanned, not inherited ones. Their order
            // follows getDeclaredFields, not the FieldId values.
            Field[] fields = clazz.getDeclaredFields();
            List<FieldInfo> fieldArray = new ArrayList();
            for (Field field : fields) {
                if(FieldIdChecker.isWireField(field)){
                    FieldInfo fieldInfo = new FieldInfo();
                    fieldInfo.field = field;
                    fieldInfo.fieldId = field.getAnnotation(FieldId.class).value();
                    fieldInfo.fieldClass = field.getType();
                    fieldInfo.genericType = field.getGenericType();
                    fieldArray.add(fieldInfo);
                }
            }
            boolean canAccessDecodeMethod = false;
            Method[] methods = clazz.getDeclaredMethods();
            for(Method method: methods){
                // Matches by name only, so any parameter list counts. Only methods declared on the
                // class itself are checked.
                if("decode".equals(method.getName())){
                    canAccessDecodeMethod = true;
                    break;
                }
            }

            classMeta  = new ClassMeta(clazz,fieldArray,canAccessDecodeMethod);
            metaCache.putIfAbsent(clazz, classMeta);
        }
        return classMeta;
    }
}
