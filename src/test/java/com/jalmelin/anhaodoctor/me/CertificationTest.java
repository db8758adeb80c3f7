/*
 * Walks two doctors through the certification form, one step screen at a time. Each sub-screen is
 * started from its parent, filled in, confirmed with the header button, and its result is handed
 * back with returnResult. One test is a new doctor who fills every section, and it also checks the
 * warnings for an empty form, an empty name and a cancelled crop. The other is a doctor whose
 * certification failed, who finds the form prefilled and changes the certificate code and avatar.
 * Each test submits, expects the waiting screen, and then checks the stored certification on the
 * backend.
 */
package com.jalmelin.anhaodoctor.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.AddHospitalActivity;
import com.jalmelin.anhaodoctor.activity.AuthActivity;
import com.jalmelin.anhaodoctor.activity.AuthInputActivity;
import com.jalmelin.anhaodoctor.activity.AuthInputPhoneActivity;
import com.jalmelin.anhaodoctor.activity.AuthKeepActivity;
import com.jalmelin.anhaodoctor.activity.CertificateActivity;
import com.jalmelin.anhaodoctor.activity.ChoosePositionalTitleActivity;
import com.jalmelin.anhaodoctor.activity.InputCertificateCodeActivity;
import com.jalmelin.anhaodoctor.activity.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;

import backend.Store;

/** Certifying as a doctor, as a new doctor after registering and as one whose certification failed. */
public class CertificationTest extends MeTestCase {

    private static final int HEADER_RIGHT = R.id.layout_activity_headline_right;

    @Test
    public void newDoctorFillsInAndSubmitsTheForm() throws Exception {
        // This account is not yet certified, so login goes straight to the certification form.
        LoginActivity login = logIn("13800000004", "123456");
        AuthActivity auth = next(login, AuthActivity.class);

        // Submitting an empty form names the first missing field.
        click(auth, HEADER_RIGHT);
        // The warning fills input_warning_img with the first missing item, which is the avatar.
        waitForToast(String.format(auth.getString(R.string.input_warning_img), auth.getString(R.string.self_header)));

        click(auth, R.id.layout_picture);
        takeCroppedPhoto(auth);

        click(auth, R.id.layout_realname);
        AuthInputActivity name = next(auth, AuthInputActivity.class);
        // An empty field names the screen's field.
        click(name, HEADER_RIGHT);
        waitForToast(String.format(name.getString(R.string.input_warning_text), name.getString(R.string.self_realname)));
        type(name, R.id.et_auth_input_activity_edit_name, "赵敏");
        click(name, HEADER_RIGHT);
        // The name screen's result is passed to the form, which then shows the name.
        returnResult(auth, name);
        assertEquals("赵敏", text(auth, R.id.tv_auth_activity_realname));

        click(auth, R.id.layout_position);
        ChoosePositionalTitleActivity title = next(auth, ChoosePositionalTitleActivity.class);
        // Choosing the third row shows titles[2]; the zero-based index is one less than the row.
        click(title, R.id.rl_activity_choose_positional_title_three);
        click(title, HEADER_RIGHT);
        returnResult(auth, title);
        String[] titles = auth.getResources().getStringArray(R.array.positional_title);
        assertEquals(titles[2], text(auth, R.id.tv_auth_activity_position));
        // Reopened, the chooser shows the title chosen, and finishing keeps it.
        click(auth, R.id.layout_position);
        title = next(auth, ChoosePositionalTitleActivity.class);
        // Reopening the chooser passes the current title in, so its check box comes up ticked.
        assertTrue(((CheckBox) title.findViewById(R.id.cb_item_choose_positional_title_three)).isChecked());
        click(title, HEADER_RIGHT);
        returnResult(auth, title);
        assertEquals(titles[2], text(auth, R.id.tv_auth_activity_position));

        click(auth, R.id.layout_jobsheet);
        CertificateActivity certificate = next(auth, CertificateActivity.class);
        // A crop cancelled leaves no photo, and saving names it.
        click(certificate, R.id.ll_certificate_activity_icon);
        // The second item of the source dialog leads to a gallery pick. Its answer is given here,
        // and a crop screen is then started.
        chooseListItem(1);
        answerOutside(certificate, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitUntil(() -> shadowOf(certificate).peekNextStartedActivity() != null);
        // Cancelling the crop with no data leaves the certificate without a photo.
        shadowOf(certificate).receiveResult(shadowOf(certificate).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        click(certificate, HEADER_RIGHT);
        waitForToast(String.format(certificate.getString(R.string.input_warning_img), certificate.getString(R.string.certificate_qualification)));
        click(certificate, R.id.ll_certificate_activity_icon);
        takeCroppedPhoto(certificate);
        click(certificate, R.id.ll_certificate_activity_certificate_code);
        InputCertificateCodeActivity code = next(certificate, InputCertificateCodeActivity.class);
        // A 24-character code is accepted, while the 5-character one in the other test is refused.
        type(code, R.id.et_activity_input_certificate_code, "110101199001011234567890");
        click(code, HEADER_RIGHT);
        returnResult(certificate, code);
        click(certificate, HEADER_RIGHT);
        returnResult(auth, certificate);
        // With photo and code set, the form shows the certificate section as added.
        assertEquals(auth.getString(R.string.added), text(auth, R.id.tv_auth_activity_jobsheet));

        click(auth, R.id.layout_hospital);
        AddHospitalActivity hospital = next(auth, AddHospitalActivity.class);
        click(hospital, R.id.ll_hospital_activity_hospital_name);
        AuthInputActivity hospitalName = next(hospital, AuthInputActivity.class);
        type(hospitalName, R.id.et_auth_input_activity_edit_name, "第一人民医院");
        click(hospitalName, HEADER_RIGHT);
        returnResult(hospital, hospitalName);
        click(hospital, R.id.ll_hospital_activity_hospital_office);
        AuthInputActivity office = next(hospital, AuthInputActivity.class);
        type(office, R.id.et_auth_input_activity_edit_name, "神经内科");
        click(office, HEADER_RIGHT);
        returnResult(hospital, office);
        click(hospital, R.id.ll_hospital_activity_hospital_office_phone);
        AuthInputPhoneActivity phone = next(hospital, AuthInputPhoneActivity.class);
        type(phone, R.id.et_auth_input_phone_activity_zone, "021");
        type(phone, R.id.et_auth_input_phone_activity_phone, "63240090");
        click(phone, HEADER_RIGHT);
        returnResult(hospital, phone);
        click(hospital, HEADER_RIGHT);
        returnResult(auth, hospital);

        click(auth, HEADER_RIGHT);
        // Submitting asks for confirmation in a dialog before the form is sent.
        confirmMessage(R.id.dialog_message_confirm);
        next(auth, AuthKeepActivity.class);

        JSONObject doctor = doctor(4);
        // After submission the doctor's review state is 2 in both tests.
        assertEquals(2, doctor.getInt("review"));
        JSONObject stored = doctor.getJSONObject("certification");
        assertEquals("赵敏", stored.getString("username"));
        // The title stored is one more than its array index: titles[2] is stored as 3, and
        // titles[3] as 4 in the other test.
        assertEquals(3, stored.getInt("doclevelid"));
        assertEquals("110101199001011234567890", stored.getString("number"));
        JSONObject main = stored.getJSONArray("hospitals").getJSONObject(0);
        assertEquals("1", main.getString("hospitalid"));
        assertEquals(4, main.getInt("departmentid"));
        // The zone and number are joined with a "—" character, so "021" and "63240090" become
        // "021—63240090".
        assertEquals("021—63240090", main.getString("departmentphone"));
        assertUploaded(stored.getString("avatar"));
        assertUploaded(stored.getString("workphoto"));
    }

    @Test
    public void failedDoctorCorrectsTheCertificateCode() throws Exception {
        // After logging in, this doctor is asked something in a message dialog; cancelling it goes
        // on to the certification form.
        LoginActivity login = logIn("13800000003", "123456");
        confirmMessage(R.id.dialog_message_cancel);
        AuthActivity auth = next(login, AuthActivity.class);
        // The form is filled from the stored certification; the name appearing marks that loading
        // is done.
        waitUntil(() -> "张伟".equals(text(auth, R.id.tv_auth_activity_realname)));
        String[] titles = auth.getResources().getStringArray(R.array.positional_title);
        assertEquals(titles[3], text(auth, R.id.tv_auth_activity_position));
        // a new avatar from the gallery
        click(auth, R.id.layout_picture);
        pickPicture(auth);

        click(auth, R.id.layout_jobsheet);
        CertificateActivity certificate = next(auth, CertificateActivity.class);
        // The stored certificate code is shown before any change.
        assertEquals("12345", text(certificate, R.id.tv_certificate_activity_certificate_code));
        click(certificate, R.id.ll_certificate_activity_certificate_code);
        InputCertificateCodeActivity code = next(certificate, InputCertificateCodeActivity.class);
        // A code of the wrong length is refused.
        type(code, R.id.et_activity_input_certificate_code, "12345");
        click(code, HEADER_RIGHT);
        // A code of the wrong length keeps the screen open with the input_warning_code toast.
        waitForToast(code, R.string.input_warning_code);
        type(code, R.id.et_activity_input_certificate_code, "310101198502020022334455");
        click(code, HEADER_RIGHT);
        returnResult(certificate, code);
        click(certificate, HEADER_RIGHT);
        returnResult(auth, certificate);

        click(auth, HEADER_RIGHT);
        confirmMessage(R.id.dialog_message_confirm);
        next(auth, AuthKeepActivity.class);

        JSONObject doctor = doctor(3);
        assertEquals(2, doctor.getInt("review"));
        JSONObject stored = doctor.getJSONObject("certification");
        assertEquals("310101198502020022334455", stored.getString("number"));
        assertEquals(4, stored.getInt("doclevelid"));
        // The certificate photo was not changed, so the stored address still points at the photo
        // already on file.
        assertEquals(Store.PIC_URL + "workphoto_3.jpg", stored.getString("workphoto"));
        assertUploaded(stored.getString("avatar"));
    }

    private static void assertUploaded(String url) {
        // An uploaded picture's URL must start with PIC_URL, and the rest must be a key in the
        // store's files. For example, PIC_URL + "a.jpg" must have "a.jpg" stored. The URL is the
        // failure message.
        assertTrue(url, url.startsWith(Store.PIC_URL));
        assertTrue(url, backend.store.files.containsKey(url.substring(Store.PIC_URL.length())));
    }
}
