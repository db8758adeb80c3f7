/*
 * Tests the three ways of adding a peer offered by the add-peer screen, which openAddPeer reaches
 * from the message tab's contacts: recommended doctors, the phone book and nearby doctors. Phone
 * contacts are inserted through the content resolver after a contacts provider is installed, and
 * each number shows its status against the backend's doctors. Nearby doctors need a location fix,
 * which the tests give through Robolectric's LocationManager shadow only after the screen has
 * opened and begun waiting; a fix that never arrives, or a disabled GPS provider, leads instead to
 * a dialog.
 */
package com.jalmelin.anhaodoctor.peers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.AddPeerActivity;
import com.jalmelin.anhaodoctor.activity.ContactsActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;
import com.jalmelin.anhaodoctor.activity.NearbyPeerActivity;
import com.jalmelin.anhaodoctor.activity.PeerDetailActivity;
import com.jalmelin.anhaodoctor.activity.PhoneBookActivity;
import com.jalmelin.anhaodoctor.activity.RecommendedPeerActivity;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Adding peers from the recommended doctors, the phone book and the doctors nearby. */
public class AddPeersTest extends PeerTestCase {

    /**
     * Logs in on the message tab, opens contacts, and uses its headline right button to open the
     * add-peer screen.
     */
    private static AddPeerActivity openAddPeer() throws Exception {
        ContactsActivity contacts = openContacts(logInToTab(MessageActivity.class));
        click(contacts, R.id.layout_activity_headline_right);
        return next(contacts, AddPeerActivity.class);
    }

    @Test
    public void recommendedDoctorsAreThoseNotYetAdded() throws Exception {
        AddPeerActivity addPeer = openAddPeer();
        click(addPeer, R.id.layout_suggestion_Peer);
        RecommendedPeerActivity recommended = next(addPeer, RecommendedPeerActivity.class);
        ListView list = recommended.findViewById(R.id.activity_recommended_peer_listview);
        // Each row string is every text the row shows, each followed by a newline; here a name and
        // the add label.
        waitUntil(() -> rows(list).size() == 3);
        assertEquals("赵敏\n添加\n", rows(list).get(0));
        assertEquals("周强\n添加\n", rows(list).get(1));
        assertEquals("吴芳\n添加\n", rows(list).get(2));
    }

    @Test
    public void phoneBookShowsEachNumbersStatus() throws Exception {
        // Installed before any contact is inserted, since the inserts below and the phone book
        // both go through the content resolver.
        PhoneContactsProvider.install();
        addPhoneContact("陈静", "13800000005");
        addPhoneContact("赵敏", "13800000007");
        addPhoneContact("老同学", "13912345678");
        // Four contacts give only three rows; the short number is expected to be left out.
        addPhoneContact("短号", "10086");
        AddPeerActivity addPeer = openAddPeer();
        click(addPeer, R.id.layout_phone_contants);
        PhoneBookActivity phoneBook = next(addPeer, PhoneBookActivity.class);
        ListView list = phoneBook.findViewById(R.id.activity_phonebook_listview);
        waitUntil(() -> rows(list).size() == 3);
        // One number is already a peer, one belongs to a doctor not yet added, and one is unknown,
        // so it is offered an invitation.
        assertEquals("陈静\n已添加\n", rows(list).get(0));
        assertEquals("赵敏\n添加\n", rows(list).get(1));
        assertEquals("老同学\n邀请\n", rows(list).get(2));

        // Tapping the invite row starts an SMS to that number with the sms_content text as body.
        tapRow(list, 2);
        Intent sms = shadowOf(phoneBook).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13912345678", sms.getDataString());
        assertEquals(phoneBook.getString(R.string.sms_content), sms.getStringExtra("sms_body"));

        // Tapping the not-yet-added doctor opens that doctor's detail, doctor 7.
        tapRow(list, 1);
        PeerDetailActivity detail = next(phoneBook, PeerDetailActivity.class);
        assertEquals(7, detail.getIntent().getIntExtra("doctoruid", 0));
    }

    @Test
    public void emptyPhoneBookShowsNoDataWithoutAsking() throws Exception {
        // The provider is installed but left empty, so the phone book is expected to end in its
        // no-data mode.
        PhoneContactsProvider.install();
        AddPeerActivity addPeer = openAddPeer();
        click(addPeer, R.id.layout_phone_contants);
        PhoneBookActivity phoneBook = next(addPeer, PhoneBookActivity.class);
        ErrorView error = phoneBook.findViewById(R.id.activity_phonebook_error_view);
        waitUntil(() -> error.getMode() == ErrorView.ErrorMode.MODE_NO_DATA);
    }

    @Test
    public void nearbyDoctorsByDistanceAndFilters() throws Exception {
        AddPeerActivity addPeer = openAddPeer();
        click(addPeer, R.id.layout_nearby_Peer);
        NearbyPeerActivity nearby = next(addPeer, NearbyPeerActivity.class);
        // The fix is given only after the screen has opened, so the screen is already waiting for
        // it when it arrives.
        fix(31.2310, 121.4737);
        ListView list = nearby.findViewById(R.id.nearby_ListView);
        waitUntil(() -> rows(list).size() == 4);
        // The fix is sent to the backend and stored as doctor 1's latitude.
        assertEquals(31.2310, backend.store.doctor(1).getDouble("lat"), 1e-9);
        // Rows are read in the order the list shows them; the first row's texts are name, title, a
        // number and department.
        assertEquals("陈静\n主任医师\n222\n神经内科\n", rows(list).get(0));
        assertTrue(rows(list).get(1).startsWith("赵敏"));
        assertTrue(rows(list).get(2).startsWith("刘洋"));
        assertTrue(rows(list).get(3).startsWith("周强"));

        // top hospitals only
        click(nearby, R.id.layout_activity_headline_right);
        ListView first = nearby.findViewById(R.id.listview_classify_first);
        ListView second = nearby.findViewById(R.id.listview_classify_second);
        // One tap in the first filter list, then OK, narrows the four doctors to two.
        tapRow(first, 3);
        click(nearby, R.id.btn_filter_ok);
        waitUntil(() -> rows(list).size() == 2);
        assertTrue(rows(list).get(0).startsWith("陈静"));
        assertTrue(rows(list).get(1).startsWith("赵敏"));

        // reopening clears the filters: second-level hospitals
        click(nearby, R.id.layout_activity_headline_right);
        // The first list's row 0 opens a choice in the second list, where row 2 is picked.
        tapRow(first, 0);
        tapRow(second, 2);
        click(nearby, R.id.btn_filter_ok);
        waitUntil(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("刘洋"));

        // internal medicine and chief physicians
        click(nearby, R.id.layout_activity_headline_right);
        tapRow(first, 1);
        // The department is found by the first line of its row rather than by a fixed position.
        tapRow(second, indexOf(rows(second), "内科"));
        // Two filters are set before OK, and both must hold: one doctor is left.
        tapRow(first, 2);
        tapRow(second, 1);
        click(nearby, R.id.btn_filter_ok);
        waitUntil(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("陈静"));

        tapRow(list, 0);
        PeerDetailActivity detail = next(nearby, PeerDetailActivity.class);
        assertEquals(5, detail.getIntent().getIntExtra("doctoruid", 0));
    }

    @Test
    public void failedFixOffersRetry() throws Exception {
        AddPeerActivity addPeer = openAddPeer();
        click(addPeer, R.id.layout_nearby_Peer);
        NearbyPeerActivity nearby = next(addPeer, NearbyPeerActivity.class);
        // A locating dialog shows as soon as the screen opens.
        assertTrue(dialogText().contains(nearby.getString(R.string.locationing)));
        // no fix within the minute the app waits
        String failure = nearby.getString(R.string.location_failure);
        // The loop polls in real time for up to 75 seconds, advancing the main looper by 100 ms
        // each turn so the screen's timeout can fire, and sleeping 50 ms so work on other threads
        // can go on.
        long end = System.currentTimeMillis() + 75000;
        while (!(ShadowDialog.getLatestDialog().isShowing() && dialogText().contains(failure))) {
            assertTrue("no location failure within 75 s", System.currentTimeMillis() < end);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Retrying shows the locating dialog again; it is kept so the test can check that the fix
        // closes it.
        clickInDialog(R.string.retry);
        assertDialogShows(nearby.getString(R.string.locationing));
        Dialog locating = dialog();
        fix(31.2304, 121.4737);
        ListView list = nearby.findViewById(R.id.nearby_ListView);
        waitUntil(() -> rows(list).size() == 4);
        assertFalse(locating.isShowing());
    }

    @Test
    public void locationOffAsksForTheSettings() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off before the screen opens, so it asks for the location settings instead
        // of locating, and cancelling finishes the screen.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AddPeerActivity addPeer = openAddPeer();
        click(addPeer, R.id.layout_nearby_Peer);
        NearbyPeerActivity nearby = next(addPeer, NearbyPeerActivity.class);
        assertTrue(dialogText().contains(nearby.getString(R.string.location_disabled)));
        clickInDialog(R.string.cancel);
        waitUntil(nearby::isFinishing);
    }

    /** The device's location provider reports a fix. */
    private static void fix(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        // The shadow delivers the fix to whatever listeners the app registered with the
        // LocationManager.
        shadowOf(manager).simulateLocation(location);
    }

    private static void addPhoneContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // The number is stored as the phone row's data, next to the contact's display name.
        values.put(ContactsContract.CommonDataKinds.Phone.DATA, number);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    private static int indexOf(List<String> rows, String first) {
        for (int i = 0; i < rows.size(); i++) {
            // Only a row's first line, its name, has to match exactly, so a longer name that
            // starts the same way is not taken.
            if (rows.get(i).split("\n")[0].equals(first)) {
                return i;
            }
        }
        // Throws instead of returning -1, so a missing row fails here rather than as an invalid
        // tap.
        throw new AssertionError("no row " + first + " in " + rows);
    }
}
