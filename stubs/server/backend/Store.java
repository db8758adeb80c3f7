/*
 * The backend replacement's state: the seed JSON (stubs/seed.json) loaded into memory, with what the app
 * adds or changes kept in it, the login sessions behind the anhao_user_auth cookie, the SMS codes it
 * stands in for the SMS gateway with, and the files it serves back under /pic/.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Store {

    public static final String PIC_URL = "http://" + BackendServer.HOST + ":" + BackendServer.HTTP_PORT + "/pic/";

    private final String seedPath;
    /** The seed and all that the app changed, by collection name ("doctors", "questions", ...). */
    public JSONObject data;
    /** cookie → uid */
    public final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** phone → SMS code last sent to it */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** name under /pic/ → bytes */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** path under /h/ → html */
    public final Map<String, String> pages = new ConcurrentHashMap<>();

    public Store(String seedPath) throws IOException, JSONException {
        this.seedPath = seedPath;
        reset();
    }

    /** Back to the seed: what the app changed, the logins, codes and uploads are dropped. */
    public synchronized void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        sessions.clear();
        smsCodes.clear();
        files.clear();
        pages.clear();
        JSONObject seededPages = data.optJSONObject("pages");
        if (seededPages != null) {
            for (String path : seededPages.keySet()) {
                pages.put(path, seededPages.getString(path));
            }
        }
        JSONObject version = data.optJSONObject("version");
        if (version != null) {
            files.put(version.getString("file"), ("anhao doctor " + version.getString("name")).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The collection under key, made empty when the seed has none. */
    public JSONArray list(String key) throws JSONException {
        JSONArray list = data.optJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            data.put(key, list);
        }
        return list;
    }

    /** The items of a collection whose field has the value (compared as text). */
    public List<JSONObject> where(String key, String field, Object value) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray list = list(key);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (String.valueOf(value).equals(item.optString(field))) {
                found.add(item);
            }
        }
        return found;
    }

    public JSONObject find(String key, String field, Object value) throws JSONException {
        List<JSONObject> found = where(key, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** One more than the largest value of field in the collection. */
    public int nextId(String key, String field) throws JSONException {
        int max = 0;
        JSONArray list = list(key);
        for (int i = 0; i < list.length(); i++) {
            max = Math.max(max, list.getJSONObject(i).optInt(field));
        }
        return max + 1;
    }

    public JSONObject doctor(int uid) throws JSONException {
        return find("doctors", "uid", uid);
    }

    public void remove(String key, JSONObject item) throws JSONException {
        JSONArray list = list(key);
        for (int i = 0; i < list.length(); i++) {
            if (list.get(i) == item) {
                list.remove(i);
                return;
            }
        }
    }

    /** Keeps an uploaded file and gives the URL it is served back under. */
    public String saveFile(byte[] bytes, String extension) {
        String name = UUID.randomUUID().toString().replace("-", "") + extension;
        files.put(name, bytes);
        return PIC_URL + name;
    }

    /** The items a page holds in the lists the app pages through. */
    public static final int PAGE_SIZE = 20;

    /** Page n (counted from 1) of the items, size items a page. */
    public static <T> List<T> page(List<T> items, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= items.size() ? new ArrayList<>() : items.subList(from, Math.min(items.size(), from + size));
    }

    /** The items sorted by their dateline, newest first. */
    public static List<JSONObject> newestFirst(List<JSONObject> items) {
        items.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("dateline")).reversed());
        return items;
    }

    /** Epoch seconds as the screens show a time, in the pattern, e.g. "yyyy-MM-dd HH:mm". */
    public static String format(String pattern, long seconds) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(seconds * 1000));
    }
}
