/*
 * The backend replacement's account endpoints: login, SMS codes (it stands in for the SMS gateway: the code
 * is printed on the server's log), register, password reset, review status and the version check.
 */
package backend;

import org.json.JSONObject;

import java.util.Random;

/**
 * Registers the account routes on a BackendServer; each handler reads and changes the shared Store
 * while serve holds the store lock. The SMS route keeps one code from 100000 to 999999 per phone
 * in store.smsCodes, and register and resetpw check it before anything else, so a code must be
 * requested first and passes once. Login and register start a session through Call.login. The
 * version check answers only when the stored version name is newer, compared part by part with
 * each non-digit character replaced by 0.
 */
class AccountApi {

    private static final Random RANDOM = new Random();

    static void register(BackendServer server) {
        Store store = server.store;

        server.route("/docuser/login/", call -> {
            JSONObject doctor = store.find("doctors", "mobile", call.param("mobile"));
            if (doctor == null || !doctor.optString("password").equals(call.param("password", ""))) {
                throw new BackendServer.Fail(0, "手机号或密码错误");
            }
            call.login(doctor, store);
            return new JSONObject().put("uid", doctor.getInt("uid")).put("avatar", doctor.optString("avatar"))
                    .put("username", doctor.optString("username")).put("hospitalname", doctor.optString("hospitalname"))
                    .put("departmentname", doctor.optString("departmentname")).put("review", doctor.optInt("review"))
                    .put("gender", doctor.optInt("gender"));
        });

        server.route("/docuser/sms/", call -> {
            String phone = call.param("phone");
            boolean registered = store.find("doctors", "mobile", phone) != null;
            if (call.param("resetpw", "0").equals("1") && !registered) {
                throw new BackendServer.Fail(0, "该手机号未注册");
            }
            if (!call.param("resetpw", "0").equals("1") && registered) {
                throw new BackendServer.Fail(0, "该手机号已注册");
            }
            String code = String.valueOf(100000 + RANDOM.nextInt(900000));
            store.smsCodes.put(phone, code);
            BackendServer.log("SMS to " + phone + ": " + code);
            return null;
        });

        server.route("/docuser/register/", call -> {
            String mobile = call.param("mobile");
            checkCode(store, mobile, call.param("vercode", ""));
            if (store.find("doctors", "mobile", mobile) != null) {
                throw new BackendServer.Fail(0, "该手机号已注册");
            }
            JSONObject doctor = new JSONObject().put("uid", store.nextId("doctors", "uid")).put("mobile", mobile)
                    .put("password", call.param("password")).put("avatar", "").put("username", "")
                    .put("review", 0).put("gender", 0);
            store.list("doctors").put(doctor);
            call.login(doctor, store);
            return new JSONObject().put("uid", doctor.getInt("uid")).put("mobile", mobile).put("avatar", "");
        });

        server.route("/docuser/resetpw/", call -> {
            String mobile = call.param("mobile");
            checkCode(store, mobile, call.param("vercode", ""));
            JSONObject doctor = store.find("doctors", "mobile", mobile);
            if (doctor == null) {
                throw new BackendServer.Fail(0, "该手机号未注册");
            }
            doctor.put("password", call.param("password"));
            return null;
        });

        server.route("/docuser/reviewstatus/", call -> {
            call.status = call.me().optInt("review");
            return null;
        });

        server.route("/common/version/", call -> {
            JSONObject version = store.data.optJSONObject("version");
            if (version == null || compare(version.getString("name"), call.param("version", "0")) <= 0) {
                throw new BackendServer.Fail(0, "已是最新版本");
            }
            return new JSONObject().put("version", version.getString("name"))
                    .put("url", Store.PIC_URL + version.getString("file"));
        });
    }

    /** Only the code last sent to the phone passes; it is used up by passing. */
    private static void checkCode(Store store, String phone, String code) throws BackendServer.Fail {
        if (code.isEmpty() || !code.equals(store.smsCodes.get(phone))) {
            throw new BackendServer.Fail(0, "验证码错误");
        }
        store.smsCodes.remove(phone);
    }

    /** Compares dotted version names part by part. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }
}
