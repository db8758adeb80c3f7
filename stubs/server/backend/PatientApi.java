/*
 * The backend replacement's patient endpoints: the doctor's patients (full and incremental list, one
 * patient's profile), case records with their visits and pictures, the patients' health logs, the
 * patients who approved and rated the doctor's answers, registrations (加号) and the doctor's
 * outpatient times. They work on the collections "patients" (accounts with their family members),
 * "mypatients" (a doctor's relation to a patient or family member), "patientsync" (when a doctor's
 * list was last fetched), "cases", "clinics" (the visits of a case), "healthlogs", "answergoods",
 * "answercomments", "registrations" and "outpatient"; a registration's patient comes from the
 * consultation in "questions".
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

class PatientApi {

    private static final Random RANDOM = new Random();

    /** Health log types: name, unit and the fields that hold a reading's values. */
    private static final Map<Integer, String[]> LOG_TYPES = new LinkedHashMap<>();

    static {
        LOG_TYPES.put(2, new String[] {"视力", "", "left_vision", "right_vision"});
        LOG_TYPES.put(3, new String[] {"心率", "次/分", "heartrate"});
        LOG_TYPES.put(4, new String[] {"计步", "步", "pedometer"});
        LOG_TYPES.put(5, new String[] {"色觉", "", "colorvision"});
        LOG_TYPES.put(6, new String[] {"呼吸", "次/分", "respiration"});
        LOG_TYPES.put(7, new String[] {"体温", "℃", "temperature"});
        LOG_TYPES.put(8, new String[] {"血压", "mmHg", "systolic_pressure", "diastolic_pressure"});
        LOG_TYPES.put(9, new String[] {"餐后血糖", "mmol/L", "ppbg"});
        LOG_TYPES.put(10, new String[] {"握力", "kg", "shake_fist"});
        LOG_TYPES.put(11, new String[] {"柔韧度", "cm", "flexility"});
        LOG_TYPES.put(12, new String[] {"身高", "cm", "height"});
        LOG_TYPES.put(13, new String[] {"体重", "kg", "weight"});
        LOG_TYPES.put(14, new String[] {"BMI", "", "bmi"});
        LOG_TYPES.put(15, new String[] {"空腹血糖", "mmol/L", "ppbs"});
    }

    static void register(BackendServer server) {
        Store store = server.store;

        // My patients: every patient or family member related to me, newest first; the list is
        // fetched in full once and then only what changed since the last fetch.
        server.route("/docuser/patientmanagelist/", call -> patientList(store, call.myUid(), false));
        server.route("/docuser/newpatientmanagelist/", call -> patientList(store, call.myUid(), true));

        server.route("/docuser/patientdetailinfo/", call -> {
            call.me();
            int uid = call.intParam("patientuid", 0);
            int fid = call.intParam("fid", 0);
            JSONObject person = person(store, uid, fid);
            if (person == null) {
                throw new BackendServer.Fail(0, "患者不存在");
            }
            JSONObject patient = store.find("patients", "uid", uid);
            JSONObject data = new JSONObject().put("realname", person.optString("realname"))
                    .put("age", person.optInt("age")).put("gender", person.optInt("gender"))
                    .put("avatar", avatar(patient));
            if (fid == 0) {
                data.put("bio", patient.optString("bio")).put("city", patient.optString("city"))
                        .put("province", patient.optString("province"));
            }
            return data;
        });

        // Cases of one patient: owner 1 = those I wrote, 0 = those other doctors wrote.
        server.route("/case/list/", call -> {
            int me = call.myUid();
            boolean mine = call.param("owner", "0").equals("1");
            List<JSONObject> cases = new ArrayList<>();
            for (JSONObject item : store.where("cases", "uid", call.intParam("uid", 0))) {
                if (item.optInt("fid") == call.intParam("fid", 0) && (item.optInt("doctoruid") == me) == mine) {
                    cases.add(item);
                }
            }
            cases.sort((a, b) -> Long.compare(lastVisitTime(store, b), lastVisitTime(store, a)));
            JSONArray data = new JSONArray();
            for (JSONObject item : cases) {
                List<JSONObject> visits = visits(store, item.getInt("caseid"));
                JSONObject last = visits.get(visits.size() - 1);
                boolean pictures = false;
                for (JSONObject visit : visits) {
                    pictures |= visit.getJSONArray("pic").length() > 0;
                }
                JSONObject doctor = store.doctor(item.getInt("doctoruid"));
                data.put(new JSONObject().put("caseid", String.valueOf(item.getInt("caseid")))
                        .put("title", item.getString("title"))
                        .put("doctoruid", String.valueOf(item.getInt("doctoruid")))
                        .put("lastdiagnose", last.getString("diagnose"))
                        .put("firstflag", visits.size() == 1 ? "1" : "0")
                        .put("picflag", pictures ? "1" : "0")
                        .put("date", last.getString("clinictime").split(" ")[0])
                        .put("doctorname", doctor == null ? "" : doctor.optString("username"))
                        .put("departmentname", doctor == null ? "" : doctor.optString("departmentname"))
                        .put("avatar", doctorAvatar(doctor, item.getInt("doctoruid"))));
            }
            return data;
        });

        // The visits of one case, first visit first.
        server.route("/case/check/", call -> {
            call.me();
            JSONObject item = store.find("cases", "caseid", call.param("caseid"));
            if (item == null) {
                throw new BackendServer.Fail(0, "病历不存在");
            }
            JSONArray data = new JSONArray();
            for (JSONObject visit : visits(store, item.getInt("caseid"))) {
                data.put(new JSONObject().put("clinicid", String.valueOf(visit.getInt("clinicid")))
                        .put("clinictime", visit.getString("clinictime"))
                        .put("description", visit.getString("description"))
                        .put("diagnose", visit.getString("diagnose")).put("pic", visit.getJSONArray("pic")));
            }
            return data;
        });

        server.route("/case/uploadpic/", call -> {
            call.me();
            byte[] file = call.files.get("file");
            if (file == null || file.length == 0) {
                throw new BackendServer.Fail(0, "请选择图片");
            }
            return new JSONObject().put("pic", savePicture(store, file));
        });

        // A new case with its first visit.
        server.route("/case/add/", call -> {
            int me = call.myUid();
            int uid = call.intParam("uid", 0);
            int fid = call.intParam("fid", 0);
            if (person(store, uid, fid) == null) {
                throw new BackendServer.Fail(0, "患者不存在");
            }
            JSONObject item = new JSONObject().put("caseid", store.nextId("cases", "caseid")).put("uid", uid)
                    .put("fid", fid).put("title", call.param("title")).put("doctoruid", me)
                    .put("dateline", System.currentTimeMillis() / 1000);
            JSONObject visit = newVisit(store, call, item.getInt("caseid"));
            store.list("cases").put(item);
            store.list("clinics").put(visit);
            touchPatient(store, me, uid, fid);
            return null;
        });

        // One more visit of a case.
        server.route("/case/append/", call -> {
            int me = call.myUid();
            JSONObject item = store.find("cases", "caseid", call.param("caseid"));
            if (item == null) {
                throw new BackendServer.Fail(0, "病历不存在");
            }
            store.list("clinics").put(newVisit(store, call, item.getInt("caseid")));
            touchPatient(store, me, item.getInt("uid"), item.getInt("fid"));
            return null;
        });

        // Changes one visit of a case I wrote.
        server.route("/case/edit/", call -> {
            int me = call.myUid();
            JSONObject item = store.find("cases", "caseid", call.param("caseid"));
            JSONObject visit = store.find("clinics", "clinicid", call.param("clinicid"));
            if (item == null || visit == null || visit.getInt("caseid") != item.getInt("caseid")) {
                throw new BackendServer.Fail(0, "病历不存在");
            }
            if (item.getInt("doctoruid") != me) {
                throw new BackendServer.Fail(0, "只能修改自己填写的病历");
            }
            visit.put("clinictime", call.param("clinictime")).put("description", call.param("description"))
                    .put("diagnose", call.param("diagnose")).put("pic", pictures(call.param("pic", "")));
            return null;
        });

        // Takes a picture off the visit of my case that holds it.
        server.route("/case/delpic/", call -> {
            int me = call.myUid();
            String url = call.param("picurl");
            JSONArray visits = store.list("clinics");
            for (int i = 0; i < visits.length(); i++) {
                JSONObject visit = visits.getJSONObject(i);
                JSONObject item = store.find("cases", "caseid", visit.getInt("caseid"));
                JSONArray pics = visit.getJSONArray("pic");
                for (int j = pics.length() - 1; j >= 0; j--) {
                    if (pics.getString(j).equals(url) && item != null && item.getInt("doctoruid") == me) {
                        pics.remove(j);
                    }
                }
            }
            if (url.startsWith(Store.PIC_URL)) {
                store.files.remove(url.substring(Store.PIC_URL.length()));
            }
            return null;
        });

        // A patient's health log by day, newest day first: per day the latest reading of each type.
        server.route("/user/daylog/", call -> {
            call.me();
            Map<Long, Map<Integer, JSONObject>> days = new LinkedHashMap<>();
            for (JSONObject reading : readings(store, call.intParam("uid", 0), 0, null)) {
                long day = dayStart(reading.getLong("dateline"));
                days.computeIfAbsent(day, key -> new java.util.TreeMap<>()).put(reading.getInt("type"), reading);
            }
            List<Long> keys = new ArrayList<>(days.keySet());
            keys.sort((a, b) -> Long.compare(b, a));
            JSONObject data = new JSONObject();
            for (Long day : Store.page(keys, call.intParam("page", 1), Store.PAGE_SIZE)) {
                JSONArray entries = new JSONArray();
                for (JSONObject reading : days.get(day).values()) {
                    entries.put(new JSONObject().put("type", reading.getInt("type")).put("msg", message(reading))
                            .put("time", Store.format("yyyy-MM-dd", reading.getLong("dateline"))));
                }
                data.put(String.valueOf(day), entries);
            }
            return data;
        });

        // All readings of one type on one day.
        server.route("/user/log/", call -> {
            call.me();
            int type = call.intParam("type", 0);
            String[] fields = LOG_TYPES.get(type);
            if (fields == null) {
                throw new BackendServer.Fail(0, "未知的日志类型");
            }
            JSONArray data = new JSONArray();
            for (JSONObject reading : Store.page(readings(store, call.intParam("uid", 0), type, call.param("daytime", "")),
                    call.intParam("page", 1), Store.PAGE_SIZE)) {
                JSONObject item = new JSONObject().put("dateline", reading.getLong("dateline"))
                        .put("source", reading.optString("source")).put("inputtype", reading.optInt("inputtype"))
                        .put("medical_res", reading.optString("medical_res"));
                for (int i = 2; i < fields.length; i++) {
                    item.put(fields[i], reading.optString(fields[i]));
                }
                data.put(item);
            }
            return data;
        });

        // Patients who approved my answers, newest first.
        server.route("/docuser/goodmyanswerlist/", call -> {
            JSONArray data = new JSONArray();
            for (JSONObject good : Store.page(Store.newestFirst(store.where("answergoods", "doctoruid", call.myUid())),
                    call.intParam("page", 1), Store.PAGE_SIZE)) {
                JSONObject patient = store.find("patients", "uid", good.getInt("patientuid"));
                data.put(new JSONObject().put("avatar", avatar(patient)).put("dateline", good.getLong("dateline"))
                        .put("patientname", patient == null ? "" : patient.optString("realname"))
                        .put("date", Store.format("yyyy-MM-dd HH:mm", good.getLong("dateline")))
                        .put("patientuid", good.getInt("patientuid")).put("qid", good.getInt("qid"))
                        .put("question", question(store, good)));
            }
            return data;
        });

        // Patients' ratings of my answers, newest first.
        server.route("/docuser/commentmyanswerlist/", call -> {
            JSONArray data = new JSONArray();
            for (JSONObject comment : Store.page(Store.newestFirst(store.where("answercomments", "doctoruid", call.myUid())),
                    call.intParam("page", 1), Store.PAGE_SIZE)) {
                JSONObject patient = store.find("patients", "uid", comment.getInt("uid"));
                data.put(new JSONObject().put("qid", String.valueOf(comment.getInt("qid")))
                        .put("message", question(store, comment)).put("comment", comment.getString("comment"))
                        .put("uid", String.valueOf(comment.getInt("uid")))
                        .put("patient", patient == null ? "" : patient.optString("realname"))
                        .put("overall", comment.getString("overall"))
                        .put("dateline", String.valueOf(comment.getLong("dateline")))
                        .put("date", Store.format("yyyy-MM-dd HH:mm", comment.getLong("dateline")))
                        .put("avatar", avatar(patient)));
            }
            return data;
        });

        // My registrations, newest first.
        server.route("/jiahao/list/", call -> {
            List<JSONObject> mine = store.where("registrations", "doctoruid", call.myUid());
            mine.sort((a, b) -> b.optString("inputtime").compareTo(a.optString("inputtime")));
            JSONArray data = new JSONArray();
            for (JSONObject registration : Store.page(mine, call.intParam("page", 1), Store.PAGE_SIZE)) {
                JSONObject person = person(store, registration.getInt("uid"), registration.getInt("fid"));
                data.put(new JSONObject().put("jid", registration.getInt("jid"))
                        .put("status", registration.getInt("status")).put("fid", registration.getInt("fid"))
                        .put("uid", registration.getInt("uid")).put("gender", person.optInt("gender"))
                        .put("appointmenttime", registration.getString("appointmenttime"))
                        .put("inputtime", registration.getString("inputtime"))
                        .put("patient", person.optString("realname")).put("age", person.optString("age"))
                        .put("avatar", avatar(store.find("patients", "uid", registration.getInt("uid")))));
            }
            return data;
        });

        server.route("/jiahao/detail/", call -> {
            JSONObject registration = store.find("registrations", "jid", call.param("jid"));
            if (registration == null || registration.getInt("doctoruid") != call.myUid()) {
                throw new BackendServer.Fail(0, "加号单不存在");
            }
            JSONObject person = person(store, registration.getInt("uid"), registration.getInt("fid"));
            JSONObject patient = store.find("patients", "uid", registration.getInt("uid"));
            return new JSONObject().put("qid", registration.getInt("qid")).put("gender", person.optInt("gender"))
                    .put("departmentid", registration.optInt("departmentid"))
                    .put("appointmenttime", registration.getString("appointmenttime"))
                    .put("price", registration.getString("price"))
                    .put("appointmentcode", registration.getString("appointmentcode"))
                    .put("departmentname", registration.getString("departmentname"))
                    .put("patient", person.optString("realname")).put("age", person.optString("age"))
                    .put("mobile", patient.optString("mobile"));
        });

        // What a new registration form starts with: my name and hospital.
        server.route("/jiahao/addview/", call -> {
            JSONObject me = call.me();
            return new JSONObject().put("username", me.optString("username"))
                    .put("hospitalname", me.optString("hospitalname")).put("hospitalid", me.optInt("hospitalid"));
        });

        // A registration for the patient of one of my consultations.
        server.route("/jiahao/add/", call -> {
            JSONObject me = call.me();
            JSONObject question = store.find("questions", "qid", call.param("qid"));
            if (question == null) {
                throw new BackendServer.Fail(0, "咨询不存在");
            }
            String time = call.param("appointmenttime");
            String price = call.param("price").replaceAll("^\\D*([0-9]+(\\.[0-9]+)?).*$", "$1");
            if (!price.matches("[0-9]+(\\.[0-9]+)?")) {
                throw new BackendServer.Fail(0, "请输入加号价格");
            }
            int uid = question.optInt("uid");
            int fid = question.optInt("fid");
            JSONObject registration = new JSONObject().put("jid", store.nextId("registrations", "jid"))
                    .put("doctoruid", me.getInt("uid")).put("qid", question.getInt("qid")).put("uid", uid)
                    .put("fid", fid).put("status", 0).put("appointmenttime", time)
                    .put("inputtime", Store.format("yyyy-MM-dd HH:mm", System.currentTimeMillis() / 1000))
                    .put("price", price).put("appointmentcode", String.valueOf(100000 + RANDOM.nextInt(900000)))
                    .put("departmentid", me.optInt("departmentid"))
                    .put("departmentname", me.optString("departmentname"));
            store.list("registrations").put(registration);
            touchPatient(store, me.getInt("uid"), uid, fid);
            return new JSONObject().put("id", registration.getInt("jid"));
        });

        server.route("/docuser/getoutpatientservice/", call -> {
            JSONObject times = store.find("outpatient", "doctoruid", call.myUid());
            if (times == null) {
                throw new BackendServer.Fail(0, "您还没有设置门诊时间");
            }
            return new JSONObject().put("timequantum", times.getJSONObject("timequantum"))
                    .put("weeknumber", times.getJSONObject("weeknumber"));
        });

        server.route("/docuser/setoutpatientservice/", call -> {
            int me = call.myUid();
            JSONObject quantum;
            JSONObject week;
            try {
                quantum = new JSONObject(call.param("timequantum"));
                week = new JSONObject(call.param("weeknumber"));
            } catch (JSONException e) {
                throw new BackendServer.Fail(0, "门诊时间格式错误");
            }
            JSONObject times = store.find("outpatient", "doctoruid", me);
            if (times == null) {
                times = new JSONObject().put("doctoruid", me);
                store.list("outpatient").put(times);
            }
            times.put("timequantum", quantum).put("weeknumber", week);
            return null;
        });
    }

    private static JSONArray patientList(Store store, int me, boolean onlyChanged) throws JSONException {
        JSONObject sync = store.find("patientsync", "doctoruid", me);
        if (sync == null) {
            sync = new JSONObject().put("doctoruid", me).put("time", 0L);
            store.list("patientsync").put(sync);
        }
        long since = onlyChanged ? sync.getLong("time") : -1;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : store.where("mypatients", "doctoruid", me)) {
            if (row.optLong("updated") > since) {
                rows.add(row);
            }
        }
        rows = Store.newestFirst(rows);
        JSONArray data = new JSONArray();
        for (JSONObject row : rows) {
            int uid = row.getInt("uid");
            int fid = row.getInt("fid");
            JSONObject person = person(store, uid, fid);
            if (person == null) {
                continue;
            }
            boolean hasCase = false;
            for (JSONObject item : store.where("cases", "uid", uid)) {
                hasCase |= item.optInt("fid") == fid;
            }
            data.put(new JSONObject().put("uid", uid).put("realname", person.optString("realname"))
                    .put("age", person.optInt("age")).put("gender", person.optInt("gender"))
                    .put("message", row.optString("message")).put("dateline", String.valueOf(row.getLong("dateline")))
                    .put("avatar", avatar(store.find("patients", "uid", uid))).put("fid", fid)
                    .put("iscase", hasCase ? 1 : 0));
        }
        sync.put("time", System.currentTimeMillis());
        return data;
    }

    /** Marks my relation to the patient as changed (made when there is none), for the incremental list. */
    private static void touchPatient(Store store, int me, int uid, int fid) throws JSONException {
        long now = System.currentTimeMillis();
        for (JSONObject row : store.where("mypatients", "doctoruid", me)) {
            if (row.getInt("uid") == uid && row.getInt("fid") == fid) {
                row.put("updated", now);
                return;
            }
        }
        store.list("mypatients").put(new JSONObject().put("doctoruid", me).put("uid", uid).put("fid", fid)
                .put("message", "").put("dateline", now / 1000).put("updated", now));
    }

    /** The patient account (fid 0) or one of its family members, or null. */
    private static JSONObject person(Store store, int uid, int fid) throws JSONException {
        JSONObject patient = store.find("patients", "uid", uid);
        if (patient == null || fid == 0) {
            return patient;
        }
        JSONArray family = patient.optJSONArray("family");
        for (int i = 0; family != null && i < family.length(); i++) {
            if (family.getJSONObject(i).optInt("fid") == fid) {
                return family.getJSONObject(i);
            }
        }
        return null;
    }

    private static String avatar(JSONObject patient) {
        return patient == null ? "" : patient.optString("avatar", Store.PIC_URL + "avatar/user/" + patient.optInt("uid"));
    }

    private static String doctorAvatar(JSONObject doctor, int uid) {
        String avatar = doctor == null ? "" : doctor.optString("avatar");
        return avatar.isEmpty() ? Store.PIC_URL + "avatar/doctor/" + uid : avatar;
    }

    /** The visits of a case by visit time, first visit first. */
    private static List<JSONObject> visits(Store store, int caseid) throws JSONException {
        List<JSONObject> visits = store.where("clinics", "caseid", caseid);
        visits.sort((a, b) -> a.optString("clinictime").compareTo(b.optString("clinictime")));
        return visits;
    }

    private static long lastVisitTime(Store store, JSONObject item) {
        try {
            List<JSONObject> visits = visits(store, item.getInt("caseid"));
            return parse("yyyy-MM-dd HH:mm", visits.get(visits.size() - 1).getString("clinictime"));
        } catch (Exception e) {
            return 0;
        }
    }

    private static JSONObject newVisit(Store store, BackendServer.Call call, int caseid) throws Exception {
        return new JSONObject().put("clinicid", store.nextId("clinics", "clinicid")).put("caseid", caseid)
                .put("clinictime", call.param("clinictime")).put("description", call.param("description"))
                .put("diagnose", call.param("diagnose")).put("pic", pictures(call.param("pic", "")));
    }

    private static JSONArray pictures(String joined) {
        JSONArray pics = new JSONArray();
        for (String pic : joined.split(",")) {
            if (!pic.trim().isEmpty()) {
                pics.put(pic.trim());
            }
        }
        return pics;
    }

    /** Keeps an uploaded case picture; its URL names "diagnose", as the case screens expect of a server picture. */
    private static String savePicture(Store store, byte[] bytes) {
        String name = "diagnose/" + java.util.UUID.randomUUID().toString().replace("-", "") + ".jpg";
        store.files.put(name, bytes);
        return Store.PIC_URL + name;
    }

    /** A patient's readings, all types (type 0) or one, all days (day null) or one ("yyyy-MM-dd"), oldest first. */
    private static List<JSONObject> readings(Store store, int uid, int type, String day) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject reading : store.where("healthlogs", "uid", uid)) {
            if ((type == 0 || reading.getInt("type") == type)
                    && (day == null || Store.format("yyyy-MM-dd", reading.getLong("dateline")).equals(day))) {
                found.add(reading);
            }
        }
        found.sort((a, b) -> Long.compare(a.optLong("dateline"), b.optLong("dateline")));
        return found;
    }

    /** A reading as one line of the day log, e.g. "血压 150/95mmHg". */
    private static String message(JSONObject reading) throws JSONException {
        String[] fields = LOG_TYPES.get(reading.getInt("type"));
        if (fields == null) {
            return "";
        }
        StringBuilder values = new StringBuilder();
        for (int i = 2; i < fields.length; i++) {
            values.append(i > 2 ? "/" : "").append(reading.optString(fields[i]));
        }
        return fields[0] + " " + values + fields[1];
    }

    /** The question's text: the consultation's own message when "questions" holds it. */
    private static String question(Store store, JSONObject item) throws JSONException {
        JSONObject question = store.find("questions", "qid", item.getInt("qid"));
        return question != null && question.has("message") ? question.getString("message") : item.optString("question");
    }

    private static long dayStart(long seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    private static long parse(String pattern, String text) throws Exception {
        return new SimpleDateFormat(pattern, Locale.CHINA).parse(text).getTime();
    }
}
