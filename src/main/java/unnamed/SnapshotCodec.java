package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The tagged binary form of the app's model objects (patterns, their steps and parameters) inside
 * its files. An object is written as its fields, each by name with a tagged value, so a reader
 * fills the fields of a fresh object of the same kind by name and skips what it does not know.
 * Objects of the running engine (the sequencer, its tracks, the audio host) and objects already
 * written are left out.
 */
public abstract class SnapshotCodec {
    public static final int NULL = 0, BOOLEAN = 1, BYTE = 2, SHORT = 3, CHAR = 4, INT = 5, LONG = 6, FLOAT = 7,
            DOUBLE = 8, STRING = 9, ARRAY = 10, OBJECT = 11, SKIPPED = 12, LIST = 13;
    /** the running engine's kinds, by name, that a file never holds */
    public static final String[] LIVE = {"unnamed.AbstractSequencer", "unnamed.Sequencer", "unnamed.SourceHost",
            "unnamed.MixEngine", "unnamed.ParameterHolder", "unnamed.PresetFile", "unnamed.ValueLatch", "unnamed.FxProcessor",
            "java.lang.Thread"};

    public static boolean isLive(Object value) {
        for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
            for (String name : LIVE) {
                if (type.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static ArrayList<Field> fields(Class<?> type) {
        ArrayList<Field> result = new ArrayList<Field>();
        for (; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }

    public static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    public static void write(DataOutputStream out, Object value, IdentityHashMap<Object, Boolean> written)
            throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Byte) {
            out.writeByte(BYTE);
            out.writeByte((Byte) value);
        } else if (value instanceof Short) {
            out.writeByte(SHORT);
            out.writeShort((Short) value);
        } else if (value instanceof Character) {
            out.writeByte(CHAR);
            out.writeChar((Character) value);
        } else if (value instanceof Integer) {
            out.writeByte(INT);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Float) {
            out.writeByte(FLOAT);
            out.writeFloat((Float) value);
        } else if (value instanceof Double) {
            out.writeByte(DOUBLE);
            out.writeDouble((Double) value);
        } else if (value instanceof String) {
            out.writeByte(STRING);
            out.writeUTF((String) value);
        } else if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            out.writeByte(ARRAY);
            out.writeInt(length);
            for (int i = 0; i < length; i++) {
                write(out, Array.get(value, i), written);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.writeByte(LIST);
            out.writeInt(list.size());
            for (Object item : list) {
                write(out, item, written);
            }
        } else if (written.containsKey(value) || isLive(value) || value.getClass().getName().startsWith("java.")
                || value.getClass().getName().startsWith("android.")) {
            out.writeByte(SKIPPED);
        } else {
            written.put(value, Boolean.TRUE);
            out.writeByte(OBJECT);
            out.writeUTF(value.getClass().getName());
            ArrayList<Field> fields = fields(value.getClass());
            out.writeInt(fields.size());
            for (Field field : fields) {
                out.writeUTF(field.getName());
                try {
                    write(out, field.get(value), written);
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    /**
     * Reads one tagged value. Objects and arrays are read into current where it is of the same
     * kind, so objects the file does not describe keep what they hold; otherwise they are made new
     * as type (the declared type) allows. A value that fits nowhere is read and dropped (null).
     */
    public static Object read(DataInputStream in, Class<?> type, Object current) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case NULL:
            case SKIPPED:
                return tag == NULL ? null : current;
            case BOOLEAN:
                return in.readBoolean();
            case BYTE:
                return in.readByte();
            case SHORT:
                return in.readShort();
            case CHAR:
                return in.readChar();
            case INT:
                return in.readInt();
            case LONG:
                return in.readLong();
            case FLOAT:
                return in.readFloat();
            case DOUBLE:
                return in.readDouble();
            case STRING:
                return in.readUTF();
            case ARRAY: {
                int length = length(in);
                Class<?> component = type != null && type.isArray() ? type.getComponentType() : null;
                Object array = current != null && current.getClass().isArray() && Array.getLength(current) == length
                        ? current : component != null ? Array.newInstance(component, length) : null;
                for (int i = 0; i < length; i++) {
                    // an element the file describes is read into the element at that place, if any
                    Object old = current != null && current.getClass().isArray() && i < Array.getLength(current)
                            ? Array.get(current, i) : null;
                    Object item = read(in, component, old);
                    if (array != null && item != null && fits(component, item)) {
                        Array.set(array, i, item);
                    }
                }
                return array;
            }
            case LIST: {
                int size = length(in);
                List<Object> list = current instanceof List ? (List<Object>) current : new ArrayList<Object>();
                ArrayList<Object> items = new ArrayList<Object>();
                for (int i = 0; i < size; i++) {
                    Object item = read(in, null, i < list.size() ? list.get(i) : null);
                    if (item != null) {
                        items.add(item);
                    }
                }
                list.clear();
                list.addAll(items);
                return list;
            }
            case OBJECT: {
                String name = in.readUTF();
                Object target = current != null && current.getClass().getName().equals(name) ? current : create(name);
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    Field field = target == null ? null : field(target.getClass(), in.readUTF());
                    if (target == null) {
                        in.readUTF();
                    }
                    try {
                        Object old = field != null ? field.get(target) : null;
                        Object value = read(in, field != null ? field.getType() : null, old);
                        if (field != null && value != old && fits(field.getType(), value)) {
                            field.set(target, value);
                        }
                    } catch (IllegalAccessException e) {
                        throw new IOException(e);
                    }
                }
                return target;
            }
            default:
                throw new IOException("Damaged file: unknown tag " + tag);
        }
    }

    /** A count of items, each at least one byte, so no count can be larger than what is left. */
    public static int length(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("Damaged file: " + length + " items");
        }
        return length;
    }

    public static boolean fits(Class<?> type, Object value) {
        if (type == null) {
            return false;
        }
        if (value == null) {
            return !type.isPrimitive();
        }
        if (type.isPrimitive()) {
            return Array.get(Array.newInstance(type, 1), 0).getClass() == value.getClass();
        }
        return type.isInstance(value);
    }

    /**
     * A new object of the named kind, or null. Without a no-argument constructor the one with the
     * fewest parameters gets zeros, false and nulls; the fields read afterwards replace what it made.
     */
    public static Object create(String name) {
        try {
            Constructor<?> best = null;
            for (Constructor<?> constructor : Class.forName(name).getDeclaredConstructors()) {
                if (best == null || constructor.getParameterTypes().length < best.getParameterTypes().length) {
                    best = constructor;
                }
            }
            Class<?>[] types = best.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
            }
            best.setAccessible(true);
            return best.newInstance(args);
        } catch (Exception e) {
            return null;
        }
    }
}
