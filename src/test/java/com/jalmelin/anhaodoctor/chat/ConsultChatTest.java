/*
 * Each test logs the doctor in with logInToMessages and usually sets up a patient Speaker whose
 * delivered texts and received messages are checked later. It then opens a ConsultChatActivity
 * from the answer tab, the patient's history or the message tab, and waits for waitForBinding
 * before any send. The tests check three things together: what the chat list shows, what the
 * patient received, and the question records in the static backend.store. Every direct read or
 * write of that store holds its lock, including the tests that change a question's owner while the
 * screen is open to make the next click fail.
 */
package com.jalmelin.anhaodoctor.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.AnswerActivity;
import com.jalmelin.anhaodoctor.activity.ConsultChatActivity;
import com.jalmelin.anhaodoctor.activity.HistoryCounselActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;
import com.jalmelin.anhaodoctor.dao.impl.ChatDbOperator;
import com.jalmelin.anhaodoctor.dao.model.Chat;
import com.jalmelin.anhaodoctor.utils.FileUtils;
import com.jalmelin.anhaodoctor.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/**
 * The open questions, taking one; the consult chat (question header, replies by text, picture and voice
 * over the socket, the patient's messages, reopening, referral; a send while the socket is down, a send the server
 * refuses).
 */
public class ConsultChatTest extends ChatTestCase {

    @Test
    public void takesAnOpenQuestionAndAnswersThePatient() throws Exception {
        logInToMessages();
        Speaker patient = patient(101);
        // The answer screen is tab index 1 of the main screen, so the cast depends on that tab
        // order.
        AnswerActivity answer = (AnswerActivity) openTab(main, 1);
        ListView questions = answer.findViewById(R.id.activity_answer_pulllistview);
        // the open questions of my department, newest first
        waitUntil(() -> shows(questions, "最近经常胸闷气短"));
        // A smaller row index means higher in the list, so this comparison is how the newest-first
        // order is checked.
        assertTrue(row(questions, "心跳有时候很快") < row(questions, "最近经常胸闷气短"));
        assertFalse(shows(questions, "高血压吃药两周了"));
        // The age of the patient is expected inside the same row as the question text, not in a
        // separate row.
        assertTrue(rowTexts(questions).get(row(questions, "最近经常胸闷气短")).contains("45岁"));

        tapPosition(questions, row(questions, "最近经常胸闷气短"));
        ConsultChatActivity chat = next(answer, ConsultChatActivity.class);
        ListView list = chat.findViewById(R.id.counsel_chat_plv);
        waitUntil(() -> shows(list, "最近经常胸闷气短，爬两层楼就喘，需要做什么检查？"));
        assertTrue(shows(list, "心内科"));
        // The editor stays hidden until the replay button is clicked, so opening a question alone
        // does not let the doctor type.
        assertEquals(View.GONE, chat.findViewById(R.id.chatEditView).getVisibility());
        waitForBinding(chat);

        clickText(chat, R.string.replay);
        waitUntil(() -> chat.findViewById(R.id.chatEditView).getVisibility() == View.VISIBLE);
        // Clicking replay takes the question: the server record of question 1 must now carry
        // doctor uid 1, the logged-in doctor.
        assertEquals(1, question(1).getInt("doctoruid"));

        // blank text is not sent
        type(chat, R.id.layout_send_msg_edit, "   ");
        click(chat, R.id.layout_send_msg_send);
        // Three spaces count as empty, so only the text_null toast appears and nothing reaches the
        // patient.
        waitForToast(chat.getString(R.string.text_null));
        type(chat, R.id.layout_send_msg_edit, "建议先做心电图和心脏彩超。");
        click(chat, R.id.layout_send_msg_send);
        // Both conditions are needed: the reply must show in the doctor's own list and also be
        // delivered to the patient.
        waitUntil(() -> shows(list, "建议先做心电图和心脏彩超。") && patient.texts().contains("建议先做心电图和心脏彩超。"));
        // the first reply is reported, the editor is emptied
        waitUntil(() -> question(1).getLong("docdateline") > 0);
        assertEquals("", text(chat, R.id.layout_send_msg_edit));

        // The first argument matches the question id opened here; an incoming text for it must
        // appear in the open chat without reopening.
        patient.say(1, 1, "好的，我明天去做。", 0);
        waitUntil(() -> shows(list, "好的，我明天去做。"));
    }

    /**
     * Question 2 is assigned before the screen loads, so it opens with the editor already shown
     * and no replay step.
     */
    @Test
    public void firstReplyToATakenQuestionWithNoHistoryShows() throws Exception {
        // question 2 was taken, nothing said yet; opened from the patient's history, no chat comes from the server
        synchronized (backend.store) {
            // The backend is shared across threads, so this write holds the same lock that
            // question() takes for reads.
            question(2).put("doctoruid", 1);
        }
        Speaker patient = patient(102);
        HistoryCounselActivity history = history(logInToMessages(), "最近体检血脂偏高");
        ListView questions = history.findViewById(R.id.plv_history);
        waitUntil(() -> shows(questions, "心跳有时候很快"));
        tapPosition(questions, row(questions, "心跳有时候很快"));
        ConsultChatActivity chat = next(history, ConsultChatActivity.class);
        ListView list = chat.findViewById(R.id.counsel_chat_plv);
        // the empty history still sets up the chat list
        waitUntil(() -> list.getAdapter() != null && chat.findViewById(R.id.chatEditView).isShown());
        waitForBinding(chat);
        type(chat, R.id.layout_send_msg_edit, "发作时可以先测一下脉搏。");
        click(chat, R.id.layout_send_msg_send);
        waitUntil(() -> shows(list, "发作时可以先测一下脉搏。") && patient.texts().contains("发作时可以先测一下脉搏。"));
    }

    @Test
    public void aQuestionAnotherDoctorTookCannotBeAnswered() throws Exception {
        logInToMessages();
        AnswerActivity answer = (AnswerActivity) openTab(main, 1);
        ListView questions = answer.findViewById(R.id.activity_answer_pulllistview);
        waitUntil(() -> shows(questions, "心跳有时候很快"));
        tapPosition(questions, row(questions, "心跳有时候很快"));
        ConsultChatActivity chat = next(answer, ConsultChatActivity.class);
        // The store is changed only after the replay/transfer bar shows, so the screen has loaded
        // the question while it was still free.
        waitUntil(() -> chat.findViewById(R.id.layout_replay_transfer).isShown());
        // meanwhile another doctor took it
        synchronized (backend.store) {
            // Doctor uid 2 stands for another doctor; the logged-in doctor is uid 1.
            question(2).put("doctoruid", 2);
        }
        clickText(chat, R.string.replay);
        // The refusal comes from the server as a dialog, and the editor must stay hidden
        // afterwards.
        waitForDialog("该问题已被其他医生抢答");
        assertEquals(View.GONE, chat.findViewById(R.id.chatEditView).getVisibility());
    }

    @Test
    public void repliesWithAPictureAndAVoice() throws Exception {
        MessageActivity messages = logInToMessages();
        Speaker patient = patient(101);
        ConsultChatActivity chat = openConsultation(messages, "好的，那我明天去医院复查一下血压。");
        ListView list = chat.findViewById(R.id.counsel_chat_plv);
        assertTrue(shows(list, "好的，那我明天去医院复查一下血压。"));

        // a picture from the gallery
        byte[] photo = "photo of the blood pressure record".getBytes("UTF-8");
        // The file is written to external storage so the Uri returned by the gallery points at
        // real bytes the app must read and upload.
        File picked = new File(Environment.getExternalStorageDirectory(), "bp.jpg");
        Files.write(picked.toPath(), photo);
        click(chat, R.id.layout_send_msg_camera);
        click(chat, R.id.layout_counsel_picture);
        // The picture option must start an ACTION_PICK activity for result; receiveResult then
        // returns the file Uri as if the gallery had picked it.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitUntil(() -> received(patient, "pic") != null);
        // The downloaded copy must equal the file byte for byte, which checks the whole path from
        // picker to upload to the URL sent to the patient.
        assertArrayEquals(photo, download(received(patient, "pic").getString("pic")));

        // a photo taken with the camera
        patient.received.clear();
        byte[] shot = "photo of the swollen ankle".getBytes("UTF-8");
        click(chat, R.id.layout_send_msg_camera);
        click(chat, R.id.layout_counsel_photo);
        takePhoto(chat, shot);
        waitUntil(() -> received(patient, "pic") != null);
        assertArrayEquals(shot, download(received(patient, "pic").getString("pic")));

        // a voice held for a second
        click(chat, R.id.layout_send_msg_voice);
        View record = chat.findViewById(R.id.layout_send_msg_record);
        assertTrue(record.isShown());
        // The bytes begin with the AMR file header text, so the recording looks like an AMR file.
        byte[] voice = "#!AMR\n voice of the doctor".getBytes("UTF-8");
        // This is set before the touch-down; the assertion below expects the uploaded voice to
        // equal exactly these bytes.
        Microphone.sound = voice;
        touch(record, MotionEvent.ACTION_DOWN);
        // Held for 1100 ms, the recording is reported as voicelength "1": whole seconds, shown in
        // the list as 1".
        Thread.sleep(1100);
        touch(record, MotionEvent.ACTION_UP);
        waitUntil(() -> received(patient, "voice") != null);
        JSONObject sent = received(patient, "voice");
        assertEquals("1", sent.getString("voicelength"));
        assertArrayEquals(voice, download(sent.getString("voice")));
        waitUntil(() -> shows(list, "1\""));
        // the recording stays as the cached copy of the uploaded voice, so it plays without a download
        File cached = new File(voiceCache(), FileUtils.getCacheFileName(sent.getString("voice")));
        assertArrayEquals(voice, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void finishedQuestionFromTheServerHistoryIsReopenedByAReply() throws Exception {
        MessageActivity messages = logInToMessages();
        Speaker patient = patient(101);
        ConsultChatActivity chat = openConsultation(messages, "好的，那我明天去医院复查一下血压。");
        ListView list = chat.findViewById(R.id.counsel_chat_plv);

        // the patient ends the consultation, the doctor writes again: the question is open again
        patient.say(3, 1, "谢谢医生，没有别的问题了。", 4);
        waitUntil(() -> shows(list, "谢谢医生，没有别的问题了。") && question(3).getInt("over") == 1);
        type(chat, R.id.layout_send_msg_edit, "复查后记得把结果发给我。");
        click(chat, R.id.layout_send_msg_send);
        // A doctor's reply after the end must both reach the patient and reset over to 0 on the
        // server.
        waitUntil(() -> patient.texts().contains("复查后记得把结果发给我。") && question(3).getInt("over") == 0);
    }

    @Test
    public void refersANewConsultationToAnotherDepartment() throws Exception {
        MessageActivity messages = logInToMessages();
        Speaker patient = patient(102);
        // a consultation assigned to me opens ready to answer or refer
        ConsultChatActivity chat = tapConsultation(messages, "最近体检血脂偏高");
        ListView list = chat.findViewById(R.id.counsel_chat_plv);
        waitUntil(() -> shows(list, "最近体检血脂偏高") && chat.findViewById(R.id.layout_replay_transfer).isShown());
        waitForBinding(chat);

        clickText(chat, R.string.transfer);
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) menu.findViewById(R.id.layout_common_menu_wheelView1)).setCurrentItem(4);
        menu.findViewById(R.id.layout_common_menu_ok).performClick();

        waitForDialog(chat.getString(R.string.transfer_success_tips, "消化内科"));
        assertEquals("消化内科", question(6).getString("departmentname"));
        // Referral clears the owner to 0 as well as changing the department, so another doctor can
        // take the question.
        assertEquals(0, question(6).getInt("doctoruid"));
        waitUntil(() -> patient.texts().contains(chat.getString(R.string.question_transfer)));
        // After a referral the chat screen finishes itself, so nothing more can be sent on it.
        waitUntil(chat::isFinishing);
    }

    @Test
    public void sendingWhileTheSocketIsDownOffersToReconnect() throws Exception {
        MessageActivity messages = logInToMessages();
        Speaker patient = patient(101);
        ConsultChatActivity chat = openConsultation(messages, "好的，那我明天去医院复查一下血压。");
        ListView list = chat.findViewById(R.id.counsel_chat_plv);

        connector.closeBlocking();
        // The client's close alone is not enough; the test waits until the server also sees "2:1"
        // offline so the send really finds the socket down.
        waitUntil(() -> !backend.chat.isOnline("2:1"));
        type(chat, R.id.layout_send_msg_edit, "血压计记得校准。");
        click(chat, R.id.layout_send_msg_send);
        waitForDialog(chat.getString(R.string.websocket_not_connected));
        // A send refused for a down socket adds nothing to the local list.
        assertFalse(shows(list, "血压计记得校准。"));

        clickInDialog(R.string.retry);
        // the message goes once the server holds the doctor's new login
        waitUntil(() -> connector.isOpen() && backend.chat.isOnline("2:1"));
        // Nothing is typed again: the text stays in the editor after the refused send, so a second
        // click sends it.
        click(chat, R.id.layout_send_msg_send);
        waitUntil(() -> shows(list, "血压计记得校准。") && patient.texts().contains("血压计记得校准。"));
    }

    @Test
    public void aMessageTheServerRefusesIsMarkedFailed() throws Exception {
        MessageActivity messages = logInToMessages();
        Speaker patient = patient(101);
        ConsultChatActivity chat = openConsultation(messages, "好的，那我明天去医院复查一下血压。");
        // meanwhile the consultation was handed to another doctor
        synchronized (backend.store) {
            // The owner changes after the screen is ready, so the app still offers the send and
            // only the server refuses it.
            question(3).put("doctoruid", 2);
        }
        type(chat, R.id.layout_send_msg_edit, "明天上午我有门诊。");
        click(chat, R.id.layout_send_msg_send);
        // The failure is checked in the local chat database, where isfail == 1 marks a message the
        // server did not accept.
        ChatDbOperator chats = new ChatDbOperator(chat);
        waitUntil(() -> {
            for (Chat sent : chats.queryChatByQId(3)) {
                if ("明天上午我有门诊。".equals(sent.message)) {
                    return sent.isfail == 1;
                }
            }
            // The row may not be stored yet, so false keeps waitUntil polling until the message
            // appears.
            return false;
        });
        assertFalse(patient.texts().contains("明天上午我有门诊。"));
    }

    /** Opens the consultation that the message tab shows with the text, once it is ready to chat. */
    private ConsultChatActivity openConsultation(MessageActivity messages, String text) throws Exception {
        ConsultChatActivity chat = tapConsultation(messages, text);
        // Waiting for the editor rules out consultations that open with the replay/transfer bar;
        // those use tapConsultation directly, as in the referral test.
        waitUntil(() -> chat.findViewById(R.id.chatEditView).isShown());
        waitForBinding(chat);
        return chat;
    }

    private static JSONObject question(int qid) throws Exception {
        // Holding the store's lock keeps this read in step with the writes the tests make from the
        // test thread.
        synchronized (backend.store) {
            return backend.store.find("questions", "qid", qid);
        }
    }

    /** The directory recorded and downloaded voices are kept in. */
    private static File voiceCache() {
        // The directory is the configured voiceCache name resolved under external storage, the
        // same place the app keeps recordings.
        return new File(Environment.getExternalStorageDirectory(), AnhaoApplication.getApp().getConfiguration().voiceCache);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment and the point (10, 10) lies inside the
        // view, so one event per call is enough for press and release.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        // Events from obtain come from a shared pool and are returned with recycle once
        // dispatched.
        event.recycle();
    }
}
