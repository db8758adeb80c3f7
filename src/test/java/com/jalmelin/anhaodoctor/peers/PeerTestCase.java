package com.jalmelin.anhaodoctor.peers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.AppTestCase;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.ContactsActivity;
import com.jalmelin.anhaodoctor.activity.LoginActivity;
import com.jalmelin.anhaodoctor.activity.MainActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the peer tests share: doctor 1 logged in to a main tab, and reading and tapping list rows. */
public abstract class PeerTestCase extends AppTestCase {

    /**
     * Logs doctor 1 (approved) in, acknowledges the approval notice, checks that the main tabs open and
     * starts tab activity with the intent MainActivity gives its tab. (Under Robolectric the TabHost does not
     * start its tab activities, so the tab is started as MainActivity would start it.)
     */
    protected static <T extends Activity> T logInToTab(Class<T> tab) throws Exception {
        LoginActivity login = logIn("13800000001", "123456");
        String approved = login.getString(R.string.auth_success);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(approved));
        clickInDialog(R.string.ok);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        return open(tab, new Intent(login, tab));
    }

    /** The Me tab of doctor 1, once its summary has loaded. */
    protected static MeActivity logInToMe() throws Exception {
        MeActivity me = logInToTab(MeActivity.class);
        waitUntil(() -> me.findViewById(R.id.layout_me).isShown());
        return me;
    }

    /** The contact list, opened from the message tab's header as a person opens it. */
    protected static ContactsActivity openContacts(MessageActivity messages) throws Exception {
        click(messages, R.id.layout_activity_headline_right);
        return next(messages, ContactsActivity.class);
    }

    /** Presses back on a screen started for a result, and hands its result to the screen that started it. */
    protected static void back(Activity child, Activity parent) {
        child.onBackPressed();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /** The texts of each data row (no pull header or footer), one string per row. */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return rows;
        }
        int headers = adapter instanceof HeaderViewListAdapter ? list.getHeaderViewsCount() : 0;
        int footers = adapter instanceof HeaderViewListAdapter ? list.getFooterViewsCount() : 0;
        for (int i = headers; i < adapter.getCount() - footers; i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** Taps data row index (counted without the pull header) as a person taps it. */
    protected static void tapRow(ListView list, int index) {
        int position = index + (list.getAdapter() instanceof HeaderViewListAdapter ? list.getHeaderViewsCount() : 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }
}
