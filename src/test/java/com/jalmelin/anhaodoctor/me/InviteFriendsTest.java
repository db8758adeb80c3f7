/*
 * Goes through the four share options on the invite screen. The first two report success with a
 * toast. Toasts are cleared between them, so each wait matches only the toast from the share just
 * made. The third answers by starting the invite screen again; that intent is passed to
 * onNewIntent by reflection before its toast is awaited. The SMS option must start an
 * ACTION_SENDTO intent with no recipient and a body made of the share text and the download
 * address.
 */
package com.jalmelin.anhaodoctor.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.InviteFriendsActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Inviting friends by QQ, Qzone, Weibo and SMS. */
public class InviteFriendsTest extends MeTestCase {

    @Test
    public void shareTheDownloadLink() throws Exception {
        MeActivity me = openMe();
        clickText(me, R.string.invite_friends);
        InviteFriendsActivity invite = next(me, InviteFriendsActivity.class);

        clickText(invite, R.string.share_qq);
        waitForToast(invite, R.string.share_success);
        // Clearing earlier toasts makes the next wait depend on the toast from this share.
        ShadowToast.reset();
        clickText(invite, R.string.share_qq_zone);
        waitForToast(invite, R.string.share_success);

        // Weibo answers by starting the sharing screen again, which takes the answer in onNewIntent.
        ShadowToast.reset();
        clickText(invite, R.string.share_sina_weibo);
        waitUntil(() -> shadowOf(invite).peekNextStartedActivity() != null);
        Intent answer = shadowOf(invite).getNextStartedActivity();
        assertEquals(InviteFriendsActivity.class.getName(), answer.getComponent().getClassName());
        // onNewIntent is not public, so it is called by reflection with the intent the share
        // started.
        ReflectionHelpers.callInstanceMethod(invite, "onNewIntent", ClassParameter.from(Intent.class, answer));
        waitForToast(invite, R.string.share_success);

        clickText(invite, R.string.share_sms);
        waitUntil(() -> shadowOf(invite).peekNextStartedActivity() != null);
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The "smsto:" data has no number, so the user picks the recipient.
        assertEquals("smsto:", sms.getDataString());
        assertEquals(invite.getString(R.string.share_content_common) + invite.getString(R.string.download_url),
                sms.getStringExtra("sms_body"));
    }
}
