/*
 * Tests the patient profile page and the pages it starts. Opened from my patient list it shows no
 * complaint button, and each link passes the patient's uid in its intent. A family member's
 * profile hides area, bio and the log link. Opened the way a consultation opens it, with
 * patientuid and qid, it offers the complaint. A patient missing from the store gives the error
 * view until the record is back and retry is clicked.
 */
package com.jalmelin.anhaodoctor.patients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.HistoryCounselActivity;
import com.jalmelin.anhaodoctor.activity.MainActivity;
import com.jalmelin.anhaodoctor.activity.PatientActivity;
import com.jalmelin.anhaodoctor.activity.PatientCaseActivity;
import com.jalmelin.anhaodoctor.activity.PatientDetailActivity;
import com.jalmelin.anhaodoctor.activity.PatientLogActivity;
import com.jalmelin.anhaodoctor.activity.ReportActivity;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import org.json.JSONObject;
import org.junit.Test;

/** A patient's profile and its links (consult history, cases, health log, report). */
public class PatientDetailTest extends PatientsBase {

    @Test
    public void profileAndItsLinks() throws Exception {
        PatientDetailActivity detail = openPatient(3);
        assertShows(texts(detail.findViewById(R.id.layout_patient_detail_content)),
                "赵六", "年龄：45岁", "性别：男", "地区：北京 朝阳区", "简介：高血压病史五年，规律服药");
        // opened from my patient list: no complaint button
        assertFalse(detail.findViewById(R.id.layout_activity_headline_right).isShown());

        click(detail, R.id.tv_counsel_history);
        Intent history = started(detail, HistoryCounselActivity.class);
        // The history page gets uid 101 and fid 0; -1 as the default means a missing fid would
        // fail the check.
        assertEquals(101, history.getIntExtra("uid", 0));
        assertEquals(0, history.getIntExtra("fid", -1));
        click(detail, R.id.tv_patient_case);
        Intent cases = started(detail, PatientCaseActivity.class);
        assertEquals(101, cases.getIntExtra("uid", 0));
        // The case page also gets the name, which it uses in its header.
        assertEquals("赵六", cases.getStringExtra("username"));
        click(detail, R.id.tv_patient_log);
        assertEquals(101, started(detail, PatientLogActivity.class).getIntExtra("uid", 0));
    }

    @Test
    public void familyMemberShowsNoAreaBioOrLog() throws Exception {
        // Row 4 is a family member entry; area, bio and the log link are GONE, not just empty.
        PatientDetailActivity detail = openPatient(4);
        assertShows(texts(detail.findViewById(R.id.layout_patient_detail_content)), "赵小宝", "年龄：8岁", "性别：男");
        assertEquals(View.GONE, detail.findViewById(R.id.tv_area).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tv_bio).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tv_patient_log).getVisibility());
    }

    @Test
    public void fromAConsultationThePatientCanBeReported() throws Exception {
        MainActivity main = logInDoctor1();
        // as the consult chat opens it (ConsultChatActivity, header right)
        Intent intent = new Intent(main, PatientDetailActivity.class).putExtra("patientuid", 102).putExtra("qid", 4).putExtra("patientfid", 0)
                .putExtra("username", "孙七");
        // The activity is started straight from this intent, so the profile loads by patientuid.
        PatientDetailActivity detail = open(PatientDetailActivity.class, intent);
        View content = detail.findViewById(R.id.layout_patient_detail_content);
        // The content becomes visible only after loading, so the test waits on its visibility.
        waitUntil(() -> content.getVisibility() == View.VISIBLE);
        assertShows(texts(content), "孙七", "性别：女", "地区：上海 浦东新区");
        clickText(detail, R.string.complain);
        Intent report = started(detail, ReportActivity.class);
        assertEquals(102, report.getIntExtra("uid", 0));
        assertEquals(4, report.getIntExtra("qid", 0));
        // The qid goes along with the uid, and reportType marks it as a report on a patient.
        assertEquals(ReportActivity.ReportType.Report_Patient, report.getSerializableExtra("reportType"));
    }

    @Test
    public void unknownPatientShowsTheErrorAndRetries() throws Exception {
        PatientActivity patients = tab(logInDoctor1(), 2);
        android.widget.ListView list = patients.findViewById(R.id.patient_listview);
        // Five patients in my list; row 1 is uid 103.
        waitUntil(() -> rows(list).size() == 5);
        JSONObject account = backend.store.find("patients", "uid", 103);
        // Removing the account before the tap makes the profile request fail.
        backend.store.remove("patients", account);
        tapRow(list, 1);
        PatientDetailActivity detail = next(patients, PatientDetailActivity.class);
        ErrorView error = detail.findViewById(R.id.activity_patient_detail_errorview);
        waitUntil(() -> error.getMode() == ErrorView.ErrorMode.MODE_ERROR);
        assertShows(texts(error), "患者不存在");

        // Putting the same object back and clicking retry in the error view reloads the profile
        // without reopening the page.
        backend.store.list("patients").put(account);
        clickText(error, detail.getString(R.string.retry));
        View content = detail.findViewById(R.id.layout_patient_detail_content);
        waitUntil(() -> content.getVisibility() == View.VISIBLE);
        assertShows(texts(content), "周八", "地区：广东 广州");
    }
}
