/*
 * Drives the Me tab's "prove me" screen, whose container holds two tab pages, approvals at child 0
 * and ratings at child 1, each with its own list and error view. The tests read rows, tap them and
 * check the extras of the consultation chat that starts, then check that a refused session turns
 * both pages to their error mode. The package-visible helpers openMe, openProveMe and list are
 * also used by RegistrationTest to reach a consultation the same way.
 */
package com.jalmelin.anhaodoctor.patients;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.ConsultChatActivity;
import com.jalmelin.anhaodoctor.activity.MainActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;
import com.jalmelin.anhaodoctor.activity.ProveMePatientActivity;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import org.junit.Test;

/** The patients who approved my answers, and their ratings of them. */
public class ProveMeTest extends PatientsBase {

    @Test
    public void approvalsAndRatingsOpenTheirConsultations() throws Exception {
        // Logs in, waits for the Me tab to load and taps its prove_me entry.
        ProveMePatientActivity prove = openProveMe();
        ListView approvals = list(prove, 0);
        ListView ratings = list(prove, 1);
        // The two pages load on their own, so both counts are waited for together: two approvals
        // and one rating from the backend's seeded data.
        waitUntil(() -> rows(approvals).size() == 2 && rows(ratings).size() == 1);
        assertShows(row(approvals, 0), "孙七", "偶尔心慌，几分钟就好，需要做检查吗？", "2024-06-07 15:00");
        assertShows(row(approvals, 1), "赵六", "高血压吃药两周了，早上起来还是头晕，是药不管用吗？", "2024-06-06 11:00");
        assertShows(row(ratings, 0), "孙七的评价：非常满意", "王医生解释得很清楚，建议也很实用，谢谢！",
                "偶尔心慌，几分钟就好，需要做检查吗？", "2024-06-06 20:00");

        // The second approval belongs to consultation 3 of patient 101; the chat is opened in chat
        // mode with those ids and the patient's name.
        tapRow(approvals, 1);
        Intent chat = started(prove, ConsultChatActivity.class);
        assertEquals(3, chat.getIntExtra("qid", 0));
        assertEquals(101, chat.getIntExtra("uid", 0));
        assertEquals("赵六", chat.getStringExtra("username"));
        assertEquals(ConsultChatActivity.CounselChatMode.MODE_CHAT, chat.getSerializableExtra("mode"));

        // The ratings list only shows after its radio button is checked; waiting until the
        // approvals list is hidden makes sure the tap below lands on the page in view.
        click(prove, R.id.rb_activity_prove_me_appraise);
        waitUntil(() -> ratings.isShown() && !approvals.isShown());
        tapRow(ratings, 0);
        chat = started(prove, ConsultChatActivity.class);
        // The only rating points to consultation 4 of patient 102.
        assertEquals(4, chat.getIntExtra("qid", 0));
        assertEquals(102, chat.getIntExtra("uid", 0));
    }

    @Test
    public void failureShowsTheErrorInBothLists() throws Exception {
        MeActivity me = openMe();
        // The sessions are dropped after login but before the screen opens, so every request it
        // makes is refused as an expired login.
        backend.store.sessions.clear();
        clickText(me, R.string.prove_me);
        ProveMePatientActivity prove = next(me, ProveMePatientActivity.class);
        // Both pages use the same id for their error view, so each is looked up from its own
        // list's parent; a lookup on the activity would find only the first.
        ErrorView approvals = ((View) list(prove, 0).getParent()).findViewById(R.id.activity_my_answer_errorview);
        ErrorView ratings = ((View) list(prove, 1).getParent()).findViewById(R.id.activity_my_answer_errorview);
        waitUntil(() -> approvals.getMode() == ErrorView.ErrorMode.MODE_ERROR
                && ratings.getMode() == ErrorView.ErrorMode.MODE_ERROR);
        // Both pages were already shown to be in error mode; only the approvals page's message
        // text is checked.
        assertShows(texts(approvals), "登录已过期");
    }

    /** The Me tab, once it has loaded. */
    static MeActivity openMe() throws Exception {
        return openMe(logInDoctor1());
    }

    /** The Me tab of the main screen, once it has loaded. */
    static MeActivity openMe(MainActivity main) throws Exception {
        MeActivity me = tab(main, 3);
        // The Me layout turns visible only once its data has loaded, so callers get a filled
        // screen.
        waitUntil(() -> me.findViewById(R.id.layout_me).getVisibility() == View.VISIBLE);
        return me;
    }

    /** From the Me tab, the patients who approve and rate me. */
    static ProveMePatientActivity openProveMe() throws Exception {
        MeActivity me = openMe();
        clickText(me, R.string.prove_me);
        return next(me, ProveMePatientActivity.class);
    }

    /** The list of one tab: 0 approvals, 1 ratings. */
    static ListView list(ProveMePatientActivity prove, int tab) throws Exception {
        // The two tab pages are added to the container after the screen opens; asking for a child
        // before both exist would return null.
        ViewGroup container = prove.findViewById(R.id.ll_activity_prove_me_container);
        waitUntil(() -> container.getChildCount() == 2);
        return container.getChildAt(tab).findViewById(R.id.my_answer_listview);
    }
}
