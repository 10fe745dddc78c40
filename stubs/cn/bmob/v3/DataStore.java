// Stand-in for the cloud data service's client SDK: the in-memory tables behind BmobObject, BmobQuery and BmobUser.
package cn.bmob.v3;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One table per class (its simple name; BmobUser and its subclasses share "_User"), a row per object
 * keyed by the Java field names. At first use the UTF-8 JSON file named by the system property
 * "bmob.data" (if set) is loaded, e.g.
 * {"_User":[{"objectId":"u1","createdAt":"2016-05-01 10:00:00","nickName":"Ann"}],
 *  "RunTotal":[{"objectId":"r1","user":{"objectId":"u1"},"runDistance":3.5}],
 *  "OrganizeActivity":[{"objectId":"a1","activityType":"run","activityPosition":{"latitude":30.5,"longitude":114.3}}]}
 * A pointer to another object is {"objectId":...}; any other object field is in its Gson form. The
 * system property "bmob.user" is the objectId of the "_User" row signed in at first use. reset()
 * drops the tables and the signed-in user, so the next use loads both properties again.
 */
public final class DataStore {
    static final int BAD_REQUEST = 400;
    static final int NOT_FOUND = 404;
    static final Gson GSON = new Gson();
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Every table lives in static memory of this JVM and is shared by all callers until reset().
     * The real service keeps its rows on its servers, so nothing here outlives the process.
     */
    private static Map<String, List<JsonObject>> tables;
    private static String currentUserId;

    private DataStore() {
    }

    public static synchronized void reset() {
        tables = null;
        currentUserId = null;
    }

    static synchronized void load() {
        if (tables != null) {
            return;
        }
        tables = new HashMap<String, List<JsonObject>>();
        String path = System.getProperty("bmob.data");
        if (path != null && !path.isEmpty()) {
            try (Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
                JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    for (JsonElement row : entry.getValue().getAsJsonArray()) {
                        table(entry.getKey()).add(row.getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the bmob.data file " + path, e);
            }
        }
        currentUserId = System.getProperty("bmob.user");
    }

    private static List<JsonObject> table(String name) {
        load();
        List<JsonObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<JsonObject>();
            tables.put(name, rows);
        }
        return rows;
    }

    static String tableName(Class<?> type) {
        return BmobUser.class.isAssignableFrom(type) ? "_User" : type.getSimpleName();
    }

    private static JsonObject row(Class<?> type, String objectId) {
        for (JsonObject row : table(tableName(type))) {
            JsonElement id = row.get("objectId");
            if (id != null && id.getAsString().equals(objectId)) {
                return row;
            }
        }
        return null;
    }

    /** Gives obj a new objectId and the time now, and stores a copy of it. */
    static synchronized void insert(BmobObject obj) {
        // Both values are made here, whereas the real service assigns them on its server. The id
        // is the first 10 hex digits of a random UUID, and createdAt is the local clock in the
        // JVM's default time zone.
        obj.objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        obj.createdAt = DATE_FORMAT.format(new Date());
        table(tableName(obj.getClass())).add(toRow(obj));
    }

    /** Writes the non-null fields of values, but its objectId and createdAt, into the row; false when there is none. */
    static synchronized boolean update(Class<?> type, String objectId, BmobObject values) {
        JsonObject row = row(type, objectId);
        if (row == null) {
            return false;
        }
        JsonObject changes = toRow(values);
        changes.remove("objectId");
        changes.remove("createdAt");
        for (Map.Entry<String, JsonElement> entry : changes.entrySet()) {
            row.add(entry.getKey(), entry.getValue());
        }
        return true;
    }

    static synchronized <T> T get(Class<T> type, String objectId) {
        JsonObject row = row(type, objectId);
        return row == null ? null : GSON.fromJson(row, type);
    }

    static synchronized <T> List<T> find(Class<T> type, Map<String, Object> where, String order, int skip, int limit) {
        final List<JsonObject> rows = table(tableName(type));
        List<Integer> hits = new ArrayList<Integer>();
        for (int i = 0; i < rows.size(); i++) {
            if (matches(rows.get(i), where)) {
                hits.add(i);
            }
        }
        if (order != null) {
            final boolean descending = order.startsWith("-");
            final String name = descending ? order.substring(1) : order;
            // Equal values keep the stored order, reversed when descending, so "-createdAt" puts
            // the later of two saves in the same second first.
            Collections.sort(hits, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    int c = compareValues(rows.get(a).get(name), rows.get(b).get(name));
                    c = c != 0 ? c : a.compareTo(b);
                    return descending ? -c : c;
                }
            });
        }
        int from = Math.min(skip, hits.size());
        int to = limit < 0 ? hits.size() : Math.min(hits.size(), from + limit);
        List<T> result = new ArrayList<T>();
        for (Integer i : hits.subList(from, to)) {
            result.add(GSON.fromJson(rows.get(i), type));
        }
        return result;
    }

    private static boolean matches(JsonObject row, Map<String, Object> where) {
        for (Map.Entry<String, Object> condition : where.entrySet()) {
            JsonElement have = row.get(condition.getKey());
            Object want = condition.getValue();
            boolean equal;
            if (want == null) {
                equal = have == null || have.isJsonNull();
            } else if (want instanceof BmobObject) {
                String id = ((BmobObject) want).objectId;
                equal = id != null && have != null && have.isJsonObject() && have.getAsJsonObject().has("objectId")
                        && id.equals(have.getAsJsonObject().get("objectId").getAsString());
            } else {
                equal = GSON.toJsonTree(want).equals(have);
            }
            if (!equal) {
                return false;
            }
        }
        return true;
    }

    private static int compareValues(JsonElement x, JsonElement y) {
        boolean xNull = x == null || x.isJsonNull();
        boolean yNull = y == null || y.isJsonNull();
        if (xNull || yNull) {
            return xNull == yNull ? 0 : (xNull ? -1 : 1);
        }
        if (x.isJsonPrimitive() && y.isJsonPrimitive() && x.getAsJsonPrimitive().isNumber() && y.getAsJsonPrimitive().isNumber()) {
            return Double.compare(x.getAsDouble(), y.getAsDouble());
        }
        return (x.isJsonPrimitive() ? x.getAsString() : x.toString()).compareTo(y.isJsonPrimitive() ? y.getAsString() : y.toString());
    }

    /** The non-null fields of obj and its superclasses; a BmobObject field becomes {"objectId":...}. */
    private static JsonObject toRow(BmobObject obj) {
        JsonObject row = new JsonObject();
        for (Class<?> c = obj.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || row.has(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                Object value;
                try {
                    value = field.get(obj);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (value instanceof BmobObject) {
                    JsonObject pointer = new JsonObject();
                    pointer.addProperty("objectId", ((BmobObject) value).objectId);
                    row.add(field.getName(), pointer);
                } else if (value != null) {
                    row.add(field.getName(), GSON.toJsonTree(value, field.getGenericType()));
                }
            }
        }
        return row;
    }

    static synchronized <T extends BmobUser> T currentUser(Class<T> type) {
        load();
        return currentUserId == null ? null : get(type, currentUserId);
    }

    static synchronized void signIn(BmobUser user) {
        load();
        if (user != null) {
            insert(user);
        }
        currentUserId = user == null ? null : user.objectId;
    }

    /** The class argument that the listener's class gives to base, e.g. RunTotal for new FindListener<RunTotal>() {}. */
    @SuppressWarnings("unchecked")
    static <T> Class<T> resultClass(Object listener, Class<?> base) {
        for (Class<?> c = listener.getClass(); c != Object.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == base) {
                Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                return argument instanceof Class ? (Class<T>) argument : null;
            }
        }
        return null;
    }

    /** Results reach the listeners on the main thread, as the service's answers would. */
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
