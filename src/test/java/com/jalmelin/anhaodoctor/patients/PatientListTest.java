package com.jalmelin.anhaodoctor.patients;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.MainActivity;
import com.jalmelin.anhaodoctor.activity.PatientActivity;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import org.json.JSONObject;
import org.junit.Test;

/** My patients, fetched in full once, kept in the patient table and then fetched only as they change. */
public class PatientListTest extends PatientsBase {

    @Test
    public void listIsCachedThenUpdatedIncrementally() throws Exception {
        MainActivity main = logInDoctor1();
        PatientActivity patients = tab(main, 2);
        ListView list = patients.findViewById(R.id.patient_listview);
        waitUntil(() -> rows(list).size() == 5);
        assertShows(row(list, 0), "孙七", "最近体检血脂偏高");
        assertShows(row(list, 3), "赵六", "45");
        assertShows(row(list, 4), "赵小宝", "孩子反复咳嗽一周");

        // A new patient consults me; the app, started again, asks only for what changed since and shows the
        // rest from its patient table (a row not marked changed keeps what the table holds).
        backend.store.list("patients").put(new JSONObject().put("uid", 104).put("realname", "吴九").put("gender", 2)
                .put("age", "27"));
        backend.store.list("mypatients").put(new JSONObject().put("doctoruid", 1).put("uid", 104).put("fid", 0)
                .put("message", "血压忽高忽低").put("dateline", System.currentTimeMillis() / 1000)
                .put("updated", System.currentTimeMillis() + 1000));
        backend.store.find("mypatients", "fid", 11).put("message", "咳嗽好多了");
        MainActivity again = logInDoctor1();
        PatientActivity cached = tab(again, 2);
        ListView cachedList = cached.findViewById(R.id.patient_listview);
        waitUntil(() -> rows(cachedList).size() == 6);
        String all = "";
        for (int i = 0; i < 6; i++) {
            all += row(cachedList, i);
        }
        assertShows(all, "孙七", "赵六", "赵小宝", "孙母", "吴九", "血压忽高忽低", "孩子反复咳嗽一周");
    }

    @Test
    public void failureWithoutCacheShowsTheError() throws Exception {
        MainActivity main = logInDoctor1();
        backend.store.sessions.clear();
        PatientActivity patients = tab(main, 2);
        ErrorView error = patients.findViewById(R.id.activity_patient_errorview);
        waitUntil(() -> error.getMode() == ErrorView.ErrorMode.MODE_ERROR);
        assertShows(texts(error), "登录已过期");
    }
}
