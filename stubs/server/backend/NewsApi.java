/*
 * The backend replacement's subscription (news) and settings endpoints: the news list of the system and
 * own categories, the categories a doctor subscribes to or adds, and the notification, no-disturb,
 * location-privacy, message-ring and feedback settings.
 * News categories live in "categories" ({cid, uid, people, catname, subscribers}: uid 0 is a system
 * category and subscribers the doctors subscribed to it; another uid is that doctor's own category, a
 * keyword matched in the news titles and contents), the articles in "news" ({nid, cid, title, content,
 * pic, dateline in seconds}), each served as a page under /h/news/<nid>/. Feedback lives in "feedbacks";
 * the settings are kept on the doctor (showdetail, avoid, lnglatsystem, bells).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class NewsApi {

    static void register(BackendServer server) {
        Store store = server.store;

        // A page of articles, newest first: "sys" gives those of my subscribed system categories (or of
        // the category cid), "my" those matching my own category cid.
        server.route("/news/list/", call -> {
            int uid = call.myUid();
            String people = call.param("people", "1");
            int cid = call.intParam("cid", 0);
            String keyword = null;
            if (call.param("action", "sys").equals("my")) {
                JSONObject own = store.find("categories", "cid", cid);
                if (own == null || own.optInt("uid") != uid) {
                    throw new BackendServer.Fail(0, "该订阅不存在");
                }
                keyword = own.getString("catname");
            }
            List<JSONObject> found = new ArrayList<>();
            JSONArray news = store.list("news");
            for (int i = 0; i < news.length(); i++) {
                JSONObject item = news.getJSONObject(i);
                JSONObject category = store.find("categories", "cid", item.getInt("cid"));
                if (category == null || category.optInt("uid") != 0 || !people.equals(category.optString("people"))) {
                    continue;
                }
                boolean shown = keyword != null
                        ? item.optString("title").contains(keyword) || item.optString("content").contains(keyword)
                        : cid != 0 ? category.getInt("cid") == cid : subscribed(category, uid);
                if (shown) {
                    found.add(item);
                }
            }
            JSONArray data = new JSONArray();
            for (JSONObject item : Store.page(Store.newestFirst(found), call.intParam("page", 1), Store.PAGE_SIZE)) {
                String catname = keyword != null ? keyword
                        : store.find("categories", "cid", item.getInt("cid")).getString("catname");
                data.put(new JSONObject().put("nid", item.getInt("nid")).put("cid", item.getInt("cid"))
                        .put("title", item.getString("title")).put("content", item.getString("content"))
                        .put("pic", item.optString("pic")).put("catname", catname)
                        .put("dateline", Store.format("yyyy-MM-dd", item.optLong("dateline"))).put("url", page(store, item)));
            }
            return data;
        });

        // The system categories with my subscription status, and my own categories.
        server.route("/news/category/", call -> {
            int uid = call.myUid();
            String people = call.param("people", "1");
            JSONArray sys = new JSONArray();
            JSONArray my = new JSONArray();
            JSONArray categories = store.list("categories");
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                if (!people.equals(category.optString("people"))) {
                    continue;
                }
                JSONObject entry = new JSONObject().put("cid", category.getInt("cid"))
                        .put("people", category.getInt("people")).put("catname", category.getString("catname"));
                if (category.optInt("uid") == 0) {
                    sys.put(entry.put("status", subscribed(category, uid) ? 1 : 0));
                } else if (category.optInt("uid") == uid) {
                    my.put(entry);
                }
            }
            return new JSONObject().put("sys", sys).put("my", my);
        });

        server.route("/news/userSysCategoryDo/", call -> {
            int uid = call.myUid();
            JSONObject category = store.find("categories", "cid", call.param("cid"));
            if (category == null || category.optInt("uid") != 0) {
                throw new BackendServer.Fail(0, "该栏目不存在");
            }
            JSONArray subscribers = category.optJSONArray("subscribers");
            if (subscribers == null) {
                subscribers = new JSONArray();
                category.put("subscribers", subscribers);
            }
            for (int i = subscribers.length() - 1; i >= 0; i--) {
                if (subscribers.getInt(i) == uid) {
                    subscribers.remove(i);
                }
            }
            if (call.param("action").equals("1")) {
                subscribers.put(uid);
            }
            return null;
        });

        server.route("/news/addmycategory/", call -> {
            JSONObject category = new JSONObject().put("cid", store.nextId("categories", "cid")).put("uid", call.myUid())
                    .put("people", call.intParam("people", 1)).put("catname", call.param("catname"));
            store.list("categories").put(category);
            call.msg = "添加成功";
            return new JSONObject().put("cid", category.getInt("cid")).put("people", category.getInt("people"))
                    .put("catname", category.getString("catname"));
        });

        server.route("/news/delmycategory/", call -> {
            JSONObject category = store.find("categories", "cid", call.param("cid"));
            if (category == null || category.optInt("uid") != call.myUid()) {
                throw new BackendServer.Fail(0, "该订阅不存在");
            }
            store.remove("categories", category);
            return null;
        });

        server.route("/setting/message/", call -> {
            call.me().put("showdetail", call.intParam("showdetail", 0)).put("avoid", call.intParam("avoid", 0));
            return null;
        });

        server.route("/docuser/setavoidinterferencetime/", call -> {
            call.me().put("avoid", call.intParam("open", 0));
            return null;
        });

        server.route("/user/lnglatsystem/", call -> {
            call.me().put("lnglatsystem", Integer.parseInt(call.param("status")));
            return null;
        });

        server.route("/setting/bells/", call -> {
            call.me().put("bells", Integer.parseInt(call.param("number")));
            return null;
        });

        server.route("/user/feedback/", call -> {
            store.list("feedbacks").put(new JSONObject().put("uid", call.myUid()).put("type", call.intParam("type", 2))
                    .put("feedback", call.param("feedback")).put("email", call.param("email", ""))
                    .put("nickname", call.param("nickname", "")).put("dateline", System.currentTimeMillis() / 1000));
            return null;
        });
    }

    private static boolean subscribed(JSONObject category, int uid) throws JSONException {
        JSONArray subscribers = category.optJSONArray("subscribers");
        for (int i = 0; subscribers != null && i < subscribers.length(); i++) {
            if (subscribers.getInt(i) == uid) {
                return true;
            }
        }
        return false;
    }

    /** The article's page, served under /h/news/<nid>/; gives its URL. */
    private static String page(Store store, JSONObject item) throws JSONException {
        String path = "/h/news/" + item.getInt("nid") + "/";
        store.pages.put(path, "<html><body><h1>" + item.getString("title") + "</h1><p>" + item.getString("content")
                + "</p></body></html>");
        return "http://" + BackendServer.HOST + ":" + BackendServer.HTTP_PORT + path;
    }
}
