/*
 * Implements the Cast contract for a binary packed message format. Decoding wraps the bytes in a
 * stream unpacker, reads values with MessageReader and converts them to the requested types
 * through Converter. Encoding writes either one value or each array element with MessageWriter.
 * Streams and writers are closed in finally blocks, and close errors are ignored.
 */
package app.auth;

import com.selrovel.idl.Converter;
import com.selrovel.idl.MessageReader;
import com.selrovel.idl.MessageWriter;
import com.selrovel.pack.common.Cast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PackCast implements Cast {

    @Override
    public Object cast(byte[] bytes, Type t) throws IOException, Exception {
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(bytes);
            MessageReader reader = new MessageReader(
                    new StreamUnpacker(byteArrayInputStream, bytes.length));
            // Only the first packed value is read; any bytes after it are left unread.
            return Converter.castByType(t, reader.getNextValue());
        } finally {
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public Object[] cast(byte[] bytes, Type[] ts) throws Exception {
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(bytes);
            MessageReader reader = new MessageReader(
                    new StreamUnpacker(byteArrayInputStream, bytes.length));
            List<Object> oriParameters = new ArrayList<Object>();

            // Every packed value is read, so the argument count is whatever the sender wrote; for
            // example, three values against two types fails below.
            while (reader.hasMore()) {
                oriParameters.add(reader.getNextValue());
            }

            // A count mismatch fails with a generic exception rather than truncating or padding
            // the arguments.
            if (oriParameters.size() != ts.length) {
                throw new Exception("pack error");
            }

            return Converter.batchCast(ts, oriParameters.toArray());
        } finally {
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (Exception e) {
                }
            }
        }

    }

    @Override
    public byte[] cast(Object value, boolean arrayMode)
            throws IOException, Exception {
        MessageWriter packWriter = null;
        try {
            packWriter = new MessageWriter();

            // In array mode the value is written as one packed item even when it is an array.
            // Otherwise an array is flattened into consecutive items, so [a, b] becomes two values
            // that the multi-type cast above reads back as two arguments.
            if (arrayMode) {
                packWriter.write(value);
            } else {
                // Outside array mode, a null value throws NullPointerException here.
                Class<?> clazz = value.getClass();
                if (!clazz.isArray()) {
                    packWriter.write(value);
                } else {
                    int len = Array.getLength(value);

                    for (int i = 0; i < len; i++) {
                        // Array.get boxes primitive elements, so the elements of an int[] are
                        // written as Integer objects.
                        Object arrayItem = Array.get(value, i);
                        packWriter.write(arrayItem);
                    }
                }
            }

            return packWriter.toByteArray();
        } finally {
            if (packWriter != null) {
                try {
                    packWriter.close();
                } catch (Exception e) {
                }
            }
        }

    }

}
