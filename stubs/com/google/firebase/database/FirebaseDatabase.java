/*
 * Stand-in for the Firebase Realtime Database client (not the real library): it serves a JSON tree
 * read once from the file that the system property "firebase.database.file" names.
 */
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    public static final String FILE_PROPERTY = "firebase.database.file";

    private static FirebaseDatabase instance;

    private Object root;
    private DatabaseError loadError;

    private FirebaseDatabase() {
        // The real getInstance uses the default app's database and throws when no app is
        // initialised. This stub reads one local file instead, and a missing or unreadable file
        // only surfaces later, as onCancelled on the listeners.
        String file = System.getProperty(FILE_PROPERTY);
        if (file == null) {
            loadError = new DatabaseError("no database: system property " + FILE_PROPERTY + " is not set");
            return;
        }
        try (Reader reader = new FileReader(file)) {
            root = toValue(JsonParser.parseReader(reader));
        } catch (Exception e) {
            loadError = new DatabaseError("can't read database " + file + ": " + e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    DatabaseError getLoadError() {
        return loadError;
    }

    /** The value at the given path segments, null when any of them is absent. */
    Object valueAt(List<String> segments) {
        Object node = root;
        for (String segment : segments) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    /** Objects become HashMaps, whole numbers Longs, as the real client hands them out. */
    private static Object toValue(JsonElement element) {
        if (element.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                Object value = toValue(entry.getValue());
                if (value != null) {
                    map.put(entry.getKey(), value);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(toValue(item));
            }
            return list;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            double number = primitive.getAsDouble();
            return number == Math.rint(number) && !Double.isInfinite(number)
                    ? (Object) primitive.getAsLong() : (Object) number;
        }
        return primitive.getAsString();
    }
}
