/*
 * Reports a patient from a consultation, attaching one chosen chat message. The path runs from the
 * consultation through the patient's details to the report form. Submitting with no reason must
 * raise a dialog. The chat picker is a second consultation screen started for a result; its result
 * is handed back to the report by hand, and the shown count must become 1. After a reason is
 * picked and the report is sent, the stored report is read from the backend and its fields are
 * checked.
 */
package com.jalmelin.anhaodoctor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.ConsultChatActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;
import com.jalmelin.anhaodoctor.activity.PatientDetailActivity;
import com.jalmelin.anhaodoctor.activity.ReportActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Reporting a patient with chats chosen from the consultation. */
public class ReportTest extends ChatTestCase {

    @Test
    public void reportsAPatientWithChosenChats() throws Exception {
        MessageActivity messages = logInToMessages();
        ConsultChatActivity chat = tapConsultation(messages, "好的，那我明天去医院复查一下血压。");
        waitUntil(() -> shows(chat.findViewById(R.id.counsel_chat_plv), "好的，那我明天去医院复查一下血压。"));
        // The header's right button on the consultation leads to the patient's details, and the
        // same button there leads to the report form.
        click(chat, R.id.layout_activity_headline_right);
        PatientDetailActivity patient = next(chat, PatientDetailActivity.class);
        View content = patient.findViewById(R.id.tv_counsel_history);
        // The consultation history must be on screen before going on, so the details have loaded.
        waitUntil(content::isShown);
        click(patient, R.id.layout_activity_headline_right);
        ReportActivity report = next(patient, ReportActivity.class);

        // no reason chosen yet
        click(report, R.id.layout_activity_headline_right);
        waitForDialog(report.getString(R.string.report_reason_null));
        clickInDialog(R.string.ok);

        // choosing the chats in the consultation
        clickText(report, R.string.select_chat_records);
        // peek keeps the request's intent without removing it, so the picker's result can be
        // delivered to it below.
        ShadowActivity.IntentForResult selecting = shadowOf(report).peekNextStartedActivityForResult();
        ConsultChatActivity select = next(report, ConsultChatActivity.class);
        ListView chats = select.findViewById(R.id.counsel_chat_plv);
        waitUntil(() -> shows(chats, "好的，那我明天去医院复查一下血压。"));
        // The check box on the row holding the message marks that chat as chosen.
        chats.getAdapter().getView(row(chats, "好的，那我明天去医院复查一下血压。"), null, chats)
                .findViewById(R.id.layout_chat_item_check).performClick();
        click(select, R.id.layout_activity_headline_right);
        // Confirming the choice finishes the picker, which leaves its result code and intent ready
        // to pass to the report.
        assertTrue(select.isFinishing());
        shadowOf(report).receiveResult(selecting.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The count line is filled from select_history_count with 1, the number of chats chosen.
        assertEquals(report.getString(R.string.select_history_count, 1), text(report, R.id.activity_report_record_count));

        click(report, R.id.activity_report_sexy);
        click(report, R.id.layout_activity_headline_right);
        waitForDialog(report.getString(R.string.report_success));
        // The report is looked up by its objectid. Its uid, type code and reason text must match
        // what was chosen.
        JSONObject stored = backend.store.find("reports", "objectid", 101);
        assertEquals(1, stored.getInt("uid"));
        assertEquals(5, stored.getInt("report_type"));
        assertEquals(report.getString(R.string.sexy), stored.getString("type"));
        // The message field is itself a JSON string; its key "0" holds the first chosen chat.
        assertEquals("好的，那我明天去医院复查一下血压。", new JSONObject(stored.getString("message")).getString("0"));
    }
}
