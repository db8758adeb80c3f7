package com.jalmelin.anhaodoctor.peers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.jalmelin.anhaodoctor.AppTestCase;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.account.AccountTest;
import com.jalmelin.anhaodoctor.activity.ContactsActivity;
import com.jalmelin.anhaodoctor.activity.MainActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;

/** What the peer tests share: doctor 1 logged in to a main tab, and reading and tapping list rows. */
public abstract class PeerTestCase extends AppTestCase {

    /** Logs doctor 1 (approved) in, acknowledges the approval notice and opens a tab of the main screen. */
    protected static <T extends Activity> T logInToTab(Class<T> tab) throws Exception {
        MainActivity main = AccountTest.logInToMain();
        int index = tab == MessageActivity.class ? 0 : tab == MeActivity.class ? 3 : -1;
        return tab.cast(openTab(main, index));
    }

    /** The Me tab of doctor 1, once its summary has loaded. */
    protected static MeActivity logInToMe() throws Exception {
        MeActivity me = logInToTab(MeActivity.class);
        waitUntil(() -> me.findViewById(R.id.layout_me).getVisibility() == View.VISIBLE);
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
}
