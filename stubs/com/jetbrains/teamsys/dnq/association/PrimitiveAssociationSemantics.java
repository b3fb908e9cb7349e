// Stand-in for the host server's property access: reads and writes entity properties and blobs.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.database.TransientEntityImpl;
import jetbrains.exodus.entitystore.Entity;

public class PrimitiveAssociationSemantics {
    @SuppressWarnings("unchecked")
    public static <T> T get(Entity e, String prop, Class<T> type, T nullValue) {
        Object v = e == null ? null : ((TransientEntityImpl) e).getProperty(prop);
        if (v == null) v = nullValue != null || type != Boolean.class && type != boolean.class ? nullValue : Boolean.FALSE;
        return (T) v;
    }

    public static Object get(Entity e, String prop, Object nullValue) {
        Object v = e == null ? null : ((TransientEntityImpl) e).getProperty(prop);
        return v != null ? v : nullValue;
    }

    public static void set(Entity e, String prop, Comparable value, Class<?> type) {
        e.setProperty(prop, value);
    }

    public static void set(Entity e, String prop, Comparable value) {
        e.setProperty(prop, value);
    }

    public static String getBlobAsString(Entity e, String blob) {
        return e == null ? null : e.getBlobString(blob);
    }

    public static void setBlobWithFixedNewlines(Entity e, String blob, String text) {
        ((TransientEntityImpl) e).setBlobString(blob, text == null ? null : text.replace("\r\n", "\n").replace('\r', '\n'));
    }
}
