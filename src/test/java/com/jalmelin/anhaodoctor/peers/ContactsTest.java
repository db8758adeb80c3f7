package com.jalmelin.anhaodoctor.peers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.ContactsActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;
import com.jalmelin.anhaodoctor.activity.PeerDetailActivity;
import com.jalmelin.anhaodoctor.dao.impl.ContactDbOperator;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** My contacts, from the server until a visit has loaded them, from the contact table after that. */
public class ContactsTest extends PeerTestCase {

    @Test
    public void contactsLoadThenComeFromTheTable() throws Exception {
        MessageActivity messages = logInToTab(MessageActivity.class);
        // Offline, the first visit can't load; back online, the next visit asks the server again.
        ConnectivityManager network = (ConnectivityManager) messages.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        ContactsActivity offline = openContacts(messages);
        ErrorView error = offline.findViewById(R.id.activity_contacts_errorview);
        waitUntil(() -> error.getMode() == ErrorView.ErrorMode.MODE_NO_NETWORK);
        offline.onBackPressed();
        shadowOf(network).setActiveNetworkInfo(online);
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
