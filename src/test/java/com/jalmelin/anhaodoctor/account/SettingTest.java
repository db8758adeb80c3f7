/*
 * Tests of the settings screen and the main screen's tabs, each reached through a real login as
 * doctor 1. openSettings walks from the main screen to the Me tab and on to SettingActivity.
 * Services the app starts are only recorded, so the tests find them in the started-service queue
 * and run them by hand where needed. Results are checked on the backend, the application's state,
 * dialogs, toasts and files on external storage.
 */
package com.jalmelin.anhaodoctor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.AppTestCase;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.AnswerActivity;
import com.jalmelin.anhaodoctor.activity.LoginActivity;
import com.jalmelin.anhaodoctor.activity.MainActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;
import com.jalmelin.anhaodoctor.activity.PatientActivity;
import com.jalmelin.anhaodoctor.activity.SettingActivity;
import com.jalmelin.anhaodoctor.service.MessageService;
import com.jalmelin.anhaodoctor.service.UpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Log out, version check and download, clear the cache, the main tabs and the message service. */
public class SettingTest extends AppTestCase {

    private static SettingActivity openSettings() throws Exception {
        MainActivity main = AccountTest.logInToMain();
        // Tab 3 is MeActivity, as the tab order in mainTabsAndMessageService shows.
        MeActivity me = (MeActivity) openTab(main, 3);
        // The setting entry is tapped only once the Me layout is visible.
        waitUntil(() -> me.findViewById(R.id.layout_me).getVisibility() == android.view.View.VISIBLE);
        clickText(me, R.string.setting);
        return next(me, SettingActivity.class);
    }

    @Test
    public void mainTabsAndMessageService() throws Exception {
        MainActivity main = AccountTest.logInToMain();
        // The tab classes in tab index order, 0 to 3.
        Class<?>[] tabs = {MessageActivity.class, AnswerActivity.class, PatientActivity.class, MeActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], openTab(main, i).getClass());
        }
        // the main screen starts and binds the message service itself; the system's part is played below
        Intent started = shadowOf(main).getNextStartedService();
        // Other services may have been started first, so the queue is drained until MessageService
        // turns up.
        while (!started.getComponent().getClassName().equals(MessageService.class.getName())) {
            started = shadowOf(main).getNextStartedService();
        }
        // The main screen's own connection field must be among the application's bound
        // connections.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
                .contains(ReflectionHelpers.getField(main, "conn")));
        assertNotNull(startMessageServiceWhenLoggedIn());
        // Chat peers are keyed as type:uid, so 2:1 is doctor 1 online on the chat socket.
        waitUntil(() -> backend.chat.isOnline("2:1"));
    }

    @Test
    public void logOut() throws Exception {
        SettingActivity setting = openSettings();
        click(setting, R.id.btn_exit);
        next(setting, LoginActivity.class);
        AnhaoApplication app = (AnhaoApplication) RuntimeEnvironment.getApplication();
        assertFalse(app.isLogin());
        // Logging out stores an empty cookie as well as clearing the login flag.
        assertEquals("", app.getParamManager().getCookie());
    }

    @Test
    public void newVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        SettingActivity setting = openSettings();
        click(setting, R.id.ll_activity_setting_check_version);
        assertDialogShows(setting.getString(R.string.update_version_tips));
        clickInDialog(R.string.download);
        Intent download = shadowOf(setting).getNextStartedService();
        // Skips other started services until UpdateService, the one the download button starts.
        while (!download.getComponent().getClassName().equals(UpdateService.class.getName())) {
            download = shadowOf(setting).getNextStartedService();
        }
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());

        // Started services are not run by themselves here, so UpdateService is built with the
        // captured intent and given a start command (flags 0, start id 1).
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        // The download is done when the service starts the installer activity on the application.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        File apk = new File(install.getData().getPath());
        // The installer's Uri path is the downloaded file, whose bytes are what the backend serves
        // as the new version.
        assertEquals("anhao doctor 2.0", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void noNewerVersionShowsTheServersMessage() throws Exception {
        // With the backend's version name set to 1.0.0, the check shows the server's message
        // instead of the update offer.
        backend.store.data.getJSONObject("version").put("name", "1.0.0");
        SettingActivity setting = openSettings();
        click(setting, R.id.ll_activity_setting_check_version);
        assertDialogShows("已是最新版本");
        // the notice's title fits it too
        assertDialogShows("版本更新");
    }

    @Test
    public void clearCache() throws Exception {
        SettingActivity setting = openSettings();
        // The app's cache directory, named by its configuration, under external storage. A
        // 2048-byte file in its image folder gives the clear something to delete.
        File cache = new File(Environment.getExternalStorageDirectory(),
                ((AnhaoApplication) RuntimeEnvironment.getApplication()).getConfiguration().cache);
        File cached = new File(cache, "image/cached.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);

        click(setting, R.id.ll_activity_setting_clear_cache);
        clickInDialog(R.string.ok);
        // Clearing ends with a toast, so the wait is on its text.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(setting.getString(R.string.clear_cache_success), ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
        // After clearing, the size label falls back to the default cache size text.
        assertEquals(setting.getString(R.string.default_size_cache),
                ((TextView) setting.findViewById(R.id.tv_cache_size)).getText().toString());
    }
}
