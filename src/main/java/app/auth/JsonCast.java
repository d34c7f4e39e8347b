/*
 * Converts between JSON bytes and Java objects for the Cast interface using fastjson. A single
 * value or an ordered list of arguments is parsed against the given reflection types. An object is
 * written through a freshly configured SerializeWriter that is closed after each call.
 */
package app.auth;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.selrovel.pack.common.Cast;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

public class JsonCast implements Cast {

    /**
     * Builds a new writer for each call. It escapes slashes and tabs and turns off
     * circular-reference detection, so repeated objects are written in full rather than as
     * references. It also leaves field order unsorted.
     */
    static SerializeWriter newJsonWriter() {
        SerializeWriter writer = new SerializeWriter();
        writer.config(SerializerFeature.WriteSlashAsSpecial, true);
        writer.config(SerializerFeature.WriteTabAsSpecial, true);
        writer.config(SerializerFeature.DisableCircularReferenceDetect, true);
        writer.config(SerializerFeature.SortField, false);
        return writer;
    }

    @Override
    public Object cast(byte[] bytes, Type t) throws IOException, Exception {
        return JSON.parseObject(bytes, t);
    }

    @Override
    public Object[] cast(byte[] bytes, Type[] ts) throws IOException, Exception {
        // The whole payload must be one JSON array whose elements are matched in order to ts; new
        // String(bytes) decodes with the platform default charset.
        List<Object> objects = JSON.parseArray(new String(bytes), ts);
        return objects.toArray(new Object[objects.size()]);
    }

    @Override
    public byte[] cast(Object value, boolean arrayMode) throws IOException, Exception {
        // A null value yields an empty byte array rather than the JSON text null.
        if (value == null) {
            return new byte[0];
        } else {
            SerializeWriter jsonWriter = null;
            try {
                jsonWriter = newJsonWriter();
                JSONSerializer serializer = new JSONSerializer(jsonWriter);
                serializer.write(value);
                return jsonWriter.toBytes("UTF-8");
            } finally {
                if (jsonWriter != null) {
                    try {
                        jsonWriter.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

}
