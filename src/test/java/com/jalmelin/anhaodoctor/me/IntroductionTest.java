/*
 * Edits the doctor's introduction and expertise, each from its own Me tab entry. Each screen first
 * shows the stored value read-only. The header button then unlocks the text, and an invalid value
 * is refused with a toast. A valid value is saved, which finishes the screen, and must be stored
 * on the backend and shown when the screen is opened again.
 */
package com.jalmelin.anhaodoctor.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.InterestActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;
import com.jalmelin.anhaodoctor.activity.ProfileActivity;

import org.junit.Test;

/** Editing my introduction and my expertise from the Me tab. */
public class IntroductionTest extends MeTestCase {

    /**
     * The header's right button starts editing and then saves.
     */
    private static final int HEADER_RIGHT = R.id.layout_activity_headline_right;

    @Test
    public void editIntroduction() throws Exception {
        MeActivity me = openMe();
        clickText(me, R.string.my_self_info);
        ProfileActivity profile = next(me, ProfileActivity.class);
        assertEquals(doctor(1).getString("bio"), text(profile, R.id.tv_profile_edit_text));
        // Until the header button is pressed, the introduction is shown but cannot be edited.
        assertFalse(profile.findViewById(R.id.tv_profile_edit_text).isEnabled());

        click(profile, HEADER_RIGHT);
        // A value made only of spaces is refused with the no_about_message toast.
        type(profile, R.id.tv_profile_edit_text, "  ");
        click(profile, HEADER_RIGHT);
        waitForToast(profile, R.string.no_about_message);

        type(profile, R.id.tv_profile_edit_text, "心内科医生，擅长高血压的长期管理。");
        click(profile, HEADER_RIGHT);
        // Saving finishes the screen. The stored bio is read only once that has happened.
        waitUntil(profile::isFinishing);
        assertEquals("心内科医生，擅长高血压的长期管理。", doctor(1).getString("bio"));

        clickText(me, R.string.my_self_info);
        assertEquals("心内科医生，擅长高血压的长期管理。", text(next(me, ProfileActivity.class), R.id.tv_profile_edit_text));
    }

    @Test
    public void editExpertise() throws Exception {
        MeActivity me = openMe();
        clickText(me, R.string.content_interest);
        InterestActivity interest = next(me, InterestActivity.class);
        assertEquals(doctor(1).getString("expertise"), text(interest, R.id.tv_interest_edit_text));

        click(interest, HEADER_RIGHT);
        // The literal text "null" is refused like a blank value.
        type(interest, R.id.tv_interest_edit_text, "null");
        click(interest, HEADER_RIGHT);
        waitForToast(interest, R.string.no_about_message);

        type(interest, R.id.tv_interest_edit_text, "高血压，心力衰竭");
        click(interest, HEADER_RIGHT);
        waitUntil(interest::isFinishing);
        // The new expertise replaces the stored one on the backend, and reopening the screen shows
        // it.
        assertEquals("高血压，心力衰竭", doctor(1).getString("expertise"));

        clickText(me, R.string.content_interest);
        assertEquals("高血压，心力衰竭", text(next(me, InterestActivity.class), R.id.tv_interest_edit_text));
    }
}
