/*
 * The backend replacement's consultation and chat endpoints: the open questions a doctor may take, a
 * question's detail and chat history, taking, answering, reopening and referring a question, endorsing the
 * doctor of a finished one, a patient's past questions, the chat uploads (pictures, voice), the departments,
 * the system messages and subscription news that the message poller asks for, and reports.
 * Questions live in "questions", their chats in "messages" (written by ChatServer), system messages in
 * "sysmessages", departments in "departments", reports in "reports"; the news and categories are NewsApi's.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class ChatApi {

    /**
     * Each handler either returns the value sent back for its path or returns null. It can also
     * refuse the call by throwing BackendServer.Fail with code 0 and a Chinese message. The
     * handlers change question records by calling put on the JSONObject that the store lookup
     * returns.
     */
    static void register(BackendServer server) {
        Store store = server.store;

        // The open questions of my department that no doctor has taken yet, newest first.
        server.route("/question/responderlist/", call -> {
            // The department comes from the caller's own record. If that name is empty, the filter
            // below lets open questions of every department through.
            String department = call.me().optString("departmentname");
            List<JSONObject> open = new ArrayList<>();
            // A doctoruid of 0 means nobody has taken the question. The over check then drops
            // questions that were closed while still untaken.
            for (JSONObject question : store.where("questions", "doctoruid", 0)) {
                if (question.optInt("over") == 0
                        && (department.isEmpty() || department.equals(question.optString("departmentname")))) {
                    open.add(question);
                }
            }
            Store.newestFirst(open);
            JSONArray data = new JSONArray();
            // The page defaults to 1, and the page size is always Store.PAGE_SIZE here, unlike
            // /question/history/, where the caller may pass its own size.
            for (JSONObject question : Store.page(open, call.intParam("page", 1), Store.PAGE_SIZE)) {
                data.put(new JSONObject().put("qid", question.getInt("qid")).put("uid", question.getInt("uid"))
                        .put("patient", question.optString("patient")).put("gender", question.optInt("gender"))
                        .put("age", question.optString("age")).put("message", question.optString("message"))
                        .put("dateline", Store.format("yyyy-MM-dd HH:mm", question.optLong("dateline"))).put("pic", pics(question)));
            }
            return data;
        });

        server.route("/question/patientdetail/", call -> {
            // call.me() runs before the lookup, so anything it checks or throws about the caller
            // happens before a question is read. Its value is not kept.
            call.me();
            JSONObject question = question(store, call);
            // The doctor is looked up by doctoruid, which is 0 while the question is untaken. When
            // no record comes back, doctorname is sent as an empty string.
            JSONObject doctor = store.doctor(question.optInt("doctoruid"));
            // doctoruid and doctorid carry the same uid under two keys. docdateline is the
            // first-reply time set by /question/firstreplytime/.
            return new JSONObject().put("qid", question.getInt("qid"))
                    .put("departmentid", question.optInt("departmentid"))
                    .put("departmentname", question.optString("departmentname"))
                    .put("message", question.optString("message"))
                    .put("doctorname", doctor == null ? "" : doctor.optString("username"))
                    .put("over", question.optInt("over")).put("doctoruid", question.optInt("doctoruid"))
                    .put("doctorid", question.optInt("doctoruid")).put("date", Store.format("yyyy-MM-dd HH:mm", question.optLong("dateline")))
                    .put("age", question.optString("age")).put("gender", question.optInt("gender"))
                    .put("fid", question.optInt("fid")).put("docdateline", question.optLong("docdateline"))
                    .put("pic", pics(question));
        });

        // Taking a question: it becomes mine unless another doctor took it first.
        server.route("/question/responder/", call -> {
            int me = call.myUid();
            JSONObject question = question(store, call);
            int doctor = question.optInt("doctoruid");
            // Taking a question again by the doctor who already has it passes this check. For
            // example, with doctoruid 7 and caller 7 it just writes 7 again.
            if (doctor != 0 && doctor != me) {
                throw new BackendServer.Fail(0, "该问题已被其他医生抢答");
            }
            // This runs after the ownership check. A closed question held by another doctor
            // therefore reports the other-doctor message, and only the caller's own or an untaken
            // closed question reports that it has ended.
            if (question.optInt("over") == 1) {
                throw new BackendServer.Fail(0, "该咨询已结束");
            }
            question.put("doctoruid", me);
            return null;
        });

        server.route("/question/firstreplytime/", call -> {
            JSONObject question = myQuestion(store, call);
            // Only the first call sets docdateline, to the current time in seconds. Later calls
            // keep that first reply time.
            if (question.optLong("docdateline") == 0) {
                question.put("docdateline", System.currentTimeMillis() / 1000);
            }
            return null;
        });

        server.route("/question/questionopen/", call -> {
            // myQuestion limits this to the doctor holding the question. over is set to 0 whatever
            // it was before.
            myQuestion(store, call).put("over", 0);
            return null;
        });

        // Referral: the question moves to the chosen department and is open to its doctors again.
        server.route("/question/referral/", call -> {
            int me = call.myUid();
            JSONObject question = question(store, call);
            int doctor = question.optInt("doctoruid");
            if (doctor != 0 && doctor != me) {
                throw new BackendServer.Fail(0, "该问题不是您的咨询");
            }
            // departmentid is trimmed and parsed. A missing or non-numeric value ends the call
            // with the parse exception rather than a Fail.
            int department = Integer.parseInt(call.param("departmentid").trim());
            if (department == question.optInt("departmentid")) {
                throw new BackendServer.Fail(0, "该问题已在此科室");
            }
            // Clearing doctoruid makes the question untaken again. /question/responderlist/
            // matches departments by name, so the departmentname parameter decides which doctors
            // see it next.
            question.put("departmentid", department).put("departmentname", call.param("departmentname"))
                    .put("doctoruid", 0).put("assign", 0).put("docdateline", 0);
            return null;
        });

        server.route("/wiki/department/", call -> {
            JSONArray data = new JSONArray();
            JSONArray departments = store.list("departments");
            for (int i = 0; i < departments.length(); i++) {
                JSONObject department = departments.getJSONObject(i);
                // departmentid is sent as a string here, while question responses send it as an
                // int.
                data.put(new JSONObject().put("departmentid", department.optString("departmentid"))
                        .put("departmentname", department.optString("departmentname")));
            }
            return data;
        });

        // A question with its chats in time order; type 1 the patient's, 2 the doctor's; dateline in ms.
        server.route("/docuser/chatdetail/", call -> {
            call.me();
            JSONObject question = question(store, call);
            List<JSONObject> messages = store.where("messages", "qid", question.getInt("qid"));
            // Messages are put in ascending dateline order. List.sort is stable, so messages with
            // equal datelines keep the order the store gave them.
            messages.sort(Comparator.comparingLong(message -> message.optLong("dateline")));
            JSONArray chat = new JSONArray();
            for (JSONObject message : messages) {
                // The stored dateline is divided by 10 on the way out. A stored 17000000000000
                // goes out as 1700000000000. voicelength falls back to the string "0" when absent.
                chat.put(new JSONObject().put("type", message.optInt("from_type"))
                        .put("uid", message.optInt("from_uid")).put("username", message.optString("username"))
                        .put("message", message.optString("message")).put("pic", message.optString("pic"))
                        .put("voice", message.optString("voice"))
                        .put("voicelength", message.optString("voicelength", "0"))
                        .put("method", message.optInt("method")).put("dateline", message.optLong("dateline") / 10));
            }
            return new JSONObject().put("over", question.optInt("over")).put("uid", question.optInt("uid"))
                    .put("fid", question.optInt("fid"))
                    .put("question", new JSONObject().put("departmentname", question.optString("departmentname"))
                            .put("message", question.optString("message")).put("gender", question.optInt("gender"))
                            .put("age", question.optString("age")).put("date", Store.format("yyyy-MM-dd HH:mm", question.optLong("dateline"))))
                    .put("chat", chat);
        });

        // Endorsing the doctor who answered a finished question; once per doctor.
        server.route("/docuser/agreedoctor/", call -> {
            int me = call.myUid();
            JSONObject question = question(store, call);
            // Only a question whose over is exactly 1 can be endorsed. Open and reopened questions
            // are refused.
            if (question.optInt("over") != 1) {
                throw new BackendServer.Fail(0, "咨询尚未结束");
            }
            if (question.optInt("doctoruid") == me) {
                throw new BackendServer.Fail(0, "不能认可自己的回答");
            }
            // The agree array holds the uids of the doctors who endorsed this question. It is
            // created and attached on the first endorsement.
            JSONArray agree = question.optJSONArray("agree");
            if (agree == null) {
                agree = new JSONArray();
                question.put("agree", agree);
            }
            // This blocks the same uid from endorsing the same question twice. Endorsing other
            // questions answered by the same doctor is not checked.
            for (int i = 0; i < agree.length(); i++) {
                if (agree.getInt(i) == me) {
                    throw new BackendServer.Fail(0, "您已认可过该医生");
                }
            }
            agree.put(me);
            return null;
        });

        // A patient's (uid, fid) questions, newest first.
        server.route("/question/history/", call -> {
            call.me();
            // fid defaults to 0. Without an fid parameter, only questions whose fid is 0 or absent
            // are listed.
            int fid = call.intParam("fid", 0);
            List<JSONObject> questions = new ArrayList<>();
            for (JSONObject question : store.where("questions", "uid", call.param("uid"))) {
                if (question.optInt("fid") == fid) {
                    questions.add(question);
                }
            }
            Store.newestFirst(questions);
            JSONArray data = new JSONArray();
            // Unlike /question/responderlist/, the caller may set the page size. PAGE_SIZE is used
            // when pagesize is absent.
            for (JSONObject question : Store.page(questions, call.intParam("page", 1), call.intParam("pagesize", Store.PAGE_SIZE))) {
                data.put(new JSONObject().put("qid", question.getInt("qid"))
                        .put("doctoruid", question.optInt("doctoruid")).put("over", question.optInt("over"))
                        .put("message", question.optString("message")).put("dateline", Store.format("yyyy-MM-dd HH:mm", question.optLong("dateline"))));
            }
            return data;
        });

        // Both upload paths share upload(). Only the file extension passed to saveFile differs.
        server.route("/message/uploadimage/", call -> upload(store, call, ".jpg"));
        server.route("/message/uploadvoice/", call -> upload(store, call, ".amr"));

        // The system messages for everyone (uid 0) or for me with an id above the one given, oldest first.
        server.route("/docuser/sysmessagelist/", call -> {
            int me = call.myUid();
            // id is the last message id the caller already has; only larger ids come back. With
            // stored ids 3, 5 and 8, id=5 returns only 8, and id=0 returns all three, each only if
            // its uid is 0 or the caller's.
            int after = call.intParam("id", 0);
            List<JSONObject> found = new ArrayList<>();
            JSONArray all = store.list("sysmessages");
            for (int i = 0; i < all.length(); i++) {
                JSONObject message = all.getJSONObject(i);
                int uid = message.optInt("uid");
                if (message.getInt("id") > after && (uid == 0 || uid == me)) {
                    found.add(message);
                }
            }
            found.sort(Comparator.comparingInt(message -> message.optInt("id")));
            JSONArray data = new JSONArray();
            for (JSONObject message : found) {
                // dateline is read as a string and parsed as seconds, so a non-numeric stored
                // value ends the call with a parse exception. Both the raw seconds and a
                // yyyy-MM-dd date are sent.
                long seconds = Long.parseLong(message.optString("dateline", "0"));
                data.put(new JSONObject().put("id", message.getInt("id")).put("type", message.optInt("type"))
                        .put("title", message.optString("title")).put("message", message.optString("message"))
                        .put("url", message.optString("url")).put("pic", message.optString("pic"))
                        .put("dateline", String.valueOf(seconds)).put("date", Store.format("yyyy-MM-dd", seconds)));
            }
            return data;
        });

        // The newest article (highest nid above the one given) of the categories I read: the system ones I
        // subscribe to and my own ones (a keyword in the title or content), as NewsApi lists them.
        server.route("/docuser/subscribemessagelist/", call -> {
            int me = call.myUid();
            // people selects which categories count, by equality with each category's people
            // field. It defaults to "1".
            String people = call.param("people", "1");
            JSONObject newest = null;
            JSONArray news = store.list("news");
            for (int i = 0; i < news.length(); i++) {
                JSONObject item = news.getJSONObject(i);
                // The result is a single article, the one with the highest nid above the nid
                // parameter. With readable nids 4, 9 and 12 and nid=9, article 12 is returned. If
                // none qualifies, the call fails.
                if (item.getInt("nid") > call.intParam("nid", 0) && reads(store, me, people, item)
                        && (newest == null || item.getInt("nid") > newest.getInt("nid"))) {
                    newest = item;
                }
            }
            if (newest == null) {
                throw new BackendServer.Fail(0, "没有新的订阅消息");
            }
            return new JSONObject().put("nid", newest.getInt("nid")).put("title", newest.optString("title"))
                    .put("dateline", String.valueOf(newest.optLong("dateline"))).put("date", Store.format("yyyy-MM-dd HH:mm", newest.optLong("dateline")));
        });

        server.route("/docuser/report/", call -> {
            int me = call.myUid();
            // The report is stamped with the caller's uid and the current time in seconds.
            // objectid is trimmed and parsed as an int, report_type defaults to 0 and message to
            // an empty string.
            JSONObject report = new JSONObject().put("id", store.nextId("reports", "id")).put("uid", me)
                    .put("objectid", Integer.parseInt(call.param("objectid").trim()))
                    .put("type", call.param("type")).put("report_type", call.intParam("report_type", 0))
                    .put("message", call.param("message", "")).put("dateline", System.currentTimeMillis() / 1000);
            store.list("reports").put(report);
            return null;
        });
    }

    private static Object upload(Store store, BackendServer.Call call, String extension) throws Exception {
        call.me();
        byte[] file = call.files.get("file");
        // A missing or zero-length "file" part is refused before anything is saved.
        if (file == null || file.length == 0) {
            throw new BackendServer.Fail(0, "上传失败");
        }
        // Whatever saveFile returns is sent as the response data.
        return store.saveFile(file, extension);
    }

    private static JSONObject question(Store store, BackendServer.Call call) throws Exception {
        // The qid parameter is trimmed and looked up as a string. An unknown qid becomes a Fail.
        JSONObject question = store.find("questions", "qid", call.param("qid").trim());
        if (question == null) {
            throw new BackendServer.Fail(0, "该咨询不存在");
        }
        return question;
    }

    /** A question that I answer. */
    private static JSONObject myQuestion(Store store, BackendServer.Call call) throws Exception {
        int me = call.myUid();
        JSONObject question = question(store, call);
        // An untaken question has doctoruid 0, so it also fails here for any caller whose uid is
        // not 0.
        if (question.optInt("doctoruid") != me) {
            throw new BackendServer.Fail(0, "该问题不是您的咨询");
        }
        return question;
    }

    /** Whether the doctor reads the article: in a subscribed system category or matching an own one. */
    private static boolean reads(Store store, int me, String people, JSONObject item) throws JSONException {
        // Categories are checked in stored order, and the first match returns true. A category
        // whose people field differs from the parameter is skipped entirely.
        JSONArray categories = store.list("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            if (!people.equals(category.optString("people"))) {
                continue;
            }
            // A system category counts only when its cid equals the article's cid and the caller's
            // uid is in its subscribers array. A missing subscribers array means nobody is
            // subscribed.
            if (category.optInt("uid") == 0 && category.getInt("cid") == item.optInt("cid")) {
                JSONArray subscribers = category.optJSONArray("subscribers");
                for (int j = 0; subscribers != null && j < subscribers.length(); j++) {
                    if (subscribers.getInt(j) == me) {
                        return true;
                    }
                }
            } else if (category.optInt("uid") == me && (item.optString("title").contains(category.optString("catname"))
                    || item.optString("content").contains(category.optString("catname")))) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray pics(JSONObject question) throws JSONException {
        // A question without a pic array gets an empty one, so responses always carry an array
        // under pic.
        JSONArray pics = question.optJSONArray("pic");
        return pics == null ? new JSONArray() : pics;
    }
}
