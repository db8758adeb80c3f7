/*
 * The backend replacement's certification and Me-tab endpoints: the doctor's certification (the pictures it
 * uploads first, submitting it, viewing it back with its review state and the fields a review rejected), the
 * Me summary, introduction and expertise, the bank card, paid consultation on/off, and the consultation
 * statistics. A doctor's certification is kept on the doctor object as "certification" (status 0 failed,
 * 1 approved, 2 under review; its hospitals, main hospital first); the pictures uploaded for it wait on the
 * doctor as "tempavatar" / "tempworkphoto" until it is submitted. Hospital and department names are looked up
 * in "hospitals" and "departments" (a name not there yet is added). The statistics and the Me counts are
 * computed from "questions" (doctoruid, docdateline = first reply in seconds, price, agree = endorsing
 * doctors) and "answergoods" (patients who approved an answer).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

class MeApi {

    /** The price of one consultation while a doctor has paid consultation on; the app shows it as 2¥. */
    private static final int CONSULT_PRICE = 2;

    private static final String[] PASS_FLAGS = {"username_pass", "avatar_pass", "workphoto_pass", "number_pass",
            "doclevel_pass"};
    private static final String[] HOSPITAL_PASS_FLAGS = {"hospitalname_pass", "departmentname_pass",
            "departmentphone_pass"};

    static void register(BackendServer server) {
        Store store = server.store;

        // The certification as submitted at registration, for the form to be filled again.
        server.route("/docuser/registercertificationdetail/", call -> {
            JSONObject doctor = call.me();
            return certificationData(doctor, certification(doctor), false);
        });

        // The certification with its review state as status: 1 approved (may be changed), 2 under review,
        // 0 failed (with the fields the review rejected).
        server.route("/docuser/updatecertificationview/", call -> {
            JSONObject doctor = call.me();
            JSONObject certification = certification(doctor);
            call.status = certification.optInt("status");
            return call.status == 2 ? null : certificationData(doctor, certification, call.status == 0);
        });

        server.route("/docuser/uploadtempavatar/", call -> {
            String url = upload(store, call);
            call.me().put("tempavatar", url);
            return new JSONObject().put("avatar", url);
        });

        server.route("/docuser/uploadtempworkphoto/", call -> {
            String url = upload(store, call);
            call.me().put("tempworkphoto", url);
            return new JSONObject().put("workphoto", url);
        });

        server.route("/docuser/registercertification/", call -> submit(store, call, true));
        server.route("/docuser/updatecertificationdo/", call -> submit(store, call, false));

        server.route("/docuser/myMain/", call -> {
            JSONObject doctor = call.me();
            int uid = doctor.getInt("uid");
            int agree = 0;
            for (JSONObject question : store.where("questions", "doctoruid", uid)) {
                JSONArray doctors = question.optJSONArray("agree");
                agree += doctors == null ? 0 : doctors.length();
            }
            return new JSONObject().put("uid", uid).put("agree", agree).put("avatar", doctor.optString("avatar"))
                    .put("credit", doctor.optInt("credit")).put("good", store.where("answergoods", "doctoruid", uid).size())
                    .put("level", doctor.optInt("level")).put("username", doctor.optString("username"));
        });

        server.route("/docuser/getprofile/", call -> {
            JSONObject doctor = call.me();
            return new JSONObject().put("expertise", doctor.optString("expertise")).put("bio", doctor.optString("bio"));
        });

        server.route("/docuser/updbio/", call -> {
            call.me().put("bio", call.param("bio"));
            return null;
        });

        server.route("/docuser/updexpetise/", call -> {
            call.me().put("expertise", call.param("expertise"));
            return null;
        });

        server.route("/docuser/mybankcard/", call -> {
            JSONObject doctor = call.me();
            JSONObject card = bankCard(doctor);
            return new JSONObject().put("bankcard", card.getString("bankcard")).put("bank", card.getString("bank"))
                    .put("card", card.getString("card")).put("name", card.getString("name"))
                    .put("uid", doctor.getInt("uid"));
        });

        server.route("/docuser/addbankcard/", call -> {
            JSONObject doctor = call.me();
            doctor.put("bankcard", newBankCard(call, doctor));
            return null;
        });

        server.route("/docuser/updbankcard/", call -> {
            JSONObject doctor = call.me();
            bankCard(doctor);
            doctor.put("bankcard", newBankCard(call, doctor));
            return null;
        });

        server.route("/docuser/consultationpriceupd/", call -> {
            call.me().put("price", "1".equals(call.param("open")) ? CONSULT_PRICE : 0);
            return null;
        });

        server.route("/docuser/statistics/", call -> statistics(store, call.myUid()));
    }

    private static JSONObject certification(JSONObject doctor) throws BackendServer.Fail {
        JSONObject certification = doctor.optJSONObject("certification");
        if (certification == null) {
            throw new BackendServer.Fail(-1, "还没有提交认证资料");
        }
        return certification;
    }

    /** The certification as the form reads it: the main hospital flat, the others as doctor_office_hospital. */
    private static JSONObject certificationData(JSONObject doctor, JSONObject certification, boolean withPass)
            throws JSONException {
        JSONArray hospitals = certification.getJSONArray("hospitals");
        JSONObject main = hospitals.getJSONObject(0);
        JSONObject data = new JSONObject().put("uid", doctor.getInt("uid"))
                .put("username", certification.getString("username")).put("avatar", certification.getString("avatar"))
                .put("workphoto", certification.getString("workphoto")).put("number", certification.getString("number"))
                .put("doclevelid", certification.getInt("doclevelid"))
                .put("hospitalname", main.getString("hospitalname")).put("hospitalid", main.getString("hospitalid"))
                .put("departmentname", main.getString("departmentname"))
                .put("departmentid", main.getString("departmentid"))
                .put("departmentphone", main.getString("departmentphone"));
        JSONArray others = new JSONArray();
        for (int i = 1; i < hospitals.length(); i++) {
            JSONObject hospital = hospitals.getJSONObject(i);
            JSONObject other = new JSONObject().put("hospitalname", hospital.getString("hospitalname"))
                    .put("hospitalid", hospital.getString("hospitalid"))
                    .put("departmentname", hospital.getString("departmentname"))
                    .put("departmentid", hospital.getInt("departmentid"))
                    .put("departmentphone", hospital.getString("departmentphone"))
                    .put("review", hospital.optInt("review"));
            if (withPass) {
                passFlags(hospital, other, HOSPITAL_PASS_FLAGS);
            }
            others.put(other);
        }
        data.put("doctor_office_hospital", others);
        if (withPass) {
            passFlags(certification, data, PASS_FLAGS);
            passFlags(main, data, HOSPITAL_PASS_FLAGS);
            boolean mainPassed = true;
            for (String flag : HOSPITAL_PASS_FLAGS) {
                mainPassed &= main.optInt(flag, 1) == 1;
            }
            data.put("mainhospital_pass", mainPassed ? 1 : 0);
        }
        return data;
    }

    /** A field passed the review unless the review marked it 0. */
    private static void passFlags(JSONObject from, JSONObject to, String[] flags) throws JSONException {
        for (String flag : flags) {
            to.put(flag, from.optInt(flag, 1));
        }
    }

    private static String upload(Store store, BackendServer.Call call) throws Exception {
        call.me();
        byte[] file = call.files.get("file");
        if (file == null || file.length == 0) {
            throw new BackendServer.Fail(0, "上传失败");
        }
        return store.saveFile(file, ".jpg");
    }

    /**
     * Stores the submitted certification for review, with the pictures uploaded for it (or the ones it
     * had). A doctor who is not yet approved is under review from then on; an approved doctor stays
     * approved while the change is reviewed.
     */
    private static Object submit(Store store, BackendServer.Call call, boolean register) throws Exception {
        JSONObject doctor = call.me();
        JSONArray submitted = new JSONArray(call.param("hospital"));
        if (submitted.length() == 0) {
            throw new BackendServer.Fail(0, "请至少添加一家执业医院");
        }
        JSONObject old = doctor.optJSONObject("certification");
        JSONArray hospitals = new JSONArray();
        for (int i = 0; i < submitted.length(); i++) {
            JSONObject item = submitted.getJSONObject(i);
            String hospitalname = item.getString("hospitalname");
            String departmentname = item.getString("departmentname");
            hospitals.put(new JSONObject().put("hospitalname", hospitalname)
                    .put("hospitalid", String.valueOf(lookup(store, "hospitals", "hospitalid", "hospitalname", hospitalname)))
                    .put("departmentname", departmentname)
                    .put("departmentid", lookup(store, "departments", "departmentid", "departmentname", departmentname))
                    .put("departmentphone", item.getString("departmentphone")).put("review", 2));
        }
        JSONObject certification = new JSONObject().put("status", 2).put("username", call.param("username"))
                .put("avatar", doctor.optString("tempavatar",
                        old != null ? old.optString("avatar") : doctor.optString("avatar")))
                .put("workphoto", doctor.optString("tempworkphoto", old != null ? old.optString("workphoto") : ""))
                .put("number", call.param("number"))
                .put("doclevelid", Integer.parseInt(call.param("doclevelid").trim()))
                .put("hospitals", hospitals);
        doctor.put("certification", certification);
        doctor.remove("tempavatar");
        doctor.remove("tempworkphoto");
        if (register || doctor.optInt("review") != PeerApi.CERTIFIED) {
            doctor.put("review", 2);
        }
        return null;
    }

    /** The id of the named hospital or department; a name not known yet is added. */
    private static int lookup(Store store, String key, String idField, String nameField, String name)
            throws JSONException {
        JSONObject item = store.find(key, nameField, name);
        if (item == null) {
            item = new JSONObject().put(idField, store.nextId(key, idField)).put(nameField, name);
            store.list(key).put(item);
        }
        return item.getInt(idField);
    }

    private static JSONObject bankCard(JSONObject doctor) throws BackendServer.Fail {
        JSONObject card = doctor.optJSONObject("bankcard");
        if (card == null) {
            throw new BackendServer.Fail(0, "您还没有添加银行卡");
        }
        return card;
    }

    private static JSONObject newBankCard(BackendServer.Call call, JSONObject doctor) throws Exception {
        return new JSONObject().put("bankcard", call.param("bankcard")).put("bank", call.param("bank"))
                .put("card", call.param("card")).put("name", call.param("name", doctor.optString("username")));
    }

    /**
     * My answered consultations (counted on the day of the first reply) and their revenue in this week (by
     * weekday, Monday 1), this month (by day) and this year (by month), against the average of all doctors.
     */
    private static JSONObject statistics(Store store, int me) throws JSONException {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
        // [period][0 mine, 1 everyone][0 count, 1 revenue][slot]
        double[][][][] sums = new double[3][2][2][32];
        JSONArray questions = store.list("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            long replied = question.optLong("docdateline");
            if (replied == 0 || question.optInt("doctoruid") == 0) {
                continue;
            }
            LocalDate day = Instant.ofEpochSecond(replied).atZone(zone).toLocalDate();
            double price = question.optDouble("price", 0);
            int[] slots = {
                    !day.isBefore(monday) && day.isBefore(monday.plusDays(7)) ? day.getDayOfWeek().getValue() : 0,
                    day.getYear() == today.getYear() && day.getMonth() == today.getMonth() ? day.getDayOfMonth() : 0,
                    day.getYear() == today.getYear() ? day.getMonthValue() : 0};
            for (int period = 0; period < 3; period++) {
                if (slots[period] == 0) {
                    continue;
                }
                for (int who = question.optInt("doctoruid") == me ? 0 : 1; who < 2; who++) {
                    sums[period][who][0][slots[period]]++;
                    sums[period][who][1][slots[period]] += price;
                }
            }
        }
        int doctors = Math.max(1, store.list("doctors").length());
        String[] names = {"week", "month", "year"};
        String[] slotNames = {"day", "day", "month"};
        JSONObject data = new JSONObject();
        for (int period = 0; period < 3; period++) {
            JSONArray mine = new JSONArray();
            JSONArray average = new JSONArray();
            double[] total = new double[2];
            double[] averageTotal = new double[2];
            for (int slot = 1; slot < 32; slot++) {
                double count = sums[period][0][0][slot];
                double revenue = sums[period][0][1][slot];
                if (count > 0) {
                    mine.put(new JSONObject().put(slotNames[period], slot).put("total_num", (int) count)
                            .put("total_revenue", revenue));
                    total[0] += count;
                    total[1] += revenue;
                }
                double allCount = sums[period][1][0][slot];
                double allRevenue = sums[period][1][1][slot];
                if (allCount > 0) {
                    average.put(new JSONObject().put(slotNames[period], slot).put("avg_num", round(allCount / doctors))
                            .put("avg_revenue", round(allRevenue / doctors)));
                    averageTotal[0] += allCount;
                    averageTotal[1] += allRevenue;
                }
            }
            data.put("my_" + names[period], mine).put("avg_" + names[period], average)
                    .put("my_" + names[period] + "_total", new JSONObject().put("total_num", String.valueOf((int) total[0]))
                            .put("total_revenue", money(total[1])))
                    .put("avg_" + names[period] + "_total", new JSONObject()
                            .put("avg_num", money(averageTotal[0] / doctors))
                            .put("avg_revenue", money(averageTotal[1] / doctors)));
        }
        return data;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
