/*
 * Exercises the settings screens as doctor 1 and checks each change on both sides: in the
 * backend's record of doctor 1 and in the logged-in User kept by the application. Most tests start
 * from openSettings and tap a row into the next activity; the no-disturb test opens its activity
 * directly after logging in. The ring test also stops and restarts the message service, then sends
 * a chat message from a socket client logged in as patient 101, to show that the chosen ring is
 * used after the restart.
 */
package com.jalmelin.anhaodoctor.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.View;
import android.widget.CheckBox;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.account.AccountTest;
import com.jalmelin.anhaodoctor.activity.InformationSettingActivity;
import com.jalmelin.anhaodoctor.activity.InstructionActivity;
import com.jalmelin.anhaodoctor.activity.NotDisturbActivity;
import com.jalmelin.anhaodoctor.activity.PrivacySettingActivity;
import com.jalmelin.anhaodoctor.activity.RingSettingActivity;
import com.jalmelin.anhaodoctor.activity.SettingActivity;
import com.jalmelin.anhaodoctor.activity.SuggestionActivity;
import com.jalmelin.anhaodoctor.activity.WebActivity;
import com.jalmelin.anhaodoctor.User;
import com.jalmelin.anhaodoctor.service.MessageService;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;

import backend.BackendServer;

/** Notification settings, no-disturb time, location privacy, message ring, feedback, help pages (the score rule page: DoctorLevelTest). */
public class SettingsTest extends NewsTestCase {

    /**
     * The User held by the application's user keeper, where the phone-side settings are asserted.
     */
    private static User user() {
        return AnhaoApplication.getApp().getUserKeeper().getUser();
    }

    /**
     * Parses a copy of the stored doctor's JSON text under the store's lock. Later changes to the
     * store don't show in a copy, which is why each wait calls this again.
     */
    private static JSONObject doctor1() throws Exception {
        synchronized (backend.store) {
            return new JSONObject(backend.store.doctor(1).toString());
        }
    }

    @Test
    public void notificationSettings() throws Exception {
        SettingActivity setting = openSettings();
        click(setting, R.id.ll_activity_setting_sms);
        InformationSettingActivity info = next(setting, InformationSettingActivity.class);
        CheckBox voice = info.findViewById(R.id.cb_avtivity_info_setting_vioce);
        CheckBox vibrate = info.findViewById(R.id.cb_avtivity_info_setting_vibrate);
        CheckBox detail = info.findViewById(R.id.cb_avtivity_info_setting_show_detail);
        CheckBox noDisturb = info.findViewById(R.id.cb_avtivity_info_setting_no_disturb);
        // The boxes start with voice, vibration and detail on and no-disturb off.
        assertTrue(voice.isChecked() && vibrate.isChecked() && detail.isChecked() && !noDisturb.isChecked());

        // sound and vibration are kept on the phone only
        voice.performClick();
        vibrate.performClick();
        assertFalse(user().isVoice || user().isVibe);
        // These two change only the local User; the stored doctor still has no showdetail key.
        assertFalse(doctor1().has("showdetail"));

        // Turning detail off is confirmed by the finish toast, after which the store has
        // showdetail 0 and avoid still 0.
        detail.performClick();
        waitForToast(info, R.string.finish);
        assertEquals(0, doctor1().getInt("showdetail"));
        assertEquals(0, doctor1().getInt("avoid"));
        noDisturb.performClick();
        // Turning no-disturb on stores avoid 1, and showdetail stays 0.
        waitUntil(() -> doctor1().getInt("avoid") == 1);
        assertEquals(0, doctor1().getInt("showdetail"));

        // Reopening the screen must restore all four boxes from the kept settings.
        click(setting, R.id.ll_activity_setting_sms);
        InformationSettingActivity again = next(setting, InformationSettingActivity.class);
        assertFalse(((CheckBox) again.findViewById(R.id.cb_avtivity_info_setting_vioce)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cb_avtivity_info_setting_vibrate)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cb_avtivity_info_setting_show_detail)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_avtivity_info_setting_no_disturb)).isChecked());
    }

    @Test
    public void noDisturbTime() throws Exception {
        AccountTest.logInToMain();
        // declared in the manifest, started by its intent (no screen of the app opens it)
        NotDisturbActivity noDisturb = open(NotDisturbActivity.class, null);
        // The box starts unchecked; each tap writes avoid to the store and nodisturb on the User,
        // 1 and true when on, then 0 and false when off.
        CheckBox open = noDisturb.findViewById(R.id.activity_no_disturb_time);
        assertFalse(open.isChecked());
        open.performClick();
        waitForToast(noDisturb, R.string.setting_success);
        assertEquals(1, doctor1().getInt("avoid"));
        assertTrue(user().nodisturb);
        open.performClick();
        waitUntil(() -> doctor1().getInt("avoid") == 0);
        assertFalse(user().nodisturb);
    }

    @Test
    public void locationPrivacy() throws Exception {
        SettingActivity setting = openSettings();
        click(setting, R.id.ll_activity_setting_self);
        PrivacySettingActivity privacy = next(setting, PrivacySettingActivity.class);
        CheckBox near = privacy.findViewById(R.id.cb_activity_privacy_setting_near);
        CheckBox patients = privacy.findViewById(R.id.cb_activity_privacy_setting_near_an);
        CheckBox doctors = privacy.findViewById(R.id.cb_activity_privacy_setting_near_doc);
        View choices = privacy.findViewById(R.id.ll_activity_privacy_setting_near_container);
        // All three boxes start checked, with the viewer choices showing.
        assertTrue(near.isChecked() && patients.isChecked() && doctors.isChecked());
        assertEquals(View.VISIBLE, choices.getVisibility());

        // Unchecking patients stores lnglatsystem 2 and the same value as the User's privacyCode.
        patients.performClick();
        waitForToast(privacy, R.string.send_message_success);
        assertEquals(2, doctor1().getInt("lnglatsystem"));
        assertEquals(2, user().privacyCode);

        // nearby on with neither kind of viewer: only the warning, nothing is sent
        doctors.performClick();
        waitForToast(privacy, R.string.visible_warning);
        assertEquals(2, doctor1().getInt("lnglatsystem"));

        // Turning nearby off hides the choices and stores 4 in both places.
        near.performClick();
        assertEquals(View.GONE, choices.getVisibility());
        waitUntil(() -> doctor1().getInt("lnglatsystem") == 4);
        waitUntil(() -> user().privacyCode == 4);
    }

    @Test
    public void chosenRingPlaysAfterRestart() throws Exception {
        SettingActivity setting = openSettings();
        click(setting, R.id.ll_activity_setting_ring);
        RingSettingActivity ring = next(setting, RingSettingActivity.class);
        CheckBox fourth = ring.findViewById(R.id.cb_activity_ring_setting_three);
        assertTrue(((CheckBox) ring.findViewById(R.id.cb_activity_ring_setting_two)).isChecked());

        // Tapping the third row plays new_msg3 through the activity's SoundPool; checking that box
        // then stores bells and ringId as 4 and unchecks the second box.
        click(ring, R.id.rl_activity_ring_setting_three);
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(ring, "pool")).wasResourcePlayed(R.raw.new_msg3));

        fourth.performClick();
        waitUntil(() -> doctor1().optInt("bells") == 4);
        waitUntil(() -> user().ringId == 4);
        assertTrue(fourth.isChecked());
        assertFalse(((CheckBox) ring.findViewById(R.id.cb_activity_ring_setting_two)).isChecked());

        // the app starts again: a new message service and chat connection, from the kept settings
        stopMessageService();
        waitUntil(() -> !backend.chat.isOnline("2:1"));
        MessageService service = startMessageServiceWhenLoggedIn();
        waitUntil(() -> backend.chat.isOnline("2:1"));
        SoundPool pool = ReflectionHelpers.getField(service.getChatConnector(), "pool");

        // A bare client with empty callbacks, because the test only sends on it.
        WebSocketClient patient = new WebSocketClient(URI.create("ws://" + BackendServer.HOST + ":" + BackendServer.CHAT_PORT)) {
            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        patient.connectBlocking();
        patient.send(new JSONObject().put("action", "login").put("uid", "101").put("type", "1").put("udid", "patient-101")
                .put("dateline", "0").toString());
        // The pause lets the server handle the login before the send, which goes to uid 1 about
        // question 3.
        Thread.sleep(200);
        patient.send(new JSONObject().put("action", "send").put("platform", "android").put("qid", "3").put("from_uid", "101")
                .put("to_uid", "1").put("from_type", "1").put("to_type", "2").put("message", "血压还是偏高。").put("pic", "")
                .put("voice", "").put("voicelength", "0").put("mid", "0").put("method", "0").toString());
        // The client is closed even when the wait fails, so no socket stays open.
        try {
            waitUntil(() -> shadowOf(pool).wasResourcePlayed(R.raw.new_msg3));
        } finally {
            patient.closeBlocking();
        }
        // The earlier ring must not play, and the reopened screen still shows the third box
        // checked.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.new_msg2));
        click(setting, R.id.ll_activity_setting_ring);
        RingSettingActivity again = next(setting, RingSettingActivity.class);
        assertTrue(((CheckBox) again.findViewById(R.id.cb_activity_ring_setting_three)).isChecked());
    }

    @Test
    public void feedback() throws Exception {
        SettingActivity setting = openSettings();
        click(setting, R.id.ll_activity_setting_user_score);
        SuggestionActivity suggestion = next(setting, SuggestionActivity.class);
        // Sending with nothing filled in gets a fixed warning toast and stores no feedback.
        clickText(suggestion, R.string.send);
        waitForToast("你还没有填写任何意见或建议");
        assertEquals(0, backend.store.list("feedbacks").length());

        type(suggestion, R.id.tv_suggestion, "希望能按科室筛选订阅。");
        type(suggestion, R.id.tv_email, "wangming@example.com");
        clickText(suggestion, R.string.send);
        waitForToast(suggestion, R.string.send_message_success);
        JSONObject stored = backend.store.list("feedbacks").getJSONObject(0);
        assertEquals(1, stored.getInt("uid"));
        assertEquals("希望能按科室筛选订阅。", stored.getString("feedback"));
        assertEquals("wangming@example.com", stored.getString("email"));
        // The nickname is stored as an empty string.
        assertEquals("", stored.getString("nickname"));
    }

    @Test
    public void instructionPages() throws Exception {
        SettingActivity setting = openSettings();
        click(setting, R.id.ll_activity_setting_instructions);
        InstructionActivity instruction = next(setting, InstructionActivity.class);
        // Each help row opens a WebActivity with title and url extras; fetching the url over HTTP
        // checks that the served page contains its heading.
        click(instruction, R.id.layout_instruction_guide);
        WebActivity guide = next(instruction, WebActivity.class);
        assertEquals(instruction.getString(R.string.instruction_guide), guide.getIntent().getStringExtra("title"));
        assertTrue(SubscriptionTest.fetch(guide.getIntent().getStringExtra("url")).contains("使用指南"));
        click(instruction, R.id.layout_instruction_agreement);
        WebActivity agreement = next(instruction, WebActivity.class);
        assertEquals(instruction.getString(R.string.instruction_agreement), agreement.getIntent().getStringExtra("title"));
        assertTrue(SubscriptionTest.fetch(agreement.getIntent().getStringExtra("url")).contains("用户协议"));
    }
}
