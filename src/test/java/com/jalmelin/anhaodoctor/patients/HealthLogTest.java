/*
 * Checks a patient's health log pages: the list of days with a summary per reading type, one
 * type's readings on a day, and a single reading's detail. Each test goes from my patient list
 * through the profile's log link (openLog) and polls the lists, which load asynchronously. One
 * test seeds extra readings into the backend store's healthlogs list to force paging.
 */
package com.jalmelin.anhaodoctor.patients;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.PatientDetailActivity;
import com.jalmelin.anhaodoctor.activity.PatientLogActivity;
import com.jalmelin.anhaodoctor.activity.PatientLogTypeActivity;
import com.jalmelin.anhaodoctor.activity.PatientLogTypeDetailActivity;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import org.json.JSONObject;
import org.junit.Test;

/** A patient's health log: the days, the readings of one type on a day, one reading. */
public class HealthLogTest extends PatientsBase {

    @Test
    public void daysReadingsOfATypeAndOneReading() throws Exception {
        PatientLogActivity log = openLog(3);
        // The header joins the patient's name, a dash and the patient_log label.
        assertEquals("赵六-" + log.getString(R.string.patient_log), text(log, R.id.layout_activity_headline_title));
        ListView days = log.findViewById(R.id.lv_activity_patient_log);
        // Days are listed newest first, each row showing that day's latest value per reading type.
        waitUntil(() -> rows(days).size() == 3);
        assertShows(row(days, 0), "06/03", "体温 36.6℃", "餐后血糖 8.2mmol/L");
        assertShows(row(days, 1), "06/02", "计步 8500步", "血压 135/85mmHg", "体重 70.5kg");
        assertShows(row(days, 2), "06/01", "心率 72次/分", "血压 150/95mmHg");

        // Adapter position 2 is the day that row(days, 1) shows, so adapter positions run one
        // ahead of the rows helper; the tap lands on that day's blood pressure entry.
        tapText(days.getAdapter().getView(2, null, days), "血压 135/85mmHg");
        PatientLogTypeActivity type = next(log, PatientLogTypeActivity.class);
        assertEquals("赵六-血压", text(type, R.id.layout_activity_headline_title));
        ListView readings = type.findViewById(R.id.lv_activity_patient_log_detail);
        // Two readings that day, oldest first: 148/92 graded high, then 135/85 graded normal, the
        // value the day's summary showed.
        waitUntil(() -> rows(readings).size() == 2);
        assertShows(row(readings, 0), "148/92 mmHg", "偏高", "2024年06月02");
        assertShows(row(readings, 1), "135/85 mmHg", "正常");

        tapRow(readings, 1);
        PatientLogTypeDetailActivity one = next(type, PatientLogTypeDetailActivity.class);
        assertEquals("血压", text(one, R.id.layout_log_type_detail_title));
        assertEquals("135/85 mmHg", text(one, R.id.layout_log_type_detail_msg));
        assertEquals("社区医院", text(one, R.id.layout_log_type_detail_come_from));
        // The user-input field shows the app's smaple_hospital string rather than a value from the
        // store.
        assertEquals(one.getString(R.string.smaple_hospital), text(one, R.id.layout_log_type_detail_user_input));
        assertEquals("正常", text(one, R.id.layout_log_type_detail_exponent_state));
    }

    @Test
    public void manyReadingsLoadPageByPage() throws Exception {
        // a day with 25 heart rate readings, a minute apart
        long start = 1717200000L + 6 * 3600;
        for (int i = 0; i < 25; i++) {
            backend.store.list("healthlogs").put(new JSONObject().put("uid", 101).put("type", 3)
                    .put("dateline", start + i * 60).put("source", "安好手环").put("inputtype", 0)
                    .put("medical_res", "").put("heartrate", String.valueOf(60 + i)));
        }
        PatientLogActivity log = openLog(3);
        ListView days = log.findViewById(R.id.lv_activity_patient_log);
        // The day count stays three, so the seeded readings join a day that already exists.
        waitUntil(() -> rows(days).size() == 3);
        // the day shows its latest heart rate (09:30); its readings come oldest first
        tapText(days.getAdapter().getView(3, null, days), "心率 72次/分");
        PatientLogTypeActivity type = next(log, PatientLogTypeActivity.class);
        ListView readings = type.findViewById(R.id.lv_activity_patient_log_detail);
        // The first page holds 20 readings (60 to 79); pullUp fetches the rest, the five seeded
        // ones plus the day's own 72, giving 26 rows with 72 last.
        waitUntil(() -> rows(readings).size() == 20);
        pullUp(readings);
        waitUntil(() -> rows(readings).size() == 26);
        assertShows(row(readings, 0), "60 次/分");
        assertShows(row(readings, 20), "80 次/分");
        assertShows(row(readings, 25), "72 次/分");
    }

    @Test
    public void patientWithoutLogsShowsNoData() throws Exception {
        PatientLogActivity log = openLog(1);
        ErrorView error = log.findViewById(R.id.activity_patient_log_errorview);
        // Row 1 has no health logs, so the error view switches to its no-data mode.
        waitUntil(() -> error.getMode() == ErrorView.ErrorMode.MODE_NO_DATA);
    }

    /** Opens the health log from the profile of patient row i of my patient list. */
    private static PatientLogActivity openLog(int i) throws Exception {
        PatientDetailActivity patient = openPatient(i);
        click(patient, R.id.tv_patient_log);
        return next(patient, PatientLogActivity.class);
    }
}
