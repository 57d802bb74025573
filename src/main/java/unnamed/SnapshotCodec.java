package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The tagged binary form of the app's model objects (patterns, their steps and parameters) inside
 * its files. An object is written as its fields, each a tagged value in the order of its kind's
 * field names; the names of a kind are written once, where the file first holds an object of it,
 * so a reader fills the fields of a fresh object of the same kind by name and skips what it does
 * not know. Arrays of primitives are written packed, and an element of an object array that is
 * written like the one before it is written as REPEAT, so a file's size follows what it holds (the
 * untouched steps of a new pattern take a byte each). Objects of the running engine (the
 * sequencer, its tracks, the audio host) are left out; an object already written is written as
 * SHARED with its number, so the fields that share it share it again when read.
 */
public abstract class SnapshotCodec {
    public static final int NULL = 0, BOOLEAN = 1, BYTE = 2, SHORT = 3, CHAR = 4, INT = 5, LONG = 6, FLOAT = 7,
            DOUBLE = 8, STRING = 9, ARRAY = 10, OBJECT = 11, SKIPPED = 12, LIST = 13, PRIMITIVES = 14, REPEAT = 15,
            SHARED = 16;
    /** the primitive kinds by tag, BOOLEAN to DOUBLE */
    public static final Class<?>[] PRIMITIVE = {null, boolean.class, byte.class, short.class, char.class, int.class,
            long.class, float.class, double.class};
    public static final Class<?>[] BOXED = {null, Boolean.class, Byte.class, Short.class, Character.class, Integer.class,
            Long.class, Float.class, Double.class};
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

    /**
     * What a file written so far holds: the objects and the kinds whose field names it has given,
     * each numbered in that order.
     */
    public static class Written {
        public final IdentityHashMap<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
        public final IdentityHashMap<Class<?>, Integer> kinds = new IdentityHashMap<Class<?>, Integer>();
    }

    public static void write(DataOutputStream out, Object value, Written written) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (Arrays.asList(BOXED).contains(value.getClass())) {
            out.writeByte(Arrays.asList(BOXED).indexOf(value.getClass()));
            writePrimitive(out, value);
        } else if (value instanceof String) {
            out.writeByte(STRING);
            out.writeUTF((String) value);
        } else if (value.getClass().getComponentType() != null && value.getClass().getComponentType().isPrimitive()) {
            int length = Array.getLength(value);
            out.writeByte(PRIMITIVES);
            out.writeByte(Arrays.asList(PRIMITIVE).indexOf(value.getClass().getComponentType()));
            out.writeInt(length);
            for (int i = 0; i < length; i++) {
                writePrimitive(out, Array.get(value, i));
            }
        } else if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            out.writeByte(ARRAY);
            out.writeInt(length);
            byte[] before = null;
            for (int i = 0; i < length; i++) {
                ByteArrayOutputStream element = new ByteArrayOutputStream();
                write(new DataOutputStream(element), Array.get(value, i), written);
                byte[] bytes = element.toByteArray();
                if (Arrays.equals(bytes, before)) {
                    out.writeByte(REPEAT);
                } else {
                    out.write(bytes);
                }
                before = bytes;
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.writeByte(LIST);
            out.writeInt(list.size());
            for (Object item : list) {
                write(out, item, written);
            }
        } else if (written.objects.containsKey(value)) {
            out.writeByte(SHARED);
            out.writeInt(written.objects.get(value));
        } else if (isLive(value) || value.getClass().getName().startsWith("java.")
                || value.getClass().getName().startsWith("android.")) {
            out.writeByte(SKIPPED);
        } else {
            written.objects.put(value, written.objects.size());
            out.writeByte(OBJECT);
            ArrayList<Field> fields = fields(value.getClass());
            Integer kind = written.kinds.get(value.getClass());
            // a kind the file does not hold yet takes the next number and gives its names
            out.writeShort(kind != null ? kind : written.kinds.size());
            if (kind == null) {
                written.kinds.put(value.getClass(), written.kinds.size());
                out.writeUTF(value.getClass().getName());
                out.writeInt(fields.size());
                for (Field field : fields) {
                    out.writeUTF(field.getName());
                }
            }
            for (Field field : fields) {
                try {
                    write(out, field.get(value), written);
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    public static void writePrimitive(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Boolean) {
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Byte) {
            out.writeByte((Byte) value);
        } else if (value instanceof Short) {
            out.writeShort((Short) value);
        } else if (value instanceof Character) {
            out.writeChar((Character) value);
        } else if (value instanceof Integer) {
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeLong((Long) value);
        } else if (value instanceof Float) {
            out.writeFloat((Float) value);
        } else {
            out.writeDouble((Double) value);
        }
    }

    /** A kind a file names: its name, its field names, and the fields of ours that they fill. */
    public static class Kind {
        public String name;
        public String[] names;
        public Field[] fields;
    }

    /**
     * A file being read: the kinds it has named and the objects it has held so far, and the bytes
     * of the array elements being read, kept so that an element written as REPEAT is read again
     * from those of the one before.
     */
    public static class Input extends FilterInputStream {
        public final DataInputStream data = new DataInputStream(this);
        public final ArrayList<Kind> kinds;
        public final ArrayList<Object> objects;
        public final ArrayList<ByteArrayOutputStream> kept = new ArrayList<ByteArrayOutputStream>();

        public Input(InputStream in, ArrayList<Kind> kinds, ArrayList<Object> objects) {
            super(in);
            this.kinds = kinds;
            this.objects = objects;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            for (int i = 0; b >= 0 && i < kept.size(); i++) {
                kept.get(i).write(b);
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int count = super.read(b, off, len);
            for (int i = 0; count > 0 && i < kept.size(); i++) {
                kept.get(i).write(b, off, count);
            }
            return count;
        }
    }

    public static Object read(DataInputStream in, Class<?> type, Object current) throws IOException {
        return read(new Input(in, new ArrayList<Kind>(), new ArrayList<Object>()), type, current);
    }

    /**
     * Reads one tagged value. Objects and arrays are read into current where it is of the same
     * kind, so objects the file does not describe keep what they hold; otherwise they are made new
     * as type (the declared type) allows. A value that fits nowhere is read and dropped (null).
     */
    public static Object read(Input input, Class<?> type, Object current) throws IOException {
        return value(input, input.data.readByte(), type, current);
    }

    /** The value of tag, read as read does. */
    public static Object value(Input input, int tag, Class<?> type, Object current) throws IOException {
        DataInputStream in = input.data;
        switch (tag) {
            case NULL:
            case SKIPPED:
                return tag == NULL ? null : current;
            case SHARED: {
                int number = in.readInt();
                if (number < 0 || number >= input.objects.size()) {
                    throw new IOException("Damaged file: unknown object " + number);
                }
                return input.objects.get(number);
            }
            case BOOLEAN:
            case BYTE:
            case SHORT:
            case CHAR:
            case INT:
            case LONG:
            case FLOAT:
            case DOUBLE:
                return readPrimitive(in, tag);
            case STRING:
                return in.readUTF();
            case PRIMITIVES: {
                int kind = in.readByte();
                if (kind < BOOLEAN || kind > DOUBLE) {
                    throw new IOException("Damaged file: unknown kind " + kind);
                }
                int length = length(in);
                Class<?> component = PRIMITIVE[kind];
                Object array = current != null && current.getClass().getComponentType() == component
                        && Array.getLength(current) == length ? current : Array.newInstance(component, length);
                for (int i = 0; i < length; i++) {
                    Array.set(array, i, readPrimitive(in, kind));
                }
                return array;
            }
            case ARRAY: {
                int length = length(in);
                Class<?> component = type != null && type.isArray() ? type.getComponentType() : null;
                Object array = current != null && current.getClass().isArray() && Array.getLength(current) == length
                        ? current : component != null ? Array.newInstance(component, length) : null;
                byte[] before = null;
                for (int i = 0; i < length; i++) {
                    // an element the file describes is read into the element at that place, if any
                    Object old = current != null && current.getClass().isArray() && i < Array.getLength(current)
                            ? Array.get(current, i) : null;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    input.kept.add(bytes);
                    Object item;
                    try {
                        int elementTag = in.readByte();
                        if (elementTag != REPEAT) {
                            item = value(input, elementTag, component, old);
                        } else if (before != null) {
                            item = read(new Input(new ByteArrayInputStream(before), input.kinds, input.objects), component, old);
                            bytes.reset();
                            bytes.write(before);
                        } else {
                            throw new IOException("Damaged file: nothing to repeat");
                        }
                    } finally {
                        input.kept.remove(bytes);
                    }
                    before = bytes.toByteArray();
                    if (array != null && (item != null || before[0] == NULL) && fits(component, item)) {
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
                    int itemTag = in.readByte();
                    Object item = value(input, itemTag, null, i < list.size() ? list.get(i) : null);
                    // a null the file holds keeps its place; an item that fits nowhere is dropped
                    if (item != null || itemTag == NULL) {
                        items.add(item);
                    }
                }
                list.clear();
                list.addAll(items);
                return list;
            }
            case OBJECT: {
                int number = in.readUnsignedShort();
                if (number > input.kinds.size()) {
                    throw new IOException("Damaged file: unknown kind " + number);
                }
                if (number == input.kinds.size()) {
                    // the first object of a kind: its name and field names come first
                    Kind kind = new Kind();
                    kind.name = in.readUTF();
                    kind.names = new String[length(in)];
                    for (int i = 0; i < kind.names.length; i++) {
                        kind.names[i] = in.readUTF();
                    }
                    input.kinds.add(kind);
                }
                Kind kind = input.kinds.get(number);
                // an enum constant is never filled; the one its name gives is found after its fields
                Object target = current != null && !(current instanceof Enum) && current.getClass().getName().equals(kind.name) ? current : create(kind.name, type);
                int index = input.objects.size();
                input.objects.add(target);
                if (target != null && kind.fields == null) {
                    kind.fields = new Field[kind.names.length];
                    for (int i = 0; i < kind.names.length; i++) {
                        kind.fields[i] = field(target.getClass(), kind.names[i]);
                    }
                }
                Object name = null;
                for (int i = 0; i < kind.names.length; i++) {
                    Field field = target == null ? null : kind.fields[i];
                    try {
                        Object old = field != null ? field.get(target) : null;
                        int fieldTag = in.readByte();
                        Object value = value(input, fieldTag, field != null ? field.getType() : null, old);
                        if (field != null && value != old && (value != null || fieldTag == NULL)
                                && fits(field.getType(), value)) {
                            field.set(target, value);
                        }
                        if (target == null && kind.names[i].equals("name")) {
                            name = value;
                        }
                    } catch (IllegalAccessException e) {
                        throw new IOException(e);
                    }
                }
                if (target == null && name != null && (target = constant(kind.name, name)) != null) {
                    input.objects.set(index, target);
                }
                return target;
            }
            default:
                throw new IOException("Damaged file: unknown tag " + tag);
        }
    }

    public static Object readPrimitive(DataInputStream in, int kind) throws IOException {
        switch (kind) {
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
            default:
                return in.readDouble();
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
     * A new object of the named kind, or null, also where type (the declared type, if known) cannot
     * hold it. Without a no-argument constructor the one with the fewest parameters gets zeros,
     * false and nulls; the fields read afterwards replace what it made.
     */
    public static Object create(String name, Class<?> type) {
        try {
            Constructor<?> best = null;
            Class<?> kind = storedKind(name);
            if (kind == null || type != null && !type.isAssignableFrom(kind)) {
                return null;
            }
            for (Constructor<?> constructor : kind.getDeclaredConstructors()) {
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

    /** The named kind if write could have stored objects of it, else null; it is not initialized here. */
    private static Class<?> storedKind(String name) throws ClassNotFoundException {
        if (name.startsWith("java.") || name.startsWith("android.")) {
            return null;
        }
        Class<?> kind = Class.forName(name, false, SnapshotCodec.class.getClassLoader());
        for (Class<?> type = kind; type != null; type = type.getSuperclass()) {
            if (Arrays.asList(LIVE).contains(type.getName())) {
                return null;
            }
        }
        return kind;
    }

    /** The constant of the named enum kind whose name is name, or null. */
    private static Object constant(String kind, Object name) {
        try {
            for (Class<?> type = storedKind(kind); type != null; type = type.getSuperclass()) {
                if (type.isEnum()) {
                    for (Object constant : type.getEnumConstants()) {
                        if (((Enum<?>) constant).name().equals(name)) {
                            return constant;
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // a kind this build does not have
        }
        return null;
    }
}
