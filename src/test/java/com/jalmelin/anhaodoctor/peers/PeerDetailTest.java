/*
 * Walks doctor 1 from the contact list into a peer's detail screen and checks the contact button,
 * the report and message intents, and the refusal of a duplicate add. The add/delete label is the
 * signal that the detail has loaded and settled, so the tests wait on it or on the content view
 * becoming shown. back(...) returns each child's result to its parent so that the lists refresh.
 * findContact confirms changes directly in backend.store.
 */
package com.jalmelin.anhaodoctor.peers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.AddPeerActivity;
import com.jalmelin.anhaodoctor.activity.ChatActivity;
import com.jalmelin.anhaodoctor.activity.ContactsActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;
import com.jalmelin.anhaodoctor.activity.PeerDetailActivity;
import com.jalmelin.anhaodoctor.activity.RecommendedPeerActivity;
import com.jalmelin.anhaodoctor.activity.ReportActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A peer's detail; removing and adding a contact (the contact list follows), report, message. */
public class PeerDetailTest extends PeerTestCase {

    @Test
    public void removeAContactThenAddARecommendedOne() throws Exception {
        ContactsActivity contacts = openContacts(logInToTab(MessageActivity.class));
        ListView list = contacts.findViewById(R.id.activity_contacts_listview);
        waitUntil(() -> rows(list).size() == 2);
        tapRow(list, 0);
        PeerDetailActivity detail = next(contacts, PeerDetailActivity.class);
        Button button = detail.findViewById(R.id.activity_peer_detail_add_contact);
        // The label becomes the delete text once the detail has loaded and found the peer among
        // the contacts; waiting on it keeps the click below from racing the load.
        waitUntil(() -> button.getText().toString().equals(detail.getString(R.string.delete_contacts)));
        String shown = texts(detail.findViewById(R.id.activity_peer_detail_content));
        for (String part : new String[] {"陈静", "主任医师", "第一人民医院", "头痛、眩晕、脑血管病", "从事神经内科临床工作二十年。"}) {
            assertTrue(shown, shown.contains(part));
        }
        button.performClick();
        // Besides the label flip, the store check shows that the removal reached the server side
        // and not only the screen.
        waitUntil(() -> button.getText().toString().equals(detail.getString(R.string.add_contact)));
        assertNull(findContact(5));
        // The contact list only reloads when it receives the detail's result, so a plain
        // onBackPressed would leave two rows showing.
        back(detail, contacts);
        waitUntil(() -> rows(list).size() == 1);
        assertTrue(rows(list).get(0).startsWith("刘洋"));

        click(contacts, R.id.layout_activity_headline_right);
        AddPeerActivity addPeer = next(contacts, AddPeerActivity.class);
        click(addPeer, R.id.layout_suggestion_Peer);
        RecommendedPeerActivity recommended = next(addPeer, RecommendedPeerActivity.class);
        ListView doctors = recommended.findViewById(R.id.activity_recommended_peer_listview);
        // Four rows here against three in refusedAddShowsTheServersMessage, where no contact was
        // removed first.
        waitUntil(() -> rows(doctors).size() == 4);
        // Exact equality pins the row to the name plus the add label, each followed by a newline.
        assertEquals("赵敏\n添加\n", rows(doctors).get(1));
        tapRow(doctors, 1);
        PeerDetailActivity zhao = next(recommended, PeerDetailActivity.class);
        Button add = zhao.findViewById(R.id.activity_peer_detail_add_contact);
        waitUntil(() -> zhao.findViewById(R.id.activity_peer_detail_content).isShown());
        add.performClick();
        waitUntil(() -> add.getText().toString().equals(zhao.getString(R.string.delete_contacts)));
        // The new contact row has owner 1, doctor 1, so the add was stored for the logged-in
        // doctor.
        assertEquals(1, findContact(7).getInt("owner"));
        back(zhao, recommended);
        // After the result returns, the same row reads as already added without a reload wait.
        assertEquals("赵敏\n已添加\n", rows(doctors).get(1));
        back(recommended, addPeer);
        back(addPeer, contacts);
        // Backing out through the add-peer screen to the contacts brings the list back to two
        // rows, with the new contact second.
        waitUntil(() -> rows(list).size() == 2);
        assertTrue(rows(list).get(1).startsWith("赵敏"));
    }

    @Test
    public void reportAndMessageThePeer() throws Exception {
        ContactsActivity contacts = openContacts(logInToTab(MessageActivity.class));
        ListView list = contacts.findViewById(R.id.activity_contacts_listview);
        waitUntil(() -> rows(list).size() == 2);
        tapRow(list, 1);
        PeerDetailActivity detail = next(contacts, PeerDetailActivity.class);
        waitUntil(() -> detail.findViewById(R.id.activity_peer_detail_content).isShown());

        click(detail, R.id.layout_activity_headline_right);
        ReportActivity report = next(detail, ReportActivity.class);
        assertEquals(6, report.getIntent().getIntExtra("uid", 0));
        assertEquals("刘洋", report.getIntent().getStringExtra("username"));
        assertEquals(ReportActivity.ReportType.Report_Doctor, report.getIntent().getSerializableExtra("reportType"));

        clickText(detail, R.string.send_message);
        ChatActivity chat = next(detail, ChatActivity.class);
        assertEquals(6, chat.getIntent().getIntExtra("uid", 0));
        assertEquals("刘洋", chat.getIntent().getStringExtra("username"));
    }

    @Test
    public void refusedAddShowsTheServersMessage() throws Exception {
        ContactsActivity contacts = openContacts(logInToTab(MessageActivity.class));
        click(contacts, R.id.layout_activity_headline_right);
        AddPeerActivity addPeer = next(contacts, AddPeerActivity.class);
        click(addPeer, R.id.layout_suggestion_Peer);
        RecommendedPeerActivity recommended = next(addPeer, RecommendedPeerActivity.class);
        ListView doctors = recommended.findViewById(R.id.activity_recommended_peer_listview);
        // No contact was removed in this test, so the recommended list has three rows.
        waitUntil(() -> rows(doctors).size() == 3);
        tapRow(doctors, 0);
        PeerDetailActivity detail = next(recommended, PeerDetailActivity.class);
        Button add = detail.findViewById(R.id.activity_peer_detail_add_contact);
        waitUntil(() -> detail.findViewById(R.id.activity_peer_detail_content).isShown());
        // added meanwhile from another device
        backend.store.list("contacts").put(new JSONObject().put("owner", 1).put("uid", 7));
        add.performClick();
        // The toast text comes from the server's refusal.
        waitUntil(() -> "该医生已经是您的联系人".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button stays usable and keeps its add label; it does not flip to
        // delete.
        assertTrue(add.isEnabled());
        assertEquals(detail.getString(R.string.add_contact), add.getText().toString());
    }

    /**
     * Scans doctor 1's contacts under the store's lock and returns the first whose uid matches, or
     * null when none does.
     */
    private static JSONObject findContact(int uid) throws Exception {
        synchronized (backend.store) {
            for (JSONObject contact : backend.store.where("contacts", "owner", 1)) {
                if (contact.getInt("uid") == uid) {
                    return contact;
                }
            }
            return null;
        }
    }
}
