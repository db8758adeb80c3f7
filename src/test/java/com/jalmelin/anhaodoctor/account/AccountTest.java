/*
 * Robolectric tests that drive the account screens against the test backend, whose store holds
 * doctors and the SMS codes it sends. Each test opens a screen, types and clicks as a person
 * would, then waits for the next started screen, a dialog or a change in backend.store before
 * asserting. logInToMain is shared: SettingTest and the chat tests call it to reach the main
 * screen, and later tests in this file build on the login it stores.
 */
package com.jalmelin.anhaodoctor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.AppTestCase;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.AuthActivity;
import com.jalmelin.anhaodoctor.activity.AuthKeepActivity;
import com.jalmelin.anhaodoctor.activity.ForgetPasswordActivity;
import com.jalmelin.anhaodoctor.activity.LoginActivity;
import com.jalmelin.anhaodoctor.activity.MainActivity;
import com.jalmelin.anhaodoctor.activity.RegisteActivity;
import com.jalmelin.anhaodoctor.activity.WebActivity;
import com.jalmelin.anhaodoctor.activity.WelcomeActivity;
import com.jalmelin.anhaodoctor.news.SubscriptionTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start with a stored login, log in, register, reset a forgotten password. */
public class AccountTest extends AppTestCase {

    /** Logs in as the approved doctor 1, acknowledging the "approved" dialog the first login shows. */
    public static MainActivity logInToMain() throws Exception {
        // Doctor 1's phone and password from the backend's store.
        LoginActivity login = logIn("13800000001", "123456");
        // The wait ends on either outcome: the login screen has already started its next screen,
        // or a showing dialog holds the auth_success text. Checking for the dialog alone would
        // keep waiting when no dialog comes.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(login.getString(R.string.auth_success)));
        // A dialog is waiting only when no screen has been started yet. Its OK lets the login go
        // on to the main screen.
        if (shadowOf(login).peekNextStartedActivity() == null) {
            clickInDialog(R.string.ok);
        }
        return next(login, MainActivity.class);
    }

    @Test
    public void storedLoginStartsMain() throws Exception {
        // The login is stored, so the splash opened afterwards goes straight to the main screen
        // rather than to the login screen StartTest sees.
        logInToMain();
        AnhaoApplication app = (AnhaoApplication) RuntimeEnvironment.getApplication();
        WelcomeActivity welcome = open(WelcomeActivity.class, null);
        next(welcome, MainActivity.class);
        assertTrue(app.isLogin());
        assertEquals("王明", app.getCurrentUser().username);
    }

    @Test
    public void storedLoginUnderReviewAsksReviewStatus() throws Exception {
        // Doctor 2's login first lands on AuthKeepActivity. The store is then changed to set
        // doctor 2's review to 1, so the stored login is judged anew when the splash opens.
        next(logIn("13800000002", "123456"), AuthKeepActivity.class);
        backend.store.doctor(2).put("review", 1);
        WelcomeActivity welcome = open(WelcomeActivity.class, null);
        clickInDialog(R.string.ok);
        // The dialog's OK starts AuthActivity in its Auth_Fail mode.
        Intent auth = shadowOf(welcome).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals(AuthActivity.AuthType.Auth_Fail, auth.getSerializableExtra("AUTHTYPE"));
    }

    @Test
    public void logInErrors() throws Exception {
        // The wrong password is rejected with the backend's own message.
        logIn("13800000001", "wrong");
        assertDialogShows("手机号或密码错误");
        // Robolectric prepares a managed dialog only once, so each check gets its own screen.
        LoginActivity login = logIn("", "123456");
        // The empty phone number is caught before any request. After both failures no login is
        // stored.
        assertDialogShows(login.getString(R.string.phonenum_null_error));
        assertFalse(((AnhaoApplication) RuntimeEnvironment.getApplication()).isLogin());
    }

    @Test
    public void registerLeadsToCertification() throws Exception {
        RegisteActivity registe = open(RegisteActivity.class, null);
        clickText(registe, R.string.user_protocol);
        WebActivity web = next(registe, WebActivity.class);
        // The agreement link points at the local backend, and the page it serves holds the
        // agreement text.
        assertEquals("http://127.0.0.1:8090/h/systom/agreement/", web.getIntent().getStringExtra("url"));
        assertTrue(SubscriptionTest.fetch(web.getIntent().getStringExtra("url")).contains("用户协议"));

        type(registe, R.id.activity_registe_phonenum, "13900000009");
        click(registe, R.id.activity_registe_get_captcha);
        // The code must exist in the backend before the form is sent, or the register request
        // would race the SMS request.
        waitUntil(() -> backend.store.smsCodes.containsKey("13900000009"));
        type(registe, R.id.activity_registe_password, "secret");
        // A code the backend did not send is rejected with 验证码错误. The dialog is dismissed so the
        // same screen can retry.
        type(registe, R.id.activity_registe_captcha, "000000");
        click(registe, R.id.activity_registe_confirm_user_protocol);
        click(registe, R.id.activity_registe_registe);
        assertDialogShows("验证码错误");
        clickInDialog(R.string.ok);

        // Sending the code the backend stored registers the number, opens certification as
        // Auth_New and adds a doctors row for the mobile.
        type(registe, R.id.activity_registe_captcha, backend.store.smsCodes.get("13900000009"));
        click(registe, R.id.activity_registe_registe);
        AuthActivity auth = next(registe, AuthActivity.class);
        assertEquals(AuthActivity.AuthType.Auth_New, auth.getIntent().getSerializableExtra("AUTHTYPE"));
        assertNotNull(backend.store.find("doctors", "mobile", "13900000009"));
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        clickText(login, R.string.forget_password);
        ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
        type(forget, R.id.activity_forget_password_phonenum, "13800000003");
        click(forget, R.id.activity_forget_password_get_captcha);
        waitUntil(() -> backend.store.smsCodes.containsKey("13800000003"));
        type(forget, R.id.activity_forget_password_captcha, backend.store.smsCodes.get("13800000003"));
        type(forget, R.id.activity_forget_password_newpass, "newpass");
        click(forget, R.id.activity_forget_password_finish);
        // The forget screen finishing itself marks the reset as done.
        waitUntil(forget::isFinishing);

        // The new password passes: the login ends in the auth_fail dialog for doctor 3 rather than
        // the wrong-password message seen in logInErrors.
        LoginActivity again = logIn("13800000003", "newpass");
        assertDialogShows(again.getString(R.string.auth_fail));
    }
}
