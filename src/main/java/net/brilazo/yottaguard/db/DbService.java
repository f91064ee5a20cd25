package net.brilazo.yottaguard.db;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The DbService opens the db4o database with the configuration of the
 * {@link DbConfigurationBuilder} and performs the saves, queries and deletes
 * of the controllers on it. Every change is committed at once.
 *
 */
public class DbService {
    // the open database, null until a path is set and after closeDb
    private ObjectContainer db;

    // the path of the open database
    private String path;

    // the depth to which the query results are activated
    private int activationDepth;

    /**
     * Opens the database at the path. Setting the path of the open database
     * again keeps it open; another path closes it and opens the new one
     *
     * @param path
     *            the complete path where the database is stored
     */
    public synchronized void setPath(String path) {
        if (db != null && path.equals(this.path))
            return;
        closeDb();
        this.path = path;
        db = Db4oEmbedded.openFile(new DbConfigurationBuilder().getConfiguration(), path);
    }

    /**
     * Sets the depth of the object graph activated for the query results
     *
     * @param activationDepth
     *            the number of reference levels to activate
     */
    public synchronized void setActivationDepth(int activationDepth) {
        this.activationDepth = activationDepth;
    }

    /**
     * Commits and closes the database; the next setPath opens it again
     */
    public synchronized void closeDb() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Gets all the stored objects of the class
     *
     * @param cls
     *            the class of the objects, subclasses included
     * @return the objects in the order they were first stored, never null
     */
    public synchronized <T> List<T> getResults(Class<T> cls) {
        List<T> results = new ArrayList<>(db.query(cls));
        for (T result : results)
            db.activate(result, activationDepth);
        return results;
    }

    /**
     * Gets the first stored object of the class whose field has the value.
     * The values are compared as text, so "12" finds the int 12
     *
     * @return the object found, or null
     */
    public synchronized <T> T getResultById(Class<T> cls, String field, Object value) {
        for (T result : getResults(cls)) {
            if (hasValue(result, field, value))
                return result;
        }
        return null;
    }

    /**
     * Gets every stored object of the class whose field has the value
     *
     * @return an ArrayList of the objects found, empty when none matches
     */
    public synchronized <T> List<T> getResultsById(Class<T> cls, String field, Object value) {
        List<T> results = new ArrayList<>();
        for (T result : getResults(cls)) {
            if (hasValue(result, field, value))
                results.add(result);
        }
        return results;
    }

    /**
     * Gets every stored object of the class whose fields have all the values
     * of the filters (field name to value)
     *
     * @return an ArrayList of the objects found, empty when none matches
     */
    public synchronized <T> List<T> getResultsByIds(Class<T> cls, Map<String, String> filters) {
        List<T> results = new ArrayList<>();
        for (T result : getResults(cls)) {
            boolean matches = true;
            for (Map.Entry<String, String> filter : filters.entrySet())
                matches = matches && hasValue(result, filter.getKey(), filter.getValue());
            if (matches)
                results.add(result);
        }
        return results;
    }

    /**
     * Stores the object with everything it references; storing a stored
     * object again updates it
     */
    public synchronized void save(Object object) {
        db.store(object);
        db.commit();
    }

    /**
     * Stores each object of the list
     */
    public synchronized void save(List<?> objects) {
        for (Object object : objects)
            db.store(object);
        db.commit();
    }

    /**
     * Deletes all the stored objects of the class
     */
    public synchronized void delete(Class<?> cls) {
        for (Object object : db.query(cls))
            db.delete(object);
        db.commit();
    }

    /**
     * Deletes the stored object; null or an object never stored is passed over
     */
    public synchronized void deleteObject(Object object) {
        db.delete(object);
        db.commit();
    }

    /**
     * Checks the field of the object (declared in its class or a superclass)
     * against the value, comparing both as text: the int 12 has the value "12"
     * and the enum NEW has the value "NEW"
     */
    private static boolean hasValue(Object object, String fieldName, Object value) {
        for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object fieldValue = field.get(object);
                if (fieldValue == null || value == null)
                    return fieldValue == value;
                return String.valueOf(fieldValue).equals(String.valueOf(value));
            } catch (NoSuchFieldException e) {
                // declared in a superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

}
