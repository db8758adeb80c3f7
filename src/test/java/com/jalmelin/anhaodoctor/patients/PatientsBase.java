package com.jalmelin.anhaodoctor.patients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.AppTestCase;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.account.AccountTest;
import com.jalmelin.anhaodoctor.activity.MainActivity;
import com.jalmelin.anhaodoctor.activity.PatientActivity;
import com.jalmelin.anhaodoctor.activity.PatientDetailActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the patient area's tests share: doctor 1 logged in, the tabs, and reading or tapping list rows. */
public abstract class PatientsBase extends AppTestCase {

    /** Logs in as doctor 1 (approved), acknowledging the first-login dialog, and returns the main screen. */
    protected static MainActivity logInDoctor1() throws Exception {
        return AccountTest.logInToMain();
    }

    /** Shows tab n of the main screen (0 message, 1 answer, 2 patient, 3 me) and returns its activity. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T tab(MainActivity main, int n) {
        return (T) openTab(main, n);
    }

    /** The texts that data row i shows. */
    protected static String row(ListView list, int i) {
        int position = i + list.getHeaderViewsCount();
        return texts(list.getAdapter().getView(position, null, list));
    }

    /** The intent the activity started last, once it has started one, checked for its class. */
    protected static Intent started(Activity from, Class<? extends Activity> expected) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the list of patients (the patient tab) and then patient row i's profile, once it has loaded. */
    protected static PatientDetailActivity openPatient(int i) throws Exception {
        PatientActivity patients = tab(logInDoctor1(), 2);
        ListView list = patients.findViewById(R.id.patient_listview);
        waitUntil(() -> rows(list).size() == 5);
        tapRow(list, i);
        PatientDetailActivity detail = next(patients, PatientDetailActivity.class);
        View content = detail.findViewById(R.id.layout_patient_detail_content);
        waitUntil(() -> content.getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Taps the text shown somewhere under root (e.g. an entry in a list row), as a finger on it does. */
    protected static void tapText(View root, String text) {
        View found = find(root, text);
        assertNotNull("no view shows " + text, found);
        tapAround(found);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Pulls the list up past its end with a finger, as the user asks for the next page. */
    protected static void pullUp(ListView list) throws Exception {
        // the footer row takes no selection: the last data row is scrolled to, which shows the footer too
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        waitUntil(() -> list.getHeight() > 0 && list.getLastVisiblePosition() == list.getCount() - 1);
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y - 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y - 800, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y - 800, 0));
    }

    /** Taps the view or the nearest parent that takes the tap (a block with android:onClick). */
    protected static void tapAround(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The text of a TextView. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the toast shown last, once one shows the text. */
    protected static void waitForToast(String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for a dialog showing the text. */
    protected static void waitForDialog(String text) throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
    }

    protected static void assertShows(String all, String... parts) {
        for (String part : parts) {
            assertTrue("expected \"" + part + "\" in:\n" + all, all.contains(part));
        }
    }
}
