/*
 * Tests the outpatient-time pages reached from the Me tab: the read-only week grid, the edit page,
 * and the page that sets one period's start and end. The first test changes the night period on
 * the setting page, ticks Saturday morning and saves. It then checks the outpatient record in the
 * backend store and the reloaded view page. The second test removes the record first, expects the
 * error view, and expects an empty form to be refused. checked() reads a CheckBox's state by id.
 */
package com.jalmelin.anhaodoctor.patients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.DiagnoseTimeActivity;
import com.jalmelin.anhaodoctor.activity.EditDiagnoseTimeActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;
import com.jalmelin.anhaodoctor.activity.SettingDiagnoseTimeActivity;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** My outpatient times, viewed, edited and saved, and shown again on the next load. */
public class OutpatientTimeTest extends PatientsBase {

    /**
     * Opens the edit page from the view page, and saves on the edit and setting pages.
     */
    private static final int HEADER_RIGHT = R.id.layout_activity_headline_right;

    @Test
    public void timesAreEditedSavedAndShownAgain() throws Exception {
        DiagnoseTimeActivity times = openTimes();
        // The times load asynchronously, so the morning range is polled before the others are
        // read.
        waitUntil(() -> "08:00-11:30".equals(text(times, R.id.tv_consult_time_am)));
        assertEquals("14:00-17:00", text(times, R.id.tv_consult_time_pm));
        assertEquals("18:30-21:00", text(times, R.id.tv_consult_time_night));
        assertTrue(checked(times, R.id.cb_mon_am) && checked(times, R.id.cb_mon_pm) && checked(times, R.id.cb_wed_pm));
        // Unticked slots must stay unticked, so the grid has to match the record rather than tick
        // everything.
        assertFalse(checked(times, R.id.cb_mon_night) || checked(times, R.id.cb_tue_pm) || checked(times, R.id.cb_sat_am)
                || checked(times, R.id.cb_week_am));

        click(times, HEADER_RIGHT);
        EditDiagnoseTimeActivity edit = next(times, EditDiagnoseTimeActivity.class);
        // The edit page starts from the same data the view page showed.
        assertEquals("08:00-11:30", text(edit, R.id.tv_time_am));
        assertTrue(checked(edit, R.id.cb_mon_am));
        assertFalse(checked(edit, R.id.cb_sat_am));

        // the evening starts later now, and Saturday morning is added
        click(edit, R.id.rl_edit_time_night);
        SettingDiagnoseTimeActivity night = next(edit, SettingDiagnoseTimeActivity.class);
        assertEquals("18:30", text(night, R.id.tv_start_time));
        assertEquals("21:00", text(night, R.id.tv_end_time));
        click(night, R.id.rl_setting_start_time);
        // Confirming the popup without moving it sets the start to 20:30, the choice the popup
        // offers here.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layout_common_menu_ok).performClick();
        assertEquals("20:30", text(night, R.id.tv_start_time));
        click(night, HEADER_RIGHT);
        // The setting page returns its range, and the edit page shows it as start-end.
        returnResult(edit, night);
        assertEquals("20:30-21:00", text(edit, R.id.tv_time_night));
        click(edit, R.id.cb_sat_am);
        click(edit, HEADER_RIGHT);
        waitForToast(edit.getString(R.string.send_message_success));

        // The record is keyed by doctoruid 1; ranges are strings like "20:30-21:00" under
        // timequantum, and the open flags are the string "1".
        JSONObject saved = backend.store.find("outpatient", "doctoruid", 1);
        JSONObject quantum = saved.getJSONObject("timequantum");
        assertEquals("20:30-21:00", quantum.getString("night"));
        assertEquals("1", quantum.getString("night_open"));
        // the periods not opened keep their saved state
        assertEquals("1", quantum.getString("am_open"));
        assertEquals("1", quantum.getString("pm_open"));
        // weeknumber is keyed by day number as a string: "6" holds the newly ticked Saturday
        // morning, "1" the Monday afternoon that was already open.
        assertEquals(1, saved.getJSONObject("weeknumber").getJSONObject("6").getInt("am"));
        assertEquals(1, saved.getJSONObject("weeknumber").getJSONObject("1").getInt("pm"));

        returnResult(times, edit);
        // Returning to the view page makes it reload, so the new night range and the Saturday tick
        // are polled for.
        waitUntil(() -> "20:30-21:00".equals(text(times, R.id.tv_consult_time_night)) && checked(times, R.id.cb_sat_am));
        assertTrue(checked(times, R.id.cb_mon_am));
    }

    @Test
    public void notSetUpYetThenIncompleteTimesAreRefused() throws Exception {
        // With no outpatient record, the view page shows the error mode with the server's message.
        backend.store.remove("outpatient", backend.store.find("outpatient", "doctoruid", 1));
        DiagnoseTimeActivity times = openTimes();
        ErrorView error = times.findViewById(R.id.activity_consult_time_errorview);
        waitUntil(() -> error.getMode() == ErrorView.ErrorMode.MODE_ERROR);
        assertShows(texts(error), "您还没有设置门诊时间");

        click(times, HEADER_RIGHT);
        EditDiagnoseTimeActivity edit = next(times, EditDiagnoseTimeActivity.class);
        // The edit form starts blank; saving it gives the time_warning toast and writes no record,
        // so find is expected to give null.
        assertEquals("", text(edit, R.id.tv_time_am));
        click(edit, HEADER_RIGHT);
        waitForToast(edit.getString(R.string.time_warning));
        assertEquals(null, backend.store.find("outpatient", "doctoruid", 1));
    }

    private static DiagnoseTimeActivity openTimes() throws Exception {
        // Goes through the Me page opened by ProveMeTest.openMe.
        MeActivity me = ProveMeTest.openMe();
        clickText(me, R.string.consult_time);
        return next(me, DiagnoseTimeActivity.class);
    }

    private static boolean checked(android.app.Activity activity, int id) {
        // The id must belong to a CheckBox, since the view is cast before isChecked is read.
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }
}
