/*
 * Tests the first launch with no stored login: the splash passes on to the login screen, which has
 * its phone and password fields.
 */
package com.jalmelin.anhaodoctor.account;

import static org.junit.Assert.assertNotNull;

import com.jalmelin.anhaodoctor.AppTestCase;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.LoginActivity;
import com.jalmelin.anhaodoctor.activity.WelcomeActivity;

import org.junit.Test;

/** The launcher on a fresh install shows the splash, then the login screen. */
public class StartTest extends AppTestCase {

    @Test
    public void freshInstallOpensLogin() throws Exception {
        // No login has been stored, so the splash goes to the login screen.
        WelcomeActivity welcome = open(WelcomeActivity.class, null);
        LoginActivity login = next(welcome, LoginActivity.class);
        assertNotNull(login.findViewById(R.id.activity_login_phonenum));
        assertNotNull(login.findViewById(R.id.activity_login_password));
    }
}
