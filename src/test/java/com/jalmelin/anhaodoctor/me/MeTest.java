/*
 * Drives the Me tab as doctor 1 against the backend store, checking the summary counts against
 * figures recomputed from that store and walking the modify-certification row through its review
 * states. Each test starts from openMe, which logs in and waits for the Me layout to show. The
 * certification test then reuses one MeActivity throughout, so the state left in the store by one
 * step decides where the next tap on the row leads.
 */
package com.jalmelin.anhaodoctor.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.AuthActivity;
import com.jalmelin.anhaodoctor.activity.AuthKeepActivity;
import com.jalmelin.anhaodoctor.activity.ChoosePositionalTitleActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The Me summary, and its "modify certification" row routed by the certification's review state. */
public class MeTest extends MeTestCase {

    /**
     * Id of the header's right-hand action: it confirms the chosen title in the chooser and
     * submits the certification form.
     */
    private static final int HEADER_RIGHT = R.id.layout_activity_headline_right;

    @Test
    public void summaryShowsMyNameAndCounts() throws Exception {
        // The expected approval count sums the lengths of the agree arrays over doctor 1's
        // questions, and a question without the array counts 0; for example, questions with 2 and
        // 1 agreeing doctors expect 3.
        int agree = 0;
        for (JSONObject question : backend.store.where("questions", "doctoruid", 1)) {
            JSONArray doctors = question.optJSONArray("agree");
            agree += doctors == null ? 0 : doctors.length();
        }
        // The expected proof count is the number of answergoods rows whose doctoruid is 1.
        int good = backend.store.where("answergoods", "doctoruid", 1).size();

        MeActivity me = openMe();

        // Each count is shown through the brackets format string, so the expected values are
        // formatted the same way rather than compared as bare numbers; the level is checked
        // against a literal 3.
        String brackets = me.getString(R.string.brackets);
        assertEquals("王明", text(me, R.id.tv_username));
        assertEquals(String.format(brackets, good), text(me, R.id.tv_me_prove_num));
        assertEquals(String.format(brackets, 3), text(me, R.id.tv_me_level_num));
        assertEquals(String.format(brackets, agree), text(me, R.id.tv_me_approval_count));
    }

    @Test
    public void modifyCertificationFollowsItsReview() throws Exception {
        MeActivity me = openMe();

        // Approved: the change form opens with the certification as stored.
        click(me, R.id.rl_modify_validate);
        AuthActivity change = next(me, AuthActivity.class);
        String[] titles = change.getResources().getStringArray(R.array.positional_title);
        // The position text appears only after loading, so the test waits for it before the other
        // checks; the stored certification must show the second entry of the positional_title
        // array.
        waitUntil(() -> titles[1].equals(text(change, R.id.tv_auth_activity_position)));
        assertEquals("王明", text(change, R.id.tv_auth_activity_realname));
        click(change, R.id.layout_position);
        ChoosePositionalTitleActivity title = next(change, ChoosePositionalTitleActivity.class);
        // The chooser shows the stored title as its second box checked; tapping row one and
        // confirming sends the first title back to the form through returnResult, which must
        // happen before the form is submitted.
        assertTrue(((CheckBox) title.findViewById(R.id.cb_item_choose_positional_title_two)).isChecked());
        click(title, R.id.rl_activity_choose_positional_title_one);
        click(title, HEADER_RIGHT);
        returnResult(change, title);
        click(change, HEADER_RIGHT);
        // Submitting asks for confirmation in a MessageDialog, and the store is read only after
        // AuthKeepActivity has opened, so the asserted status, doclevelid and review are the saved
        // change.
        confirmMessage(R.id.dialog_message_confirm);
        next(change, AuthKeepActivity.class);
        JSONObject stored = doctor(1).getJSONObject("certification");
        assertEquals(2, stored.getInt("status"));
        assertEquals(1, stored.getInt("doclevelid"));
        assertEquals(3, doctor(1).getInt("review"));

        // The change is under review.
        click(me, R.id.rl_modify_validate);
        // With the certification as the submit left it, the same row now leads to AuthKeepActivity
        // instead of the form.
        next(me, AuthKeepActivity.class);

        // The review rejected the certificate code: the form opens with that field marked.
        stored.put("status", 0).put("number_pass", 0);
        click(me, R.id.rl_modify_validate);
        AuthActivity failed = next(me, AuthActivity.class);
        // The rejected field is marked by the visible error tips and the red job-sheet tips text,
        // and the position now shows the first title, the one chosen in the change above.
        waitUntil(() -> failed.findViewById(R.id.layout_auth_errortips).getVisibility() == View.VISIBLE);
        assertEquals(titles[0], text(failed, R.id.tv_auth_activity_position));
        assertEquals(failed.getResources().getColor(R.color.red),
                ((TextView) failed.findViewById(R.id.tv_auth_activity_jobsheet_tips)).getCurrentTextColor());
    }
}
