package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

/**
 * Stands in for the backend's database: the school's data, held in memory as one JSON tree and
 * seeded from one data file (stubs/server/seed.json). Each top-level key is a table (an array of
 * records) or a single record ("school", "app"). Handlers read and change it only while holding
 * this object's lock (the Router takes it for every call).
 */
public class Store {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path seedFile;
    private JsonObject data;

    public Store(Path seedFile) throws IOException {
        this.seedFile = seedFile;
        reseed();
    }

    /** Drops every change and reloads the data file. */
    public synchronized void reseed() throws IOException {
        try (Reader in = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** A single record such as "school" or "app". */
    public synchronized JsonObject record(String name) {
        return data.getAsJsonObject(name);
    }

    /** A table; made empty when the data file has none. */
    public synchronized JsonArray list(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    /** The first record of the table whose field equals value (compared as text), or null. */
    public synchronized JsonObject find(String list, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement e : list(list)) {
            if (value.equals(str(e.getAsJsonObject(), field))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    public JsonObject account(String userId) {
        return find("accounts", "user_id", userId);
    }

    public synchronized JsonObject accountByToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        return find("accounts", "token", token);
    }

    /** User names are compared without regard to case ("gvhs.admin"). */
    public synchronized JsonObject accountByUsername(String username) {
        for (JsonElement e : list("accounts")) {
            String name = str(e.getAsJsonObject(), "username");
            if (name != null && name.equalsIgnoreCase(username)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Tables whose ids come from one sequence: an id names one of their rows (trash takes either). */
    private static final java.util.List<String> SHARED_IDS = java.util.Arrays.asList("notifications", "suggestions");

    /** One more than the highest numeric "id" of the table (of both tables of the shared sequence). */
    public synchronized int nextId(String list) {
        int max = 0;
        JsonArray rows = new JsonArray();
        rows.addAll(list(list));
        if (SHARED_IDS.contains(list)) {
            rows.addAll(list(SHARED_IDS.get(1 - SHARED_IDS.indexOf(list))));
        }
        for (JsonElement e : rows) {
            JsonElement id = e.getAsJsonObject().get("id");
            if (id != null && !id.isJsonNull()) {
                max = Math.max(max, Integer.parseInt(id.getAsString()));
            }
        }
        return max + 1;
    }

    /** An admin, as the app counts one (UserInfo.isAdmin): an account of user_type "staff". */
    public static boolean isAdmin(JsonObject user) {
        return "staff".equals(str(user, "user_type"));
    }

    /** A new random session token. */
    public static String newToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** A random code of the given number of digits. */
    public static String newCode(int digits) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            s.append(RANDOM.nextInt(10));
        }
        return s.toString();
    }

    /** The field as text, or null when it is missing or JSON null. */
    public static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
