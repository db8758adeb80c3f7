package com.jalmelin.anhaodoctor.peers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.ContactsActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;
import com.jalmelin.anhaodoctor.activity.PeerDetailActivity;
import com.jalmelin.anhaodoctor.dao.impl.ContactDbOperator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** My contacts, from the server on the first visit, from the contact table after that. */
public class ContactsTest extends PeerTestCase {

    @Test
    public void contactsLoadThenComeFromTheTable() throws Exception {
        MessageActivity messages = logInToTab(MessageActivity.class);
        ContactsActivity contacts = openContacts(messages);
        ListView list = contacts.findViewById(R.id.activity_contacts_listview);
        waitUntil(() -> rows(list).size() == 2);
        assertTrue(rows(list).get(0).contains("陈静"));
        assertTrue(rows(list).get(0).contains("主任医师"));
        assertTrue(rows(list).get(0).contains("神经内科"));
        assertTrue(rows(list).get(1).contains("刘洋"));
        assertEquals(2, new ContactDbOperator(RuntimeEnvironment.getApplication()).queryAllContact().size());

        // The second visit reads the table, though the server's list changed meanwhile.
        backend.store.list("contacts").remove(0);
        ContactsActivity again = openContacts(messages);
        ListView listAgain = again.findViewById(R.id.activity_contacts_listview);
        waitUntil(() -> rows(listAgain).size() == 2);

        // A tap opens the tapped contact.
        tapRow(listAgain, 1);
        PeerDetailActivity detail = next(again, PeerDetailActivity.class);
        assertEquals(6, detail.getIntent().getIntExtra("doctoruid", 0));
    }
}
