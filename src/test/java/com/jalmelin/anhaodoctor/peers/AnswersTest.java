/*
 * Drives doctor 1's Me tab through the peer-answer and my-answer screens against the test backend.
 * Each test waits with waitUntil for the asynchronous loads and reads list rows as text through
 * rows(...). Where a tap leads is checked from the next started intent, so the target screen is
 * never run. The last test edits backend.store before logging in so that the answered tab loads
 * empty.
 */
package com.jalmelin.anhaodoctor.peers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.ConsultChatActivity;
import com.jalmelin.anhaodoctor.activity.ConsultDetailAcitvity;
import com.jalmelin.anhaodoctor.activity.MeActivity;
import com.jalmelin.anhaodoctor.activity.MyAnswerListActivity;
import com.jalmelin.anhaodoctor.activity.PeerAnswerActivity;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import org.json.JSONArray;
import org.junit.Test;

/** Peers' answers, my answers in both tabs. */
public class AnswersTest extends PeerTestCase {

    @Test
    public void peersAnswersOpenTheConsultation() throws Exception {
        MeActivity me = logInToMe();
        clickText(me, R.string.peer_answer);
        PeerAnswerActivity peers = next(me, PeerAnswerActivity.class);
        ListView list = peers.findViewById(R.id.peer_answer_list);
        // The list fills asynchronously, so reading rows(list) before this wait would give an
        // empty list and get(0) would throw.
        waitUntil(() -> rows(list).size() == 1);
        String row = rows(list).get(0);
        // Substring checks leave the row's layout order and separators free; only the presence of
        // each field is asserted.
        for (String part : new String[] {"李红", "中心医院", "孩子精神状态怎么样？有没有吃退烧药？", "2024-06-04 06:10"}) {
            assertTrue(row, row.contains(part));
        }
        tapRow(list, 0);
        // getNextStartedActivity only reads the intent the tap produced; qid 5 shows that the
        // tapped row's question id is passed through.
        Intent detail = shadowOf(peers).getNextStartedActivity();
        assertEquals(ConsultDetailAcitvity.class.getName(), detail.getComponent().getClassName());
        assertEquals(5, detail.getIntExtra("qid", 0));
    }

    @Test
    public void myAnswersInBothTabs() throws Exception {
        MeActivity me = logInToMe();
        clickText(me, R.string.my_answer);
        MyAnswerListActivity answers = next(me, MyAnswerListActivity.class);
        ListView answered = RecognitionTest.answerList(answers, 0);
        waitUntil(() -> rows(answered).size() == 2);
        assertShows(rows(answered).get(0), "赵六", "高血压吃药两周了", "1 人认可", "45", "抢答");
        assertShows(rows(answered).get(1), "孙七", "偶尔心慌", "2 人认可", "32", "抢答");

        // Tab 1's list exists before it is visible, so the wait below also requires isShown, not
        // just the row count.
        click(answers, R.id.rb_my_answer_no);
        ListView open = RecognitionTest.answerList(answers, 1);
        waitUntil(() -> open.isShown() && rows(open).size() == 1);
        assertShows(rows(open).get(0), "孙七", "最近体检血脂偏高", "指定");
        tapRow(open, 0);
        Intent chat = shadowOf(answers).getNextStartedActivity();
        assertEquals(ConsultChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(6, chat.getIntExtra("qid", 0));
        assertEquals(102, chat.getIntExtra("uid", 0));
        // The mode extra is compared to the enum constant by equals, after its round trip as a
        // Serializable.
        assertEquals(ConsultChatActivity.CounselChatMode.MODE_CHAT, chat.getSerializableExtra("mode"));
    }

    @Test
    public void noAnswersShowsNoData() throws Exception {
        // Runs before login, giving questions 3, 4 and 6 to doctor 2 and clearing their
        // endorsements, so the answered tab has nothing to show.
        for (int qid : new int[] {3, 4, 6}) {
            backend.store.find("questions", "qid", qid).put("doctoruid", 2).put("agree", new JSONArray());
        }
        MeActivity me = logInToMe();
        clickText(me, R.string.my_answer);
        MyAnswerListActivity answers = next(me, MyAnswerListActivity.class);
        ListView answered = RecognitionTest.answerList(answers, 0);
        // Searching inside tab 0's own layout picks that tab's error view rather than one in the
        // other tab.
        View tab = (View) answered.getParent();
        ErrorView error = tab.findViewById(R.id.activity_my_answer_errorview);
        waitUntil(() -> error.getMode() == ErrorView.ErrorMode.MODE_NO_DATA);
    }

    /**
     * On failure the message carries the whole row text, so a missing part can be seen in context.
     */
    private static void assertShows(String all, String... parts) {
        for (String part : parts) {
            assertTrue("expected \"" + part + "\" in:\n" + all, all.contains(part));
        }
    }
}
