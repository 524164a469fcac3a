package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Base64;

import static backend.Store.str;

/**
 * Stands in for the backend's file store. Every upload the replacement accepts is kept with its
 * bytes (keep): attachments in "uploads" {id, file_name, size, user_id, uploaded_at, content in
 * base64} (uploadfile writes there too), feedback files in "feedback_attachments", gallery photos in
 * their "gallery_images" record. A seeded record names its file in stubs/server/files/ ("file", or
 * the gallery's image_name) instead of holding content. Four GET paths answer the stored file with
 * its content type (from the file name), or 404 when there is none:
 * getattachment/{id} ("uploads": announcement, diary note, assignment, leave, company and syllabus
 * files) and getfeedbackattachment/{id} ("feedback_attachments") need the AUTH header of a session,
 * as the app sends it; getprofileimage/{user_name} ("profile_images" {user_id, file} of the account
 * with that user_name or username) and getgallerythumb/{image_name} ("gallery_images") do not.
 */
public class FilesApi {

    private interface Lookup {
        JsonObject find(Store store, String key);
    }

    static void register(HttpsServer http, Store store, Path dir) {
        serve(http, store, dir, "getattachment/", true, (s, id) -> s.find("uploads", "id", id));
        serve(http, store, dir, "getfeedbackattachment/", true, (s, id) -> s.find("feedback_attachments", "id", id));
        serve(http, store, dir, "getgallerythumb/", false, (s, name) -> s.find("gallery_images", "image_name", name));
        serve(http, store, dir, "getprofileimage/", false, (s, name) -> {
            JsonObject account = s.find("accounts", "user_name", name);
            account = account != null ? account : s.accountByUsername(name);
            return account == null ? null : s.find("profile_images", "user_id", str(account, "user_id"));
        });
    }

    /** The file part as a new record of the table (null when the call sent none). */
    static JsonObject keep(Router.Req req, String part, String table) {
        Object[] file = req.files.get(part);
        if (file == null) {
            return null;
        }
        JsonObject f = new JsonObject();
        f.addProperty("id", String.valueOf(req.store.nextId(table)));
        f.addProperty("file_name", (String) file[0]);
        f.addProperty("size", ((byte[]) file[1]).length);
        f.add("user_id", req.user.get("user_id"));
        f.addProperty("uploaded_at", LocalDateTime.now().toString());
        f.addProperty("content", Base64.getEncoder().encodeToString((byte[]) file[1]));
        req.store.list(table).add(f);
        return f;
    }

    private static void serve(HttpsServer http, Store store, Path dir, String path, boolean auth, Lookup lookup) {
        http.createContext(Router.PREFIX + path, ex -> {
            String key = Router.decode(ex.getRequestURI().getRawPath().substring(Router.PREFIX.length() + path.length()));
            byte[] out = null;
            String name = null;
            synchronized (store) {
                JsonObject record = auth && store.accountByToken(ex.getRequestHeaders().getFirst("AUTH")) == null ? null : lookup.find(store, key);
                if (record != null) {
                    name = str(record, "file_name") != null ? str(record, "file_name") : str(record, str(record, "file") != null ? "file" : "image_name");
                    out = bytes(record, dir);
                }
            }
            reply(ex, out, name);
        });
    }

    /** The record's content, else its seeded file; null when it has neither. */
    private static byte[] bytes(JsonObject record, Path dir) throws IOException {
        if (str(record, "content") != null) {
            return Base64.getDecoder().decode(str(record, "content"));
        }
        String seeded = str(record, "file") != null ? str(record, "file") : str(record, "image_name");
        Path file = seeded == null ? null : dir.resolve("files").resolve(Path.of(seeded).getFileName());
        return file != null && java.nio.file.Files.isRegularFile(file) ? java.nio.file.Files.readAllBytes(file) : null;
    }

    private static void reply(HttpExchange ex, byte[] out, String name) throws IOException {
        String type = name == null ? null : URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (out != null) {
                os.write(out);
            }
        }
    }
}
