/*
 * Tests a patient's case pages: the two-tab case list, one case's visits with their pictures, the
 * list after the activity is stopped and resumed, and the error for a case removed on the server.
 * The list activity holds one child view per tab in a container. caseList, which CaseEditTest also
 * uses, waits until both are there and returns the list view of one. On the detail page each visit
 * is a view added to a container and stays collapsed until its title row is clicked.
 */
package com.jalmelin.anhaodoctor.patients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.PatientCaseActivity;
import com.jalmelin.anhaodoctor.activity.PatientCaseDetailActivity;
import com.jalmelin.anhaodoctor.activity.PatientDetailActivity;
import com.jalmelin.anhaodoctor.activity.PeerDetailActivity;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A patient's cases in both tabs, and one case's visits with their pictures. */
public class PatientCaseTest extends PatientsBase {

    @Test
    public void casesInBothTabsAndACaseWithItsVisits() throws Exception {
        PatientDetailActivity patient = openPatient(3);
        click(patient, R.id.tv_patient_case);
        PatientCaseActivity cases = next(patient, PatientCaseActivity.class);
        // The header joins the name passed by the profile and the patient_case label.
        assertEquals("赵六-" + cases.getString(R.string.patient_case), text(cases, R.id.layout_activity_headline_title));
        ListView others = caseList(cases, 0);
        ListView mine = caseList(cases, 1);
        // The two tabs fill separately, so the test waits for one row in each.
        waitUntil(() -> rows(others).size() == 1 && rows(mine).size() == 1);
        assertShows(row(others, 0), "腰椎间盘突出", "初诊", "有图", "2024-06-04", "L4/5椎间盘突出");
        assertShows(row(mine, 0), "原发性高血压", "复诊", "有图", "2024-06-04", "血压控制欠佳，加用缬沙坦80mg");
        // The other doctors' tab shows first; mine stays hidden until its radio button is clicked.
        assertTrue(others.isShown() && !mine.isShown());

        click(cases, R.id.rb_activity_patient_case_me);
        waitUntil(() -> mine.isShown() && !others.isShown());
        tapRow(mine, 0);
        PatientCaseDetailActivity detail = next(cases, PatientCaseDetailActivity.class);
        ViewGroup visits = detail.findViewById(R.id.ll_activity_patient_case_detail_container);
        // Both the count and isShown are awaited, since the visits may be in place before the
        // container is visible.
        waitUntil(() -> visits.getChildCount() == 2 && visits.isShown());
        assertEquals("原发性高血压", text(detail, R.id.tv_activity_patient_case_detail_title));
        assertEquals("王明", text(detail, R.id.tv_activity_patient_case_detail_doc_name));
        assertEquals("心内科", text(detail, R.id.tv_activity_patient_case_detail_dep_name));
        View first = visits.getChildAt(0);
        View second = visits.getChildAt(1);
        assertShows(texts(first), "初诊", "2024-05-28 09:00");
        assertShows(texts(second), "复诊", "2024-06-04 10:00");
        View content = first.findViewById(R.id.ll_layout_patient_case_detail_item_content);
        // Visits start collapsed.
        assertEquals(View.GONE, content.getVisibility());

        // tapping a visit opens it, with its pictures; as I wrote the case, it offers to edit it
        first.findViewById(R.id.ll_layout_patient_case_detail_item_title).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertShows(texts(content), "头晕两周，晨起血压160/100mmHg", "原发性高血压2级");
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_layout_patient_case_detail_item_1).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_layout_patient_case_detail_item_2).getVisibility());
        // Two picture slots are visible for the two stored pictures; the third stays gone.
        assertEquals(View.GONE, first.findViewById(R.id.iv_layout_patient_case_detail_item_3).getVisibility());
        assertShows(texts(first.findViewById(R.id.ll_layout_patient_case_detail_item_title)), detail.getString(R.string.edit));

        // the doctor who wrote it
        tapAround(detail.findViewById(R.id.tv_activity_patient_case_detail_doc_name));
        // tapAround clicks near the doctor's name, and the peer page it starts gets doctoruid 1,
        // the author of the case.
        assertEquals(1, started(detail, PeerDetailActivity.class).getIntExtra("doctoruid", 0));
    }

    @Test
    public void caseListSurvivesGoingToTheBackground() throws Exception {
        PatientDetailActivity patient = openPatient(3);
        click(patient, R.id.tv_patient_case);
        // The intent the click launched is reused to build a controller the test can drive through
        // the lifecycle.
        Intent intent = started(patient, PatientCaseActivity.class);
        ActivityController<PatientCaseActivity> controller = Robolectric.buildActivity(PatientCaseActivity.class, intent).setup();
        ListView mine = caseList(controller.get(), 1);
        waitUntil(() -> rows(mine).size() == 1);
        // the system keeps the saved state of a stopped activity in a parcel
        Bundle state = new Bundle();
        // Pause, save state and stop follow the lifecycle order; the bundle is then written to a
        // parcel, so a saved value the parcel cannot write makes this step throw.
        controller.pause().saveInstanceState(state).stop();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.recycle();
        // Start and resume reuse the same activity and views, so the row must still be there.
        controller.start().resume();
        assertShows(row(mine, 0), "原发性高血压");
    }

    @Test
    public void unknownCaseShowsTheError() throws Exception {
        PatientDetailActivity patient = openPatient(3);
        click(patient, R.id.tv_patient_case);
        PatientCaseActivity cases = next(patient, PatientCaseActivity.class);
        ListView mine = caseList(cases, 1);
        waitUntil(() -> rows(mine).size() == 1);
        // The case is removed after the list loaded it, so the row still exists but the detail
        // request fails.
        backend.store.remove("cases", backend.store.find("cases", "caseid", 1));
        tapRow(mine, 0);
        PatientCaseDetailActivity detail = next(cases, PatientCaseDetailActivity.class);
        ErrorView error = detail.findViewById(R.id.errorview_activity_patient_detail);
        waitUntil(() -> error.getMode() == ErrorView.ErrorMode.MODE_ERROR);
        // The error view carries the server's message.
        assertShows(texts(error), "病历不存在");
    }

    /** The case list of one tab: 0 the other doctors' cases, 1 mine. */
    static ListView caseList(PatientCaseActivity cases, int tab) throws Exception {
        ViewGroup container = cases.findViewById(R.id.ll_activity_patient_case_container);
        // Both tab views must be in the container before one is picked by index.
        waitUntil(() -> container.getChildCount() == 2);
        return container.getChildAt(tab).findViewById(R.id.fragment_patient_case_listview);
    }
}
