/*
 * Tests the doctor's registrations, reached through the registration entry on the message tab,
 * with one registration's detail, and the registration form opened from a consultation chat.
 * openForm walks from the Me tab through an approval to the chat and its + menu, and keeps the
 * main screen and the chat in fields, because the form test later hands the form's result back to
 * that chat and then reads that same main screen's message tab. The form takes its date from a
 * popup and its price from a separate input screen whose result is returned to it; submitting
 * saves a registration in the backend store, and the chat then sends a message built from it.
 */
package com.jalmelin.anhaodoctor.patients;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.AddRegistrationFormActivity;
import com.jalmelin.anhaodoctor.activity.AuthInputActivity;
import com.jalmelin.anhaodoctor.activity.ConsultChatActivity;
import com.jalmelin.anhaodoctor.activity.MainActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;
import com.jalmelin.anhaodoctor.activity.PatientCaseActivity;
import com.jalmelin.anhaodoctor.activity.ProveMePatientActivity;
import com.jalmelin.anhaodoctor.activity.RegistrationActivity;
import com.jalmelin.anhaodoctor.activity.RegistrationDetailActivity;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** My registrations (加号) and one's detail; filling a registration form from a consultation. */
public class RegistrationTest extends PatientsBase {

    @Test
    public void registrationsAndOneRegistration() throws Exception {
        RegistrationActivity registrations = openRegistrations();
        ListView list = registrations.findViewById(R.id.registration_ListView);
        // Three seeded registrations, shown in the order the rows are read: pending, accepted and
        // cancelled.
        waitUntil(() -> rows(list).size() == 3);
        assertShows(row(list, 0), "孙七", "32岁", "预约时间：2024-06-12 09:00", "2024-06-06 20:00", "待处理");
        assertShows(row(list, 1), "赵六", "45岁", "预约时间：2024-06-10 08:00", "已接受");
        assertShows(row(list, 2), "孙七", "已取消");

        // Row 1 is the accepted registration of patient 101; its detail content turns visible only
        // once loaded.
        tapRow(list, 1);
        RegistrationDetailActivity detail = next(registrations, RegistrationDetailActivity.class);
        View content = detail.findViewById(R.id.activity_registration_detail_content);
        waitUntil(() -> content.getVisibility() == View.VISIBLE);
        assertEquals("赵六", text(detail, R.id.activity_registration_detail_username));
        assertEquals("45岁", text(detail, R.id.activity_registration_detail_age));
        assertEquals("男", text(detail, R.id.activity_registration_detail_gender));
        assertEquals("13900000101", text(detail, R.id.activity_registration_detail_mobile));
        assertEquals("心内科", text(detail, R.id.activity_registration_detail_department));
        assertEquals("2024-06-10 08:00", text(detail, R.id.activity_registration_detail_appointment_time));
        assertEquals("386152", text(detail, R.id.activity_registration_detail_makesure_code));

        // The case history is opened for the patient of this registration.
        clickText(detail, R.string.registration_detail_user_patient_case);
        Intent cases = started(detail, PatientCaseActivity.class);
        assertEquals(101, cases.getIntExtra("uid", 0));
    }

    @Test
    public void aRegistrationNoLongerThereShowsTheError() throws Exception {
        RegistrationActivity registrations = openRegistrations();
        ListView list = registrations.findViewById(R.id.registration_ListView);
        waitUntil(() -> rows(list).size() == 3);
        // The record behind row 0 (jid 3) is removed after the list has loaded, so the row is
        // still shown but fetching its detail fails with the server's not-found message.
        backend.store.remove("registrations", backend.store.find("registrations", "jid", 3));
        tapRow(list, 0);
        RegistrationDetailActivity detail = next(registrations, RegistrationDetailActivity.class);
        ErrorView error = detail.findViewById(R.id.error_activity_registration_detail);
        waitUntil(() -> error.getMode() == ErrorView.ErrorMode.MODE_ERROR);
        assertShows(texts(error), "加号单不存在");
    }

    @Test
    public void registrationFormFromAConsultation() throws Exception {
        AddRegistrationFormActivity form = openForm();
        assertEquals("王明", text(form, R.id.layout_tv_doctorname));
        assertEquals("第一人民医院", text(form, R.id.layout_tv_hospital));

        // Tapping the time field opens a date popup; its OK button accepts whatever slot is
        // preselected.
        tapAround(form.findViewById(R.id.layout_tv_appointmenttime));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layout_choose_date_ok).performClick();
        String shown = text(form, R.id.layout_tv_appointmenttime);
        // The saved time is expected to be the shown text's first 11 characters, a ten-character
        // yyyy-MM-dd date and the space after it, followed by 08:00; the shown text itself is used
        // unchanged in the sent message below.
        String time = shown.substring(0, 11) + "08:00";
        // The price is typed on a separate input screen; returnResult passes that screen's result
        // back so the form shows it with 元 appended.
        tapAround(form.findViewById(R.id.layout_tv_price));
        AuthInputActivity input = next(form, AuthInputActivity.class);
        type(input, R.id.et_auth_input_activity_edit_name, "60");
        click(input, R.id.layout_activity_headline_right);
        returnResult(form, input);
        assertEquals("60元", text(form, R.id.layout_tv_price));

        // Submitting confirms with a dialog that reuses the bank_card_add_success text.
        click(form, R.id.layout_activity_headline_right);
        waitForDialog(form.getString(R.string.bank_card_add_success));
        // The new registration gets jid 4, after the three seeded ones, and is saved with status 0
        // for the patient and consultation the chat was opened for.
        JSONObject saved = backend.store.find("registrations", "jid", 4);
        assertEquals(101, saved.getInt("uid"));
        assertEquals(3, saved.getInt("qid"));
        assertEquals(time, saved.getString("appointmenttime"));
        assertEquals("60", saved.getString("price"));
        assertEquals(0, saved.getInt("status"));

        // the form's result goes back to the consultation, which sends it to the patient
        returnResult(chat, form);
        // The backend may be writing to the store at the same time, so it is read under its lock.
        // A method 6 message is expected to carry the hospital, the shown time, the price and the
        // new jid, joined by commas.
        waitUntil(() -> {
            synchronized (backend.store) {
                JSONObject sent = backend.store.find("messages", "method", 6);
                return sent != null && sent.getInt("qid") == 3
                        && sent.getString("message").equals("第一人民医院," + shown + ",60元,4");
            }
        });
        // the message tab's registration entry shows the form sent
        MessageActivity messages = tab(main, 0);
        ListView entries = messages.findViewById(R.id.activity_message_listview);
        String label = messages.getString(R.string.register_consultation);
        // The registration entry on the message tab is expected to show its label together with
        // the text of the message just sent.
        waitUntil(() -> rows(entries).stream().anyMatch(entry -> entry.contains(label)
                && entry.contains("第一人民医院," + shown + ",60元,4")));
    }

    @Test
    public void formChecksItsFieldsAndShowsServerErrors() throws Exception {
        AddRegistrationFormActivity form = openForm();
        // Submitting with nothing filled in stops at the first missing field, the appointment
        // time, with a toast.
        click(form, R.id.layout_activity_headline_right);
        waitForToast(form.getString(R.string.input_appoint_null_warning));

        tapAround(form.findViewById(R.id.layout_tv_appointmenttime));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layout_choose_date_ok).performClick();
        tapAround(form.findViewById(R.id.layout_tv_price));
        AuthInputActivity input = next(form, AuthInputActivity.class);
        type(input, R.id.et_auth_input_activity_edit_name, "60");
        click(input, R.id.layout_activity_headline_right);
        returnResult(form, input);
        // the consultation is gone meanwhile
        backend.store.remove("questions", backend.store.find("questions", "qid", 3));
        // Every field is valid now, so the only failure left is the server refusing the removed
        // consultation, which the form shows in a dialog.
        click(form, R.id.layout_activity_headline_right);
        waitForDialog("咨询不存在");
    }

    /**
     * Set by openForm; registrationFormFromAConsultation uses both after the form is done, so they
     * are null until openForm has run.
     */
    private MainActivity main;
    private ConsultChatActivity chat;

    /** From a consultation (opened from a patient who approved me), the registration form, once loaded. */
    private AddRegistrationFormActivity openForm() throws Exception {
        main = logInDoctor1();
        MeActivity me = ProveMeTest.openMe(main);
        clickText(me, R.string.prove_me);
        ProveMePatientActivity prove = next(me, ProveMePatientActivity.class);
        ListView approvals = ProveMeTest.list(prove, 0);
        waitUntil(() -> rows(approvals).size() == 2);
        // The second approval is consultation 3 of patient 101, the ids the saved registration is
        // checked against.
        tapRow(approvals, 1);
        chat = next(prove, ConsultChatActivity.class);
        // + works once the consultation has loaded: its chats shown, the editor below them
        ListView chats = chat.findViewById(R.id.counsel_chat_plv);
        View camera = chat.findViewById(R.id.layout_send_msg_camera);
        waitUntil(() -> rows(chats).stream().anyMatch(row -> row.contains("好的，那我明天去医院复查一下血压。"))
                && camera.isShown());
        // The camera button serves as the + that opens the menu holding the add-registration
        // entry.
        camera.performClick();
        clickText(chat, R.string.counsel_add_registration);
        AddRegistrationFormActivity form = next(chat, AddRegistrationFormActivity.class);
        View content = form.findViewById(R.id.layout_add_registration_form_content);
        // The form content turns visible only after the doctor's name and hospital have loaded.
        waitUntil(() -> content.getVisibility() == View.VISIBLE);
        return form;
    }

    /** From the message tab, the registration entry. */
    private static RegistrationActivity openRegistrations() throws Exception {
        MessageActivity messages = tab(logInDoctor1(), 0);
        ListView list = messages.findViewById(R.id.activity_message_listview);
        String label = messages.getString(R.string.register_consultation);
        // The tap happens inside the wait, on the first poll in which the registration entry is
        // present among the rows; returning true then ends the wait, so the tap is made once.
        waitUntil(() -> {
            for (int i = 0; i < rows(list).size(); i++) {
                if (row(list, i).contains(label)) {
                    tapRow(list, i);
                    return true;
                }
            }
            return false;
        });
        return next(messages, RegistrationActivity.class);
    }
}
