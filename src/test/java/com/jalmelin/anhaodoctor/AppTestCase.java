package com.jalmelin.anhaodoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.activity.LoginActivity;
import com.jalmelin.anhaodoctor.activity.MainActivity;
import com.jalmelin.anhaodoctor.dao.DatabaseManager;
import com.jalmelin.anhaodoctor.service.JsonOperator;
import com.jalmelin.anhaodoctor.service.MessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

/**
 * Base of the app's tests: the backend replacement runs on 127.0.0.1 for the whole run and goes back to its
 * seed before each test; the app runs under Robolectric as its host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformDialogs.class)
public abstract class AppTestCase {

    protected static BackendServer backend;
    private static ServiceController<MessageService> messageService;
    private static MediaProvider media;

    @Before
    public void startBackend() throws Exception {
        letTabsStartActivities();
        // each test is a fresh install: the app's process-wide database helper and message store start anew
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(JsonOperator.class, "instance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = MediaProvider.install();
        if (backend == null) {
            backend = new BackendServer(new Store("stubs/seed.json"));
            backend.start();
        } else {
            backend.store.reset();
        }
    }

    /**
     * A TabActivity starts its tabs' activities through ActivityThread.startActivityNow, which under
     * Robolectric stops at the sandboxed-SDK check (it needs a system context Robolectric has none of):
     * with that check's flag off, the tabs' activities start as on a device.
     */
    private static void letTabsStartActivities() throws Exception {
        Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
        Object off = Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] {flags}, (proxy, method, args) -> false);
        ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", off);
    }

    /**
     * Runs the main looper, its clock going 100 ms a step, until the condition holds; fails after 10 s. Many screens
     * refill their list on the network thread and tell the adapter afterwards on the UI thread: a list laid out, or
     * read by the condition, in between sees a list that is changing, and is looked at again. Any other error of the
     * app fails the test.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } catch (IndexOutOfBoundsException | IllegalStateException e) {
                if (!thrownByListLayout(e)) {
                    throw e;
                }
            }
            try {
                if (condition.call()) {
                    return;
                }
            } catch (IndexOutOfBoundsException e) {
                // the condition read a list that is being refilled
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            Thread.sleep(20);
        }
    }

    private static boolean thrownByListLayout(RuntimeException e) {
        for (StackTraceElement frame : e.getStackTrace()) {
            if (frame.getClassName().equals(ListView.class.getName()) && frame.getMethodName().equals("layoutChildren")) {
                return true;
            }
        }
        return false;
    }

    /** Starts an activity as the system does, with the intent given (null: none). */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        startMessageServiceWhenLoggedIn();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get() instanceof MainActivity) {
            // on a device the first tab's activity is there as soon as the main screen is created
            openTab((MainActivity) controller.get(), 0);
        }
        return controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * Robolectric creates no service that the app binds: for a logged-in user, the message service that
     * the app's screens bind to is created here, as the system would on the first bind.
     */
    public static MessageService startMessageServiceWhenLoggedIn() {
        AnhaoApplication app = (AnhaoApplication) RuntimeEnvironment.getApplication();
        if (messageService == null && app.isLogin()) {
            messageService = Robolectric.buildService(MessageService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class),
                    messageService.get().onBind(new Intent(app, MessageService.class)));
        }
        return messageService == null ? null : messageService.get();
    }

    @After
    public void stopMessageService() {
        if (messageService != null) {
            ServiceController<MessageService> service = messageService;
            messageService = null;
            service.destroy();
        }
    }

    /**
     * Opens a tab of the main screen and returns its activity. Robolectric's TabHost keeps the tabs but starts
     * no content, so the tab's intent is started in the main screen's LocalActivityManager, as TabHost does,
     * and made the group's current activity.
     */
    public static Activity openTab(MainActivity main, int index) {
        String tag = String.valueOf(index);
        Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        main.getLocalActivityManager().startActivity(tag, content);
        ((ShadowActivityGroup) Shadow.extract(main)).setCurrentActivity(main.getLocalActivityManager().getActivity(tag));
        main.getTabHost().setCurrentTab(index);
        return main.getCurrentActivity();
    }

    /** Waits for the activity to start another one, and starts it as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        }
        return open(expected, intent);
    }

    /** Waits until the screen opened for a result has finished, and hands its result to the screen that opened it. */
    public static void returnResult(Activity parent, Activity child) throws Exception {
        waitUntil(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Plays the outside app (gallery, camera, crop) that the screen started for a result, answering with data. */
    public static Intent answerOutside(Activity parent, String action, Intent data) throws Exception {
        waitUntil(() -> shadowOf(parent).peekNextStartedActivity() != null);
        Intent request = shadowOf(parent).getNextStartedActivity();
        assertEquals(action, request.getAction());
        shadowOf(parent).receiveResult(request, Activity.RESULT_OK, data);
        return request;
    }

    /**
     * Plays the camera that the screen started: the photo is written where the screen asked for it, and the camera
     * answers OK.
     */
    public static void takePhoto(Activity screen, byte[] photo) throws Exception {
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Uri output = shadowOf(screen).peekNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(media.file(output).toPath(), photo);
        answerOutside(screen, MediaStore.ACTION_IMAGE_CAPTURE, null);
    }

    /** Taps a row of the list dialog showing (e.g. the camera / gallery chooser, the picture options). */
    public static void chooseListItem(int position) throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_listview) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_listview);
        list.performItemClick(null, position, position);
    }

    public static void type(Activity activity, int id, String text) {
        EditText edit = activity.findViewById(id);
        assertNotNull(edit);
        edit.setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Clicks the view that shows the text, as a person taps a labelled button or row. */
    public static void clickText(Activity activity, int stringId) {
        clickText(activity.getWindow().getDecorView(), activity.getString(stringId));
    }

    public static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    /** The dialog last shown, once it is showing. */
    public static Dialog dialog() throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the button of the showing dialog that has the label. */
    public static void clickInDialog(int stringId) throws Exception {
        Dialog dialog = dialog();
        clickText(dialog.getWindow().getDecorView(), dialog.getContext().getString(stringId));
    }

    /** Fails unless the showing dialog holds the text. */
    public static void assertDialogShows(String text) throws Exception {
        try {
            waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        } catch (AssertionError e) {
            fail("dialog shows [" + dialogText() + "], not [" + text + "]");
        }
    }

    /** All the texts the showing dialog holds, one after the other. */
    public static String dialogText() throws Exception {
        return texts(dialog().getWindow().getDecorView());
    }

    public static String texts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(texts(group.getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && visible(view) && clickable(view).hasOnClickListeners()) {
            return clickable(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the view and all its parents are visible (a tab's window is not attached under Robolectric). */
    private static boolean visible(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** The view itself or the nearest parent that takes the click. */
    private static View clickable(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Logs in on the login screen as a doctor, and returns the login screen. */
    public static LoginActivity logIn(String mobile, String password) {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.activity_login_phonenum, mobile);
        type(login, R.id.activity_login_password, password);
        clickText(login, R.string.login);
        return login;
    }

    /** The texts of each data row (no pull header or footer), one string per row. */
    public static List<String> rows(ListView list) {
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
    public static void tapRow(ListView list, int index) {
        int position = index + (list.getAdapter() instanceof HeaderViewListAdapter ? list.getHeaderViewsCount() : 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }
}
