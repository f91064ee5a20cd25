/*
 * Stand-in for db4o, written from its callers; not the real library.
 * A small embedded object store: the whole file is read when it is opened and written anew on
 * each commit that follows a change.
 */
package com.db4o;

import com.db4o.config.CommonConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An open object file. Every object that is not a plain value (null, String, boxed primitive,
 * enum, Date) is a stored object with its own id and record: its class and its field values, or
 * the elements of its list, map or array. A reference to another object is kept as that object's
 * id, so shared references and the runtime classes behind Object, List and interface fields
 * survive. While the file is open each id has one live instance: queries return the same
 * instances, and storing an instance again updates its record.
 *
 * File layout (DataOutputStream): int last id, int record count, then for each record: int id,
 * class name, kind (O object, L list, M map, A array), int item count, and the items: a value,
 * preceded by the field name for an object; a map's items are key, value, key, value... A value
 * is a tag and then: nothing for null (N), the id of a reference (R), the time of a Date (W), the
 * class and the name of an enum (E), or the text of a String or boxed primitive (TAGS).
 * Texts are written as int byte count and UTF-8 bytes.
 */
class ObjectFile implements ObjectContainer {

    /**
     * A reference to the stored object with this id.
     */
    private static final class Ref {
        final int id;

        Ref(int id) {
            this.id = id;
        }
    }

    /**
     * The stored state of one object.
     */
    private static final class Rec {
        final String className;
        final char kind;
        final List<String> names = new ArrayList<>();
        final List<Object> values = new ArrayList<>();

        Rec(String className, char kind) {
            this.className = className;
            this.kind = kind;
        }
    }

    private static final class Results<T> extends ArrayList<T> implements ObjectSet<T> {
    }

    /**
     * The file tags of the values written as text.
     */
    private static final Map<Class<?>, Character> TAGS = Map.of(String.class, 'T', Boolean.class, 'Z',
            Character.class, 'C', Byte.class, 'B', Short.class, 'S', Integer.class, 'I', Long.class, 'J',
            Float.class, 'F', Double.class, 'D');

    private final CommonConfiguration config;
    private final File file;
    private final Map<Integer, Rec> records = new HashMap<>();
    private final Map<Integer, Object> objects = new TreeMap<>();
    private final Map<Object, Integer> ids = new IdentityHashMap<>();
    private final Map<Class<?>, Map<String, Field>> fieldsByClass = new HashMap<>();
    private int lastId;
    private boolean changed;

    ObjectFile(CommonConfiguration config, String path) {
        this.config = config;
        this.file = new File(path);
        if (file.exists())
            read();
    }

    @Override
    public synchronized void store(Object obj) {
        store(obj, Math.max(config.updateDepth(), 1), Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    @Override
    public synchronized <T> ObjectSet<T> query(Class<T> clazz) {
        Results<T> results = new Results<>();
        for (Object obj : objects.values()) {
            if (clazz.isInstance(obj))
                results.add(clazz.cast(obj));
        }
        return results;
    }

    @Override
    public synchronized void delete(Object obj) {
        delete(obj, false);
    }

    @Override
    public void activate(Object obj, int depth) {
        // stored objects are always read whole
    }

    @Override
    public synchronized void commit() {
        if (!changed)
            return;
        File folder = file.getAbsoluteFile().getParentFile();
        folder.mkdirs();
        File temp = new File(folder, file.getName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(lastId);
            out.writeInt(records.size());
            for (Map.Entry<Integer, Rec> entry : records.entrySet()) {
                Rec rec = entry.getValue();
                out.writeInt(entry.getKey());
                writeString(out, rec.className);
                out.writeByte(rec.kind);
                out.writeInt(rec.values.size());
                for (int i = 0; i < rec.values.size(); i++) {
                    if (rec.kind == 'O')
                        writeString(out, rec.names.get(i));
                    writeValue(out, rec.values.get(i));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        changed = false;
    }

    @Override
    public synchronized boolean close() {
        commit();
        return true;
    }

    /**
     * Stores the object, new ones whole and known ones to the depth, and returns its id. Lists,
     * maps and arrays pass the depth on to their elements unchanged.
     */
    private int store(Object obj, int depth, Set<Object> done) {
        Integer id = ids.get(obj);
        if (id == null) {
            id = ++lastId;
            ids.put(obj, id);
            objects.put(id, obj);
        } else if (depth <= 0) {
            return id;
        }
        if (!done.add(obj))
            return id;
        int memberDepth = isContainer(obj) ? depth
                : config.objectClass(obj.getClass()).cascadeOnUpdate() ? Integer.MAX_VALUE : depth - 1;
        records.put(id, record(obj, memberDepth, done));
        changed = true;
        return id;
    }

    private Rec record(Object obj, int depth, Set<Object> done) {
        Class<?> cls = obj.getClass();
        Rec rec;
        if (cls.isArray()) {
            rec = new Rec(cls.getName(), 'A');
            for (int i = 0; i < Array.getLength(obj); i++)
                rec.values.add(value(Array.get(obj, i), depth, done));
        } else if (obj instanceof List) {
            rec = new Rec(cls.getName(), 'L');
            for (Object element : (List<?>) obj)
                rec.values.add(value(element, depth, done));
        } else if (obj instanceof Map) {
            rec = new Rec(cls.getName(), 'M');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                rec.values.add(value(entry.getKey(), depth, done));
                rec.values.add(value(entry.getValue(), depth, done));
            }
        } else {
            rec = new Rec(cls.getName(), 'O');
            for (Field field : fields(cls).values()) {
                rec.names.add(field.getName());
                try {
                    rec.values.add(value(field.get(obj), depth, done));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return rec;
    }

    private Object value(Object value, int depth, Set<Object> done) {
        if (value instanceof Date)
            return new Date(((Date) value).getTime());
        if (value == null || value instanceof Enum || TAGS.containsKey(value.getClass()))
            return value;
        return new Ref(store(value, depth, done));
    }

    /**
     * Removes the object with its lists, maps and arrays; with cascade (or cascadeOnDelete for its
     * class) everything it reaches goes too. Objects that are not stored are passed over.
     */
    private void delete(Object obj, boolean cascade) {
        Integer id = obj == null ? null : ids.remove(obj);
        if (id == null)
            return;
        objects.remove(id);
        Rec rec = records.remove(id);
        changed = true;
        boolean members = cascade || config.objectClass(obj.getClass()).cascadeOnDelete();
        for (Object value : rec.values) {
            if (value instanceof Ref) {
                Object member = objects.get(((Ref) value).id);
                if (member != null && (members || isContainer(member)))
                    delete(member, members);
            }
        }
    }

    private static boolean isContainer(Object obj) {
        return obj instanceof List || obj instanceof Map || obj.getClass().isArray();
    }

    /**
     * Reads every record, makes one instance for each, then fills them in (maps last, once the
     * objects they hold are filled).
     */
    private void read() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            lastId = in.readInt();
            int count = in.readInt();
            for (int r = 0; r < count; r++) {
                int id = in.readInt();
                Rec rec = new Rec(readString(in), (char) in.readByte());
                int items = in.readInt();
                for (int i = 0; i < items; i++) {
                    if (rec.kind == 'O')
                        rec.names.add(readString(in));
                    rec.values.add(readValue(in));
                }
                records.put(id, rec);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            for (Map.Entry<Integer, Rec> entry : records.entrySet()) {
                Object obj = newInstance(entry.getValue());
                objects.put(entry.getKey(), obj);
                ids.put(obj, entry.getKey());
            }
            for (Map.Entry<Integer, Rec> entry : records.entrySet()) {
                if (entry.getValue().kind != 'M')
                    fill(objects.get(entry.getKey()), entry.getValue());
            }
            for (Map.Entry<Integer, Rec> entry : records.entrySet()) {
                if (entry.getValue().kind == 'M')
                    fill(objects.get(entry.getKey()), entry.getValue());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object newInstance(Rec rec) throws ReflectiveOperationException {
        Class<?> cls = classFor(rec.className);
        switch (rec.kind) {
            case 'A':
                return Array.newInstance(cls.getComponentType(), rec.values.size());
            case 'L':
                return newCollection(cls, ArrayList.class);
            case 'M':
                return newCollection(cls, HashMap.class);
            default:
                if (config.callConstructors()) {
                    try {
                        Constructor<?> constructor = cls.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        return constructor.newInstance();
                    } catch (NoSuchMethodException e) {
                        // no constructor without arguments: made without one below
                    }
                }
                Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                return unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), cls);
        }
    }

    /**
     * A new list or map of the stored class, or of the plain one where that class can't be made
     * (for example the list of Arrays.asList).
     */
    private static Object newCollection(Class<?> cls, Class<?> plain) throws ReflectiveOperationException {
        try {
            return cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return plain.getConstructor().newInstance();
        }
    }

    @SuppressWarnings("unchecked")
    private void fill(Object obj, Rec rec) throws IllegalAccessException {
        switch (rec.kind) {
            case 'A':
                for (int i = 0; i < rec.values.size(); i++)
                    Array.set(obj, i, resolve(rec.values.get(i)));
                break;
            case 'L':
                for (Object value : rec.values)
                    ((List<Object>) obj).add(resolve(value));
                break;
            case 'M':
                for (int i = 0; i < rec.values.size(); i += 2)
                    ((Map<Object, Object>) obj).put(resolve(rec.values.get(i)), resolve(rec.values.get(i + 1)));
                break;
            default:
                Map<String, Field> fields = fields(obj.getClass());
                for (int i = 0; i < rec.values.size(); i++) {
                    Field field = fields.get(rec.names.get(i));
                    if (field != null)
                        field.set(obj, resolve(rec.values.get(i)));
                }
        }
    }

    /**
     * The live instance of a reference (null once that object was deleted), or the value itself.
     */
    private Object resolve(Object value) {
        if (value instanceof Ref)
            return objects.get(((Ref) value).id);
        if (value instanceof Date)
            return new Date(((Date) value).getTime());
        return value;
    }

    /**
     * The stored fields of a class by name: all but static and transient ones, its own and its
     * superclasses' (a field hidden by a subclass field of the same name is not stored).
     */
    private Map<String, Field> fields(Class<?> cls) {
        Map<String, Field> fields = fieldsByClass.get(cls);
        if (fields == null) {
            fields = new LinkedHashMap<>();
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !fields.containsKey(field.getName())) {
                        field.setAccessible(true);
                        fields.put(field.getName(), field);
                    }
                }
            }
            fieldsByClass.put(cls, fields);
        }
        return fields;
    }

    private static Class<?> classFor(String name) throws ClassNotFoundException {
        return Class.forName(name, false, ObjectFile.class.getClassLoader());
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte('N');
        } else if (value instanceof Ref) {
            out.writeByte('R');
            out.writeInt(((Ref) value).id);
        } else if (value instanceof Enum) {
            out.writeByte('E');
            writeString(out, ((Enum<?>) value).getDeclaringClass().getName());
            writeString(out, ((Enum<?>) value).name());
        } else if (value instanceof Date) {
            out.writeByte('W');
            out.writeLong(((Date) value).getTime());
        } else {
            out.writeByte(TAGS.get(value.getClass()));
            writeString(out, String.valueOf(value));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(DataInputStream in) throws IOException {
        char tag = (char) in.readByte();
        if (tag == 'N')
            return null;
        if (tag == 'R')
            return new Ref(in.readInt());
        if (tag == 'W')
            return new Date(in.readLong());
        String text = readString(in);
        switch (tag) {
            case 'E':
                try {
                    return Enum.valueOf((Class) classFor(text), readString(in));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            case 'T':
                return text;
            case 'Z':
                return Boolean.valueOf(text);
            case 'C':
                return text.charAt(0);
            case 'B':
                return Byte.valueOf(text);
            case 'S':
                return Short.valueOf(text);
            case 'I':
                return Integer.valueOf(text);
            case 'J':
                return Long.valueOf(text);
            case 'F':
                return Float.valueOf(text);
            case 'D':
                return Double.valueOf(text);
            default:
                throw new IOException("Unknown value tag " + tag);
        }
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
