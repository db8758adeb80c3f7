package com.jalmelin.anhaodoctor.chat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.AppTestCase;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.account.AccountTest;
import com.jalmelin.anhaodoctor.activity.ConsultChatActivity;
import com.jalmelin.anhaodoctor.activity.HistoryCounselActivity;
import com.jalmelin.anhaodoctor.activity.MainActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;
import com.jalmelin.anhaodoctor.activity.PatientDetailActivity;
import com.jalmelin.anhaodoctor.dao.impl.ChatSnapshotDbOperator;
import com.jalmelin.anhaodoctor.service.ChatConnector;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

/**
 * Base of the chat tests: alarms go off when due (the message poller runs on one), the microphone records
 * (Microphone); doctor 1 logs in through the login screen to the main screen, and patients and other doctors speak
 * over the chat socket as websocket clients.
 */
@Config(shadows = Microphone.class)
public abstract class ChatTestCase extends AppTestCase {

    /** The app's chat connection (of the message service the app started). */
    protected ChatConnector connector;
    protected MainActivity main;
    private final List<Speaker> speakers = new ArrayList<>();

    @Before
    public void alarmsGoOff() {
        ShadowAlarmManager.setAutoSchedule(true);
    }

    @After
    public void closeSpeakers() {
        for (Speaker speaker : speakers) {
            speaker.close();
        }
        ShadowAlarmManager.setAutoSchedule(false);
    }

    /**
     * Doctor 1 logs in, the main screen opens on its message tab, and the message service's socket logs in and
     * stores what was kept for the doctor while offline.
     */
    protected MessageActivity logInToMessages() throws Exception {
        main = AccountTest.logInToMain();
        connector = startMessageServiceWhenLoggedIn().getChatConnector();
        waitForSocketLogin();
        return (MessageActivity) main.getCurrentActivity();
    }

    /** Switches from the message tab to another tab and back, as a person does. */
    protected void reshowMessages() {
        openTab(main, 1);
        openTab(main, 0);
    }

    /**
     * Waits until the doctor's socket has logged in and stored what was kept for the doctor while offline: the peer
     * message, the newest of them, is acknowledged and its conversation stored.
     */
    protected void waitForSocketLogin() throws Exception {
        waitUntil(() -> {
            synchronized (backend.store) {
                return backend.store.find("messages", "dateline", 17176356000000L).optBoolean("received");
            }
        });
        waitUntil(() -> new ChatSnapshotDbOperator(AnhaoApplication.getApp()).queryChatBySendId(2) != null);
    }

    /** Waits until a chat screen has bound the message service (it binds after its first page of chats). */
    protected static void waitForBinding(Activity chat) throws Exception {
        waitUntil(() -> ReflectionHelpers.getField(chat, "chatConnector") != null);
    }

    /** Taps the consultation that the message tab shows with the text (once it shows), and opens it. */
    protected ConsultChatActivity tapConsultation(MessageActivity messages, String text) throws Exception {
        reshowMessages();
        ListView consultations = messages.findViewById(R.id.activity_message_listview);
        waitUntil(() -> shows(consultations, text));
        tapPosition(consultations, row(consultations, text));
        return next(messages, ConsultChatActivity.class);
    }

    /** From the consultation the message tab shows with the text, the patient's page, then the history. */
    protected HistoryCounselActivity history(MessageActivity messages, String text) throws Exception {
        ConsultChatActivity chat = tapConsultation(messages, text);
        waitUntil(() -> shows(chat.findViewById(R.id.counsel_chat_plv), text));
        click(chat, R.id.layout_activity_headline_right);
        PatientDetailActivity patient = next(chat, PatientDetailActivity.class);
        View history = patient.findViewById(R.id.tv_counsel_history);
        waitUntil(history::isShown);
        history.performClick();
        return next(patient, HistoryCounselActivity.class);
    }

    /** Waits for a dialog showing the text. */
    protected static void waitForDialog(String text) throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
    }

    /** Waits for a toast with the text. */
    protected static void waitForToast(String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Connects a patient to the chat socket. */
    protected Speaker patient(int uid) throws Exception {
        return speaker(1, uid);
    }

    /** Connects another doctor (a peer) to the chat socket. */
    protected Speaker doctor(int uid) throws Exception {
        return speaker(2, uid);
    }

    private Speaker speaker(int type, int uid) throws Exception {
        Speaker speaker = new Speaker(type, uid);
        speaker.connectBlocking();
        speaker.send(new JSONObject().put("action", "login").put("uid", String.valueOf(uid)).put("type", String.valueOf(type))
                .put("udid", "device-" + type + "-" + uid).put("dateline", "0").toString());
        speakers.add(speaker);
        waitUntil(() -> backend.chat.isOnline(type + ":" + uid));
        return speaker;
    }

    /**
     * Another user's app on the chat socket (a patient, type 1, or a doctor, type 2): sends to a doctor, keeps what
     * it receives.
     */
    protected static class Speaker extends WebSocketClient {
        final int type;
        final int uid;
        final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());

        Speaker(int type, int uid) {
            super(URI.create("ws://" + BackendServer.HOST + ":" + BackendServer.CHAT_PORT));
            this.type = type;
            this.uid = uid;
        }

        /** Sends a message to the doctor, on a question (a patient) or as a peer chat (qid -2). */
        void say(int qid, int doctor, String text, int method) throws Exception {
            send(qid, doctor, text, "", method);
        }

        /** Sends a picture (already uploaded, at the URL) to the doctor on a question. */
        void showPicture(int qid, int doctor, String url) throws Exception {
            send(qid, doctor, "", url, 0);
        }

        private void send(int qid, int doctor, String text, String pic, int method) throws Exception {
            send(new JSONObject().put("action", "send").put("platform", "android").put("qid", String.valueOf(qid))
                    .put("from_uid", String.valueOf(uid)).put("to_uid", String.valueOf(doctor))
                    .put("from_type", String.valueOf(type)).put("to_type", "2").put("message", text).put("pic", pic)
                    .put("voice", "").put("voicelength", "0").put("mid", "0").put("method", String.valueOf(method)).toString());
        }

        /** The texts of the messages received so far. */
        List<String> texts() {
            List<String> texts = new ArrayList<>();
            synchronized (received) {
                for (JSONObject frame : received) {
                    texts.add(frame.optString("message"));
                }
            }
            return texts;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            try {
                received.add(new JSONObject(message));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The first message the speaker received with the field set (a picture or a voice). */
    protected static JSONObject received(Speaker speaker, String field) {
        synchronized (speaker.received) {
            for (JSONObject frame : speaker.received) {
                if (!frame.optString(field).isEmpty()) {
                    return frame;
                }
            }
        }
        return null;
    }

    protected static byte[] download(String url) throws Exception {
        return new URL(url).openStream().readAllBytes();
    }

    /** The texts the list's rows show, row by row (each row's TextViews joined by "|"). */
    protected static List<String> rowTexts(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return rows;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(adapter.getView(i, null, list), row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** True when one of the rows shows the text. */
    protected static boolean shows(ListView list, String text) {
        for (String row : rowTexts(list)) {
            if (row.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The index of the first row showing the text, -1 when none does. */
    protected static int row(ListView list, String text) {
        List<String> rows = rowTexts(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row at the list position (headers counted) as a person does. */
    protected static void tapPosition(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
