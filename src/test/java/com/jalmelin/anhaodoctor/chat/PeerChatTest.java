/*
 * Runs a full chat with another doctor through the real screens. The test logs in, connects a
 * second doctor as a peer, and follows the peer's message from the message tab into the peer
 * conversation list and then into the chat. There it receives a message over the socket, sends a
 * camera photo and a text, and goes back to check the list. Finally it deletes the conversation.
 * Each activity is taken from the one that started it with next(). Pause, resume and activity
 * results are driven by hand, so the list behind the chat is paused, fed the chat's result and
 * resumed in the order a device would use.
 */
package com.jalmelin.anhaodoctor.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.ChatActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;
import com.jalmelin.anhaodoctor.activity.PeerMessageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The peer conversations and a chat with another doctor over the socket. */
public class PeerChatTest extends ChatTestCase {

    @Test
    public void chatsWithAPeerAndListsTheConversation() throws Exception {
        MessageActivity messages = logInToMessages();
        Speaker peer = doctor(2);
        // The tab is shown again only after the peer is set up, so its list is filled again and
        // can carry the peer's last message waited on below.
        reshowMessages();
        ListView entries = messages.findViewById(R.id.activity_message_listview);
        waitUntil(() -> shows(entries, "收到，明天的病例讨论改到下午三点了。"));
        tapPosition(entries, row(entries, messages.getString(R.string.peer_communication)));
        PeerMessageActivity conversations = next(messages, PeerMessageActivity.class);
        ListView list = conversations.findViewById(R.id.activity_peer_message_listview);
        waitUntil(() -> shows(list, "收到，明天的病例讨论改到下午三点了。"));
        // A row's text joins its fields with '|', starting with the unread count. With a count of
        // 1 and a two-character name, "1|" plus the name plus "|" is exactly the first five
        // characters.
        assertEquals("1|李红|", rowTexts(list).get(0).substring(0, 5));

        tapPosition(list, 0);
        ChatActivity chat = next(conversations, ChatActivity.class);
        // the list goes to the background behind the chat, as on a device
        new Instrumentation().callActivityOnPause(conversations);
        ListView chats = chat.findViewById(R.id.activity_chat_listview);
        waitUntil(() -> shows(chats, "收到，明天的病例讨论改到下午三点了。"));
        // Waiting for the binding before the peer speaks means the message below reaches a chat
        // screen that is already connected.
        waitForBinding(chat);

        peer.say(-2, 1, "会议室在三楼。", 0);
        // the socket's thread hands the message to the chat screen, then to the conversation list behind it
        waitUntil(() -> shows(chats, "会议室在三楼。") && ReflectionHelpers.getField(conversations, "cacheChat") != null);
        // a photo taken with the camera
        byte[] shot = "photo of the meeting room sign".getBytes("UTF-8");
        // Opening the send panel's camera option and then its photo entry starts the capture,
        // which takePhoto answers with the given bytes.
        click(chat, R.id.layout_send_msg_camera);
        click(chat, R.id.layout_chat_photo);
        takePhoto(chat, shot);
        // The peer's side must first hold a message with a "pic" field. That field's URL is then
        // downloaded and compared byte for byte with the shot, so the upload is checked end to
        // end.
        waitUntil(() -> received(peer, "pic") != null);
        assertArrayEquals(shot, download(received(peer, "pic").getString("pic")));
        type(chat, R.id.layout_send_msg_edit, "好的，三点见。");
        click(chat, R.id.layout_send_msg_send);
        // The text must show both in the local list and among what the peer received.
        waitUntil(() -> shows(chats, "好的，三点见。") && peer.texts().contains("好的，三点见。"));

        // back in the list, the conversation shows its last message, under the peer's name
        chat.onBackPressed();
        // The request the list used to start the chat is taken back so the chat's result code and
        // intent can be delivered to it, as onActivityResult would be.
        ShadowActivity.IntentForResult started = shadowOf(conversations).getNextStartedActivityForResult();
        shadowOf(conversations).receiveResult(started.intent, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        // This matches the pause above. Resuming lets the list bring in the chat's last message.
        new Instrumentation().callActivityOnResume(conversations);
        waitUntil(() -> shows(list, "好的，三点见。"));
        // One row only: the new messages update the peer's conversation rather than adding a
        // second one.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(rowTexts(list).get(0).contains("李红|"));

        // deleting the conversation
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The long press opens a dialog, and its confirm button carries out the deletion.
        dialog().findViewById(R.id.dialog_message_confirm).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 0);
        conversations.onBackPressed();
        reshowMessages();
        // With the only conversation gone, the message tab falls back to the no_chat text.
        waitUntil(() -> shows(entries, messages.getString(R.string.no_chat)));
    }
}
