/*
 * The backend replacement's peer and answer endpoints: my contacts among the doctors (collection
 * "contacts": {owner, uid}), recommended doctors, the phone book's registration status, my position
 * and the doctors near it (distance computed from the positions stored on the doctors), a peer's
 * detail, adding and removing a contact, the peers who endorse my answers (the doctor uids in a
 * question's "agree" list), peers' answers and my own answers (the questions a doctor took).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class PeerApi {

    /** How far "nearby" reaches, in metres. */
    private static final double NEAR_RADIUS = 50000;
    /** A doctor whose certification passed (review 3) is shown to peers. */
    static final int CERTIFIED = 3;

    static void register(BackendServer server) {
        Store store = server.store;

        server.route("/contacts/mydoctorlist/", call -> {
            JSONArray list = new JSONArray();
            for (JSONObject contact : store.where("contacts", "owner", call.myUid())) {
                JSONObject doctor = store.doctor(contact.getInt("uid"));
                if (doctor != null) {
                    list.put(peer(doctor));
                }
            }
            return list;
        });

        server.route("/contacts/recommendDoctorList", call -> {
            int me = call.myUid();
            List<JSONObject> found = new ArrayList<>();
            JSONArray doctors = store.list("doctors");
            for (int i = 0; i < doctors.length(); i++) {
                JSONObject doctor = doctors.getJSONObject(i);
                int uid = doctor.getInt("uid");
                if (uid != me && doctor.optInt("review") == CERTIFIED && !isContact(store, me, uid)) {
                    found.add(doctor);
                }
            }
            // Peers of my own department first.
            int department = call.me().optInt("departmentid");
            found.sort(Comparator.comparingInt(d -> d.optInt("departmentid") == department ? 0 : 1));
            JSONArray list = new JSONArray();
            for (JSONObject doctor : Store.page(found, call.intParam("page", 1), Store.PAGE_SIZE)) {
                list.put(peer(doctor).put("hoslevelid", doctor.optInt("hoslevelid"))
                        .put("doclevelid", doctor.optInt("doclevelid")));
            }
            return list;
        });

        server.route("/contacts/getPhoneStatus/", call -> {
            int me = call.myUid();
            JSONArray unregistered = new JSONArray();
            JSONObject unadded = new JSONObject();
            JSONObject added = new JSONObject();
            for (String phone : call.param("phone").split(",")) {
                JSONObject doctor = store.find("doctors", "mobile", phone.trim());
                if (doctor == null) {
                    unregistered.put(phone.trim());
                } else if (isContact(store, me, doctor.getInt("uid"))) {
                    added.put(String.valueOf(doctor.getInt("uid")), phone.trim());
                } else {
                    unadded.put(String.valueOf(doctor.getInt("uid")), phone.trim());
                }
            }
            // An empty group is sent as [], as the app expects.
            return new JSONArray().put(unregistered).put(unadded.length() == 0 ? new JSONArray() : unadded)
                    .put(added.length() == 0 ? new JSONArray() : added);
        });

        server.route("/docuser/lnglat/", call -> {
            JSONObject me = call.me();
            me.put("lng", Double.parseDouble(call.param("lng"))).put("lat", Double.parseDouble(call.param("lat")));
            return null;
        });

        server.route("/docuser/near/", call -> {
            JSONObject me = call.me();
            double lng, lat;
            if (!call.param("lng", "").isEmpty() && !call.param("lat", "").isEmpty()) {
                lng = Double.parseDouble(call.param("lng"));
                lat = Double.parseDouble(call.param("lat"));
            } else if (me.has("lng") && me.has("lat")) {
                lng = me.getDouble("lng");
                lat = me.getDouble("lat");
            } else {
                throw new BackendServer.Fail(0, "无法获取您的位置");
            }
            String top = call.param("issanmehospital", "0");
            int hosLevel = call.intParam("hoslevelid", 0);
            int docLevel = call.intParam("doclevelid", 0);
            int section = call.intParam("departmentid", 0);
            List<JSONObject> found = new ArrayList<>();
            JSONArray doctors = store.list("doctors");
            for (int i = 0; i < doctors.length(); i++) {
                JSONObject doctor = doctors.getJSONObject(i);
                if (doctor.getInt("uid") == me.getInt("uid") || doctor.optInt("review") != CERTIFIED
                        || !doctor.has("lng") || !doctor.has("lat")
                        || doctor.optInt("lnglatsystem") == 1 || doctor.optInt("lnglatsystem") == 4) {
                    continue;
                }
                if (top.equals("1") && doctor.optInt("issanmehospital") != 1
                        || hosLevel != 0 && doctor.optInt("hoslevelid") != hosLevel
                        || docLevel != 0 && doctor.optInt("doclevelid") != docLevel
                        || section != 0 && section(store, doctor) != section) {
                    continue;
                }
                double distance = distance(lat, lng, doctor.getDouble("lat"), doctor.getDouble("lng"));
                if (distance <= NEAR_RADIUS) {
                    found.add(new JSONObject().put("uid", doctor.getInt("uid"))
                            .put("username", doctor.optString("username")).put("avatar", doctor.optString("avatar"))
                            .put("doclevel", doctor.optString("doclevel")).put("hospitalname", doctor.optString("hospitalname"))
                            .put("departmentname", doctor.optString("departmentname"))
                            .put("distance", String.valueOf(Math.round(distance))).put("type", 1)
                            .put("gender", doctor.optInt("gender")));
                }
            }
            found.sort(Comparator.comparingLong(d -> Long.parseLong(d.optString("distance"))));
            return BackendServer.array(found);
        });

        server.route("/contacts/getAppointDoctorDetail/", call -> {
            int me = call.myUid();
            JSONObject doctor = store.doctor(call.intParam("doctoruid", 0));
            if (doctor == null) {
                throw new BackendServer.Fail(0, "该医生不存在");
            }
            return peer(doctor).put("hoslevelid", doctor.optInt("hoslevelid"))
                    .put("doclevelid", doctor.optInt("doclevelid")).put("expertise", doctor.optString("expertise"))
                    .put("bio", doctor.optString("bio"))
                    .put("contacts", isContact(store, me, doctor.getInt("uid")) ? 1 : 0);
        });

        server.route("/contacts/adddoctor/", call -> {
            int me = call.myUid();
            JSONObject doctor = store.doctor(call.intParam("doctoruid", 0));
            if (doctor == null || doctor.getInt("uid") == me) {
                throw new BackendServer.Fail(0, "不能添加该医生");
            }
            if (isContact(store, me, doctor.getInt("uid"))) {
                throw new BackendServer.Fail(0, "该医生已经是您的联系人");
            }
            store.list("contacts").put(new JSONObject().put("owner", me).put("uid", doctor.getInt("uid")));
            return null;
        });

        server.route("/contacts/delContatctsDoctor/", call -> {
            int me = call.myUid();
            JSONObject contact = contact(store, me, call.intParam("doctoruid", 0));
            if (contact == null) {
                throw new BackendServer.Fail(0, "该医生不是您的联系人");
            }
            store.remove("contacts", contact);
            return null;
        });

        server.route("/docuser/agreeMyAnswerList/", call -> {
            int me = call.myUid();
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject question : answered(store, me)) {
                for (int agreeUid : agreeUids(question)) {
                    JSONObject doctor = store.doctor(agreeUid);
                    if (doctor != null) {
                        found.add(new JSONObject().put("qid", String.valueOf(question.getInt("qid")))
                                .put("question", question.optString("message")).put("avatar", doctor.optString("avatar"))
                                .put("agreedoctorid", String.valueOf(agreeUid))
                                .put("agreedoctorname", doctor.optString("username")));
                    }
                }
            }
            return BackendServer.array(Store.page(found, call.intParam("page", 1), Store.PAGE_SIZE));
        });

        server.route("/docuser/agreeMyDoctor/", call -> {
            int me = call.myUid();
            JSONObject question = store.find("questions", "qid", call.param("qid"));
            if (question == null || question.optInt("doctoruid") != me) {
                throw new BackendServer.Fail(0, "没有找到该回答");
            }
            List<JSONObject> found = new ArrayList<>();
            for (int agreeUid : agreeUids(question)) {
                JSONObject doctor = store.doctor(agreeUid);
                if (doctor != null) {
                    found.add(new JSONObject().put("uid", String.valueOf(agreeUid))
                            .put("username", doctor.optString("username")).put("hospitalname", doctor.optString("hospitalname"))
                            .put("departmentname", doctor.optString("departmentname"))
                            .put("hoslevel", doctor.optString("hoslevel")).put("avatar", doctor.optString("avatar")));
                }
            }
            return BackendServer.array(Store.page(found, call.intParam("page", 1), Store.PAGE_SIZE));
        });

        server.route("/docuser/sametradelist/", call -> {
            int me = call.myUid();
            List<JSONObject> found = new ArrayList<>();
            JSONArray questions = store.list("questions");
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                int doctorUid = question.optInt("doctoruid");
                if (doctorUid != 0 && doctorUid != me && question.optLong("docdateline") > 0) {
                    found.add(question);
                }
            }
            found.sort(Comparator.comparingLong((JSONObject q) -> q.optLong("docdateline")).reversed());
            JSONArray list = new JSONArray();
            for (JSONObject question : Store.page(found, call.intParam("page", 1), Store.PAGE_SIZE)) {
                JSONObject doctor = store.doctor(question.getInt("doctoruid"));
                list.put(new JSONObject().put("qid", question.getInt("qid"))
                        .put("message", reply(store, question)).put("doctoruid", question.getInt("doctoruid"))
                        .put("doctorname", doctor == null ? "" : doctor.optString("username"))
                        .put("dateline", Store.format("yyyy-MM-dd HH:mm", question.optLong("docdateline")))
                        .put("avatar", doctor == null ? "" : doctor.optString("avatar"))
                        .put("hospitalname", doctor == null ? "" : doctor.optString("hospitalname"))
                        .put("hospitalid", doctor == null ? 0 : doctor.optInt("hospitalid")));
            }
            return list;
        });

        server.route("/docuser/myanswer/", call -> {
            int me = call.myUid();
            List<JSONObject> answer = new ArrayList<>();
            List<JSONObject> noanswer = new ArrayList<>();
            for (JSONObject question : store.where("questions", "doctoruid", me)) {
                (question.optLong("docdateline") > 0 ? answer : noanswer).add(question);
            }
            int page = call.intParam("page", 1);
            JSONArray answerList = new JSONArray();
            for (JSONObject question : Store.page(Store.newestFirst(answer), page, Store.PAGE_SIZE)) {
                JSONArray agree = new JSONArray();
                for (int agreeUid : agreeUids(question)) {
                    JSONObject doctor = store.doctor(agreeUid);
                    agree.put(new JSONObject().put("agreedoctorid", String.valueOf(agreeUid))
                            .put("agreedoctorname", doctor == null ? "" : doctor.optString("username")));
                }
                answerList.put(myAnswer(store, question).put("agree_doctor", agree));
            }
            JSONArray noanswerList = new JSONArray();
            for (JSONObject question : Store.page(Store.newestFirst(noanswer), page, Store.PAGE_SIZE)) {
                noanswerList.put(myAnswer(store, question));
            }
            return new JSONObject().put("answer", answerList).put("noanswer", noanswerList);
        });
    }

    /** A doctor as the contact and recommendation lists show one. */
    private static JSONObject peer(JSONObject doctor) throws JSONException {
        return new JSONObject().put("uid", doctor.getInt("uid")).put("username", doctor.optString("username"))
                .put("hospitalname", doctor.optString("hospitalname")).put("departmentname", doctor.optString("departmentname"))
                .put("departmentid", doctor.optInt("departmentid")).put("hoslevel", doctor.optString("hoslevel"))
                .put("doclevel", doctor.optString("doclevel")).put("mobile", doctor.optString("mobile"))
                .put("avatar", doctor.optString("avatar"));
    }

    private static JSONObject contact(Store store, int owner, int uid) throws JSONException {
        for (JSONObject contact : store.where("contacts", "owner", owner)) {
            if (contact.getInt("uid") == uid) {
                return contact;
            }
        }
        return null;
    }

    private static boolean isContact(Store store, int owner, int uid) throws JSONException {
        return contact(store, owner, uid) != null;
    }

    /** The section of the nearby filter a doctor's department belongs to (the department's parentid). */
    private static int section(Store store, JSONObject doctor) throws JSONException {
        JSONObject department = store.find("departments", "departmentid", doctor.optInt("departmentid"));
        return department == null ? 0 : department.optInt("parentid");
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The questions the doctor answered, the latest answer first. */
    private static List<JSONObject> answered(Store store, int doctorUid) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject question : store.where("questions", "doctoruid", doctorUid)) {
            if (question.optLong("docdateline") > 0) {
                found.add(question);
            }
        }
        found.sort(Comparator.comparingLong((JSONObject q) -> q.optLong("docdateline")).reversed());
        return found;
    }

    /** The uids of the doctors who endorsed the answer to a question: its "agree" list. */
    private static List<Integer> agreeUids(JSONObject question) throws JSONException {
        List<Integer> uids = new ArrayList<>();
        JSONArray agree = question.optJSONArray("agree");
        for (int i = 0; agree != null && i < agree.length(); i++) {
            uids.add(agree.getInt(i));
        }
        return uids;
    }

    /** The answering doctor's first text reply to the question, or the question when there is none. */
    private static String reply(Store store, JSONObject question) throws JSONException {
        for (JSONObject message : store.where("messages", "qid", question.getInt("qid"))) {
            if (message.optInt("from_uid") == question.optInt("doctoruid") && message.optInt("from_type") == 2
                    && message.optInt("method") == 0 && !message.optString("message").isEmpty()) {
                return message.optString("message");
            }
        }
        return question.optString("message");
    }

    /** A question as "my answers" lists it, every field as text. */
    private static JSONObject myAnswer(Store store, JSONObject question) throws JSONException {
        JSONObject patient = store.find("patients", "uid", question.optInt("uid"));
        long dateline = question.optLong("dateline");
        return new JSONObject().put("qid", String.valueOf(question.getInt("qid")))
                .put("uid", String.valueOf(question.optInt("uid"))).put("message", question.optString("message"))
                .put("gender", String.valueOf(question.optInt("gender"))).put("age", question.optString("age"))
                .put("dateline", String.valueOf(dateline)).put("patient", question.optString("patient"))
                .put("assign", String.valueOf(question.optInt("assign"))).put("fid", String.valueOf(question.optInt("fid")))
                .put("docdateline", String.valueOf(question.optLong("docdateline")))
                .put("avatar", patient == null ? "" : patient.optString("avatar"))
                .put("date", Store.format("yyyy-MM-dd", dateline));
    }
}
