/*
 * Checks two endorsement lists from doctor 1's Me tab. The first shows one row per peer and
 * endorsed answer, and a tap opens a chat. The second lists the doctors behind a single answer and
 * recovers from a failed load through the error view's retry. answerList is shared with
 * AnswersTest for reaching one tab of the my-answers screen.
 */
package com.jalmelin.anhaodoctor.peers;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.ChatActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;
import com.jalmelin.anhaodoctor.activity.MyAnswerListActivity;
import com.jalmelin.anhaodoctor.activity.PeerDetailActivity;
import com.jalmelin.anhaodoctor.activity.PeerRecognizeActivity;
import com.jalmelin.anhaodoctor.activity.RecognizeMeDoctorActivity;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import org.junit.Test;

/** The peers who endorse my answers, and the doctors who endorse one of them. */
public class RecognitionTest extends PeerTestCase {

    @Test
    public void peersWhoEndorseMyAnswers() throws Exception {
        MeActivity me = logInToMe();
        clickText(me, R.string.peer_recognize_me);
        PeerRecognizeActivity recognize = next(me, PeerRecognizeActivity.class);
        ListView list = recognize.findViewById(R.id.peer_recognize_listview);
        // Two of the three rows repeat the same question with different peers, so rows follow
        // endorsements, not questions.
        waitUntil(() -> rows(list).size() == 3);
        assertEquals("刘洋\n高血压吃药两周了，早上起来还是头晕，是药不管用吗？\n", rows(list).get(0));
        assertEquals("陈静\n偶尔心慌，几分钟就好，需要做检查吗？\n", rows(list).get(1));
        assertEquals("赵敏\n偶尔心慌，几分钟就好，需要做检查吗？\n", rows(list).get(2));
        // Row 2 is the last endorser; the chat intent carries that peer's uid and name.
        tapRow(list, 2);
        ChatActivity chat = next(recognize, ChatActivity.class);
        assertEquals(7, chat.getIntent().getIntExtra("uid", 0));
        assertEquals("赵敏", chat.getIntent().getStringExtra("username"));
    }

    @Test
    public void doctorsWhoEndorseOneAnswerWithRetry() throws Exception {
        MeActivity me = logInToMe();
        clickText(me, R.string.my_answer);
        MyAnswerListActivity answers = next(me, MyAnswerListActivity.class);
        ListView answered = answerList(answers, 0);
        waitUntil(() -> rows(answered).size() == 2);
        // the answer to question 4 is the second row; the server loses it for a moment
        backend.store.find("questions", "qid", 4).put("doctoruid", 0);
        // Builds position 2's row view straight from the adapter and clicks its endorsement area,
        // which rows(...) text alone cannot reach.
        View row = answered.getAdapter().getView(2, null, answered);
        row.findViewById(R.id.recognize_me_layout).performClick();
        RecognizeMeDoctorActivity doctors = next(answers, RecognizeMeDoctorActivity.class);
        ErrorView error = doctors.findViewById(R.id.activity_doctor_errorview);
        // With the question detached from doctor 1, the load fails and the error view switches to
        // error mode, not no-data mode.
        waitUntil(() -> error.getMode() == ErrorView.ErrorMode.MODE_ERROR);
        // Restoring ownership before the retry lets the second request succeed and fill the list.
        backend.store.find("questions", "qid", 4).put("doctoruid", 1);
        click(doctors, R.id.layout_exception_error_retry);
        ListView list = doctors.findViewById(R.id.recognize_me_doctor_listview);
        waitUntil(() -> rows(list).size() == 2);
        assertEquals("陈静\n神经内科\n", rows(list).get(0));
        assertEquals("赵敏\n儿科\n", rows(list).get(1));
        tapRow(list, 1);
        PeerDetailActivity detail = next(doctors, PeerDetailActivity.class);
        assertEquals(7, detail.getIntent().getIntExtra("doctoruid", 0));
    }

    /** The list of one tab of my answers (0 answered, 1 not yet answered). */
    static ListView answerList(MyAnswerListActivity answers, int tab) throws Exception {
        // Both tab fragments are added to this container, so the wait for two children guarantees
        // getChildAt(tab) exists for tab 0 or 1.
        ViewGroup container = answers.findViewById(R.id.ll_my_answer_fragment_container);
        waitUntil(() -> container.getChildCount() == 2);
        return container.getChildAt(tab).findViewById(R.id.my_answer_listview);
    }
}
