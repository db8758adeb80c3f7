package com.jalmelin.anhaodoctor.news;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalmelin.anhaodoctor.AppTestCase;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.account.AccountTest;
import com.jalmelin.anhaodoctor.activity.MainActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;
import com.jalmelin.anhaodoctor.activity.SettingActivity;
import com.jalmelin.anhaodoctor.activity.SubscriptionActivity;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The ways into the subscriptions (message tab) and the settings (Me tab), and the steps their tests share. */
public abstract class NewsTestCase extends AppTestCase {

    /** Doctor 1 logs in, opens the message tab and taps its first row, the subscriptions, once it has loaded. */
    protected static SubscriptionActivity openSubscriptions() throws Exception {
        MainActivity main = AccountTest.logInToMain();
        MessageActivity messages = (MessageActivity) openTab(main, 0);
        ListView list = messages.findViewById(R.id.activity_message_listview);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        SubscriptionActivity subscriptions = next(messages, SubscriptionActivity.class);
        waitUntil(() -> !rows(list(subscriptions)).isEmpty());
        return subscriptions;
    }

    /** Doctor 1 logs in and opens the settings from the Me tab. */
    protected static SettingActivity openSettings() throws Exception {
        MainActivity main = AccountTest.logInToMain();
        MeActivity me = (MeActivity) openTab(main, 3);
        waitUntil(() -> me.findViewById(R.id.layout_me).getVisibility() == View.VISIBLE);
        clickText(me, R.string.setting);
        return next(me, SettingActivity.class);
    }

    protected static ListView list(SubscriptionActivity subscriptions) {
        return subscriptions.findViewById(R.id.subscription_ListView);
    }

    /** The data row's view (counted without the pull header). */
    protected static View row(ListView list, int index) {
        return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
    }

    /** Drags the list up with a finger past its end, as the user asks for the next page. */
    protected static void pullUp(ListView list) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 300; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 3010, MotionEvent.ACTION_UP, x, y - 6000, 0));
    }

    /** Taps a part of the header with a finger: a part made unclickable takes no tap. */
    protected static void tap(CommonActivityHeader header, CommonActivityHeader.Component part) {
        View view = header.getView(part);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Taps the header's title and waits for the category dropdown; gives its list. */
    protected static ListView openFilter(SubscriptionActivity subscriptions) throws Exception {
        tap(subscriptions.findViewById(R.id.common_activity_header), CommonActivityHeader.Component.TITLE);
        waitUntil(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing();
        });
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.listView1);
        assertNotNull(list);
        return list;
    }

    /** Picks the entry of the category dropdown that shows the name, and waits until the list is reloaded. */
    protected static void pick(ListView dropdown, String catname) {
        for (int i = 0; i < dropdown.getAdapter().getCount(); i++) {
            if (texts(dropdown.getAdapter().getView(i, null, dropdown)).trim().equals(catname)) {
                dropdown.performItemClick(dropdown.getAdapter().getView(i, null, dropdown), i, i);
                return;
            }
        }
        throw new AssertionError("no category " + catname);
    }

    protected static void waitForToast(String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void waitForToast(Activity activity, int stringId) throws Exception {
        waitForToast(activity.getString(stringId));
    }
}
