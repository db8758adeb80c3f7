/*
 * Drives the add-case form end to end, starting from a patient's case list and checking both what
 * the app lists and what the backend store holds afterwards. Each test reaches the case list
 * through openCases and moves between activities with next and returnResult. It fills the form
 * through a separate title input page, the date popup handled by chooseTime, and the picture
 * chooser. Pictures come either from picture(), a small JPEG written to the cache directory, or
 * from takePhoto with known raw bytes, so an upload can be matched byte for byte. The tests also
 * read and change backend.store directly to check records or make the server refuse a save.
 */
package com.jalmelin.anhaodoctor.patients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.AddPatientCaseActivity;
import com.jalmelin.anhaodoctor.activity.AuthInputActivity;
import com.jalmelin.anhaodoctor.activity.PatientCaseActivity;
import com.jalmelin.anhaodoctor.activity.PatientCaseDetailActivity;
import com.jalmelin.anhaodoctor.activity.PatientDetailActivity;
import com.jalmelin.anhaodoctor.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import backend.Store;

/** Adding a case, appending a visit and editing one, with pictures picked, uploaded and deleted. */
public class CaseEditTest extends PatientsBase {

    /**
     * Id of the headline's right-hand view, which opens the add form from the case list and
     * submits the form and the input page.
     */
    private static final int HEADER_RIGHT = R.id.layout_activity_headline_right;

    @Test
    public void addACaseWithAPicture() throws Exception {
        PatientCaseActivity cases = openCases(1);
        // Tab 1 is my own cases, the tab where the new case is expected to appear.
        ListView mine = PatientCaseTest.caseList(cases, 1);
        click(cases, HEADER_RIGHT);
        AddPatientCaseActivity add = next(cases, AddPatientCaseActivity.class);

        // The title is typed on a separate input page; returnResult hands that page's result back
        // to the form, which then shows it in the name field.
        click(add, R.id.layout_add_patient_case_title);
        AuthInputActivity input = next(add, AuthInputActivity.class);
        type(input, R.id.et_auth_input_activity_edit_name, "冠心病");
        click(input, HEADER_RIGHT);
        returnResult(add, input);
        assertEquals("冠心病", text(add, R.id.tv_activity_add_patient_case_name));
        // chooseTime returns the time in the form it is sent, so it can later be compared with the
        // stored clinictime and, cut at the space, with the date in the list row.
        String time = chooseTime(add);
        type(add, R.id.et_activity_add_patient_case_description, "活动后胸闷一月");
        type(add, R.id.et_activity_add_patient_case_diagnose, "冠心病待查，建议冠脉CTA");
        click(add, R.id.iv_activity_add_picture);
        // Item 1 of the chooser leads to a gallery pick, answered here with an ACTION_PICK result;
        // item 0 below leads to the camera.
        chooseListItem(1);
        answerOutside(add, Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(picture())));
        // and a photo taken with the camera
        byte[] shot = "photo of the ECG strip".getBytes("UTF-8");
        click(add, R.id.iv_activity_add_picture);
        chooseListItem(0);
        takePhoto(add, shot);
        ViewGroup thumbnails = add.findViewById(R.id.layout_add_case_picture_container);
        // One thumbnail for each added picture: the gallery pick and the camera shot.
        assertEquals(2, thumbnails.getChildCount());

        click(add, HEADER_RIGHT);
        // Success is only visible as a toast; after the form is returned to the case list, the
        // list reloads asynchronously, hence the wait for its single row.
        waitForToast(add.getString(R.string.send_message_success));
        returnResult(cases, add);
        waitUntil(() -> rows(mine).size() == 1);
        // time.split(" ")[0] keeps the date part, so "yyyy-MM-dd HH:mm" is compared as just
        // "yyyy-MM-dd".
        assertShows(row(mine, 0), "冠心病", "初诊", "有图", "冠心病待查，建议冠脉CTA", time.split(" ")[0]);

        // The case is looked up by its title; uid 103 is the patient behind row 1 and doctoruid 1
        // the doctor writing the case.
        JSONObject saved = backend.store.find("cases", "title", "冠心病");
        assertEquals(103, saved.getInt("uid"));
        assertEquals(1, saved.getInt("doctoruid"));
        // Visits are kept in a separate clinics list linked by caseid; the first visit carries the
        // form's time and pictures.
        JSONObject visit = backend.store.find("clinics", "caseid", saved.getInt("caseid"));
        assertEquals(time, visit.getString("clinictime"));
        JSONArray pictures = visit.getJSONArray("pic");
        assertEquals(2, pictures.length());
        boolean photoStored = false;
        for (int i = 0; i < pictures.length(); i++) {
            String url = pictures.getString(i);
            // Every URL must start with PIC_URL plus "diagnose/"; stripping PIC_URL gives the key
            // under which store.files keeps the uploaded bytes.
            assertTrue(url, url.startsWith(Store.PIC_URL + "diagnose/"));
            byte[] stored = backend.store.files.get(url.substring(Store.PIC_URL.length()));
            assertNotNull(stored);
            // Only the camera shot has known bytes, so the loop needs just one stored file to
            // equal them rather than matching the files by index.
            photoStored |= Arrays.equals(shot, stored);
        }
        assertTrue(photoStored);
    }

    @Test
    public void appendAVisitThenEditOneDeletingAPicture() throws Exception {
        // Row 3, whose case in my tab has two visits before a third is appended.
        PatientCaseActivity cases = openCases(3);
        ListView mine = PatientCaseTest.caseList(cases, 1);
        waitUntil(() -> rows(mine).size() == 1);
        tapRow(mine, 0);
        PatientCaseDetailActivity detail = next(cases, PatientCaseDetailActivity.class);
        ViewGroup visits = detail.findViewById(R.id.ll_activity_patient_case_detail_container);
        // The visits are added to the container after an asynchronous load, so the count is
        // polled.
        waitUntil(() -> visits.getChildCount() == 2);

        clickText(detail, R.string.append);
        // Appending opens the same form already carrying the case title, so the name is asserted
        // rather than typed.
        AddPatientCaseActivity append = next(detail, AddPatientCaseActivity.class);
        assertEquals("原发性高血压", text(append, R.id.tv_activity_add_patient_case_name));
        String time = chooseTime(append);
        type(append, R.id.et_activity_add_patient_case_description, "头晕消失，血压130/80mmHg");
        type(append, R.id.et_activity_add_patient_case_diagnose, "血压控制良好，继续服药");
        click(append, HEADER_RIGHT);
        returnResult(detail, append);
        // Returning from the form reloads the visits; the new one comes last, at index 2, marked
        // as a follow-up.
        waitUntil(() -> visits.getChildCount() == 3 && visits.isShown());
        assertShows(texts(visits.getChildAt(2)), "复诊", time);
        assertEquals(3, backend.store.where("clinics", "caseid", 1).size());

        // edit the first visit: one of its two pictures deleted, the diagnosis changed
        View first = visits.getChildAt(0);
        // The title row is clicked first to expand the visit; then its text view, on a visit of my
        // own case, opens the edit form.
        first.findViewById(R.id.ll_layout_patient_case_detail_item_title).performClick();
        first.findViewById(R.id.tv_layout_patient_case_detail_item_title).performClick();
        AddPatientCaseActivity edit = next(detail, AddPatientCaseActivity.class);
        ViewGroup thumbnails = edit.findViewById(R.id.layout_add_case_picture_container);
        assertEquals(2, thumbnails.getChildCount());
        // Tapping a thumbnail opens a list where item 1 deletes; a picture already on the server
        // is removed there at once, before saving, as the store check below shows.
        thumbnails.getChildAt(0).performClick();
        chooseListItem(1);
        waitUntil(() -> thumbnails.getChildCount() == 1);
        JSONArray kept = backend.store.find("clinics", "clinicid", 1).getJSONArray("pic");
        assertEquals(1, kept.length());
        // The kept file is case1-lab.jpg, so the thumbnail at index 0 was the other picture.
        assertTrue(kept.getString(0).endsWith("case1-lab.jpg"));
        // a picture just picked, deleted again, only leaves the form
        click(edit, R.id.iv_activity_add_picture);
        chooseListItem(1);
        answerOutside(edit, Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(picture())));
        // The newly picked picture is added after the kept one, at index 1.
        assertEquals(2, thumbnails.getChildCount());
        thumbnails.getChildAt(1).performClick();
        chooseListItem(1);
        waitUntil(() -> thumbnails.getChildCount() == 1);
        type(edit, R.id.et_activity_add_patient_case_diagnose, "原发性高血压2级，血压已控制");
        click(edit, HEADER_RIGHT);
        returnResult(detail, edit);
        // After saving, index 0 is still the edited visit, and it must be expanded again before
        // its content can be read.
        waitUntil(() -> visits.getChildCount() == 3 && visits.isShown());
        View edited = visits.getChildAt(0);
        edited.findViewById(R.id.ll_layout_patient_case_detail_item_title).performClick();
        assertShows(texts(edited), "原发性高血压2级，血压已控制");
        // Only the first picture slot is visible, matching the one picture left.
        assertEquals(View.VISIBLE, edited.findViewById(R.id.iv_layout_patient_case_detail_item_1).getVisibility());
        assertEquals(View.GONE, edited.findViewById(R.id.iv_layout_patient_case_detail_item_2).getVisibility());
    }

    @Test
    public void missingFieldsAndServerErrorsAreToasted() throws Exception {
        PatientCaseActivity cases = openCases(3);
        ListView mine = PatientCaseTest.caseList(cases, 1);
        waitUntil(() -> rows(mine).size() == 1);
        tapRow(mine, 0);
        PatientCaseDetailActivity detail = next(cases, PatientCaseDetailActivity.class);
        clickText(detail, R.string.append);
        AddPatientCaseActivity append = next(detail, AddPatientCaseActivity.class);
        // Submitting the empty form gives input_warning_text formatted with the vis_time label,
        // naming the missing visit time.
        click(append, HEADER_RIGHT);
        waitForToast(String.format(append.getString(R.string.input_warning_text), append.getString(R.string.vis_time)));

        // the last hour of the day, and a picture
        click(append, R.id.layout_add_patient_case_time);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) popup.findViewById(R.id.wheelView_hour)).setCurrentItem(23);
        popup.findViewById(R.id.layout_choose_date_ok).performClick();
        String time = text(append, R.id.tv_activity_add_patient_case_time);
        type(append, R.id.et_activity_add_patient_case_description, "复查");
        type(append, R.id.et_activity_add_patient_case_diagnose, "同前");
        click(append, R.id.iv_activity_add_picture);
        chooseListItem(1);
        answerOutside(append, Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(picture())));
        // meanwhile the case is gone
        JSONObject gone = backend.store.find("cases", "caseid", 1);
        // With the case removed, the save fails with the server's message and the form must stay
        // open so its input survives.
        backend.store.remove("cases", gone);
        click(append, HEADER_RIGHT);
        waitForToast("病历不存在");
        assertTrue(!append.isFinishing());

        // back again, the same form saves on the next try
        backend.store.list("cases").put(gone);
        click(append, HEADER_RIGHT);
        waitForToast(append.getString(R.string.send_message_success));
        List<JSONObject> visits = backend.store.where("clinics", "caseid", 1);
        // The newest visit is the last clinics row for the case.
        JSONObject visit = visits.get(visits.size() - 1);
        // substring(0, 11) keeps "yyyy-MM-dd " including the space, so the expected value is the
        // chosen date followed by 23:00.
        assertEquals(time.substring(0, 11) + "23:00", visit.getString("clinictime"));
        assertEquals(1, visit.getJSONArray("pic").length());
    }

    /** Opens the case lists of patient row i of my patient list. */
    private static PatientCaseActivity openCases(int i) throws Exception {
        // Profile first, then its case link; the activity that click started is returned.
        PatientDetailActivity patient = openPatient(i);
        click(patient, R.id.tv_patient_case);
        return next(patient, PatientCaseActivity.class);
    }

    /** Opens the date popup of the form and takes the time it offers; returns the time as it is sent. */
    private static String chooseTime(AddPatientCaseActivity add) throws Exception {
        click(add, R.id.layout_add_patient_case_time);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layout_choose_date_ok).performClick();
        String shown = text(add, R.id.tv_activity_add_patient_case_time);
        // The shown text must be a date followed by something containing 08, the wheel's starting
        // hour; the result rebuilds it as date, space and 08:00, the form compared with
        // clinictime.
        assertTrue(shown, shown.matches("\\d{4}-\\d{2}-\\d{2} .*08.*"));
        return shown.substring(0, 11) + "08:00";
    }

    /** A photo on the phone, as the gallery hands it over. */
    private static File picture() throws Exception {
        // A fixed file name, so each call overwrites the same file; an empty 120x80 bitmap
        // compressed as JPEG at quality 90 is enough to be a readable image.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ecg.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
