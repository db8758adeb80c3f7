/*
 * These tests drive the app's chat socket through the shared connector and the backend's chat
 * server, checking both sides. Connection state is judged by connector.isOpen() on the app side
 * and by backend.chat.isOnline("2:1") and getConnections() on the server side. Delivery is checked
 * in the backend's messages table, where the "received" flag becomes true once the app
 * acknowledges a message. Heartbeats are counted by the server while the main looper's clock is
 * advanced by hand.
 */
package com.jalmelin.anhaodoctor.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.LoginActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The message service's socket: heartbeats, acknowledgements, the replay of what came while offline, a dropped socket
 * coming back on the same connector, ring and vibration, and a login elsewhere forcing this device offline.
 */
public class MessageServiceTest extends ChatTestCase {

    @Test
    public void whatCameWhileOfflineIsReplayedAndAcknowledged() throws Exception {
        MessageActivity messages = logInToMessages();
        ListView entries = messages.findViewById(R.id.activity_message_listview);
        Speaker patient = patient(101);
        // The app's socket is closed, but the server still stores the patient's message, so it can
        // be replayed later.
        connector.closeBlocking();

        patient.say(3, 1, "医生，今天早上血压135/85。", 0);
        waitUntil(() -> sent("医生，今天早上血压135/85。") != null);
        // The 300 ms pause gives a stray acknowledgement time to appear; "received" must still be
        // false while the socket is down.
        Thread.sleep(300);
        assertFalse(sent("医生，今天早上血压135/85。").optBoolean("received"));
        assertFalse(shows(entries, "医生，今天早上血压135/85。"));

        // back online (as the chat screens' retry does): the server replays it, the app acknowledges it
        connector.reconnect();
        waitUntil(() -> shows(entries, "医生，今天早上血压135/85。"));
        waitUntil(() -> sent("医生，今天早上血压135/85。").optBoolean("received"));
    }

    @Test
    public void aDroppedSocketComesBackOnTheSameConnectorAndNewMessagesRing() throws Exception {
        MessageActivity messages = logInToMessages();
        ListView entries = messages.findViewById(R.id.activity_message_listview);
        // the server drops the connection
        Collection<WebSocket> dropped = new ArrayList<>(backend.chat.getConnections());
        for (WebSocket socket : dropped) {
            // 1001 is the WebSocket "going away" close code sent by the server, not a close
            // requested by the app.
            socket.close(1001);
        }
        waitUntil(() -> connector.isOpen() && backend.chat.isOnline("2:1")
                && !dropped.containsAll(backend.chat.getConnections()));
        // The message service must keep and reuse the same connector object after the drop rather
        // than create a new one.
        assertSame(connector, startMessageServiceWhenLoggedIn().getChatConnector());

        Speaker patient = patient(102);
        patient.say(4, 1, "动态心电图结果出来了，要发给您吗？", 0);
        waitUntil(() -> shows(entries, "动态心电图结果出来了，要发给您吗？"));
        waitUntil(() -> sent("动态心电图结果出来了，要发给您吗？").optBoolean("received"));
        Vibrator vibrator = (Vibrator) AnhaoApplication.getApp().getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern {0, 500} means vibrate at once for 500 ms.
        assertArrayEquals(new long[] {0, 500}, shadowOf(vibrator).getPattern());
        // the ring chosen in the settings (which one is the settings' matter)
        SoundPool pool = ReflectionHelpers.getField(connector, "pool");
        boolean rang = false;
        // Any of the four rings passes, so changing the ring setting does not break this check.
        for (int ring : new int[] {R.raw.new_msg0, R.raw.new_msg1, R.raw.new_msg2, R.raw.new_msg3}) {
            rang |= shadowOf(pool).wasResourcePlayed(ring);
        }
        assertTrue(rang);
    }

    @Test
    public void aHeartbeatGoesOutEveryThirtySeconds() throws Exception {
        logInToMessages();
        int before = backend.chat.heartbeats("2:1");
        // Advancing the main looper by 30 s must produce exactly one more heartbeat; two such
        // steps give two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitUntil(() -> backend.chat.heartbeats("2:1") == before + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitUntil(() -> backend.chat.heartbeats("2:1") == before + 2);
    }

    @Test
    public void aLoginOnAnotherDeviceForcesThisOneOffline() throws Exception {
        MessageActivity messages = logInToMessages();
        // Logging doctor 1 in again from another client must make the server push this device
        // offline.
        doctor(1);
        waitForDialog(messages.getString(R.string.offline_tips_title));
        // The top activity is taken before OK is clicked so the login intent it starts can be read
        // from its shadow.
        Activity top = AnhaoApplication.getApp().getTopActivity();
        clickInDialog(R.string.ok);
        Intent login = shadowOf(top).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(AnhaoApplication.getApp().isLogin());
        // a normal close: the app does not come back by itself
        Thread.sleep(300);
        assertFalse(connector.isOpen());
    }

    /** The stored message with the text, once the server has it. */
    private static JSONObject sent(String text) throws Exception {
        synchronized (backend.store) {
            // The lookup holds the store's lock because the server writes messages from its own
            // threads.
            return backend.store.find("messages", "message", text);
        }
    }
}
