// Stand-in for the Taurus framework's object: named int and string values. write/read carry it
// over the stand-in client's wire.
package com.taurus.core.entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class TObject implements ITObject {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public static TObject newInstance() { return new TObject(); }

    @Override
    public int getInt(String key) { return ((Number) values.get(key)).intValue(); }

    @Override
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public void putInt(String key, int value) { values.put(key, value); }

    @Override
    public void putString(String key, String value) { values.put(key, value); }

    @Override
    public boolean containsKey(String key) { return values.containsKey(key); }

    /** Writes the count, then per entry the key, a type byte ('i' or 's') and the value. */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            out.writeUTF(entry.getKey());
            if (entry.getValue() instanceof Integer) {
                out.writeByte('i');
                out.writeInt((Integer) entry.getValue());
            } else {
                out.writeByte('s');
                out.writeUTF(String.valueOf(entry.getValue()));
            }
        }
    }

    public static TObject read(DataInputStream in) throws IOException {
        TObject object = new TObject();
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            if (in.readByte() == 'i') {
                object.putInt(key, in.readInt());
            } else {
                object.putString(key, in.readUTF());
            }
        }
        return object;
    }

    @Override
    public String toString() { return values.toString(); }
}
