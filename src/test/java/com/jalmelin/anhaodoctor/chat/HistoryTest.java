package com.jalmelin.anhaodoctor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.ConsultChatActivity;
import com.jalmelin.anhaodoctor.activity.ConsultDetailAcitvity;
import com.jalmelin.anhaodoctor.activity.HistoryCounselActivity;

import org.json.JSONArray;
import org.junit.Test;

/**
 * A patient's past consultations (from the consultation, through the patient's page); a consultation of
 * mine opened from there loads its history from the server; another doctor's consultation in detail, approving
 * that doctor.
 */
public class HistoryTest extends ChatTestCase {

    @Test
    public void myPastConsultationLoadsItsHistoryFromTheServer() throws Exception {
        HistoryCounselActivity history = history(logInToMessages(), "最近体检血脂偏高");
        ListView list = history.findViewById(R.id.plv_history);
        waitUntil(() -> shows(list, "偶尔心慌，几分钟就好，需要做检查吗？"));
        // newest first, with their state
        assertTrue(row(list, "最近体检血脂偏高") < row(list, "心跳有时候很快"));
        assertTrue(row(list, "心跳有时候很快") < row(list, "偶尔心慌"));
        assertTrue(rowTexts(list).get(row(list, "偶尔心慌")).contains(history.getString(R.string.counsel_end)));
        assertTrue(rowTexts(list).get(row(list, "最近体检血脂偏高")).contains(history.getString(R.string.counsel_going)));

        tapPosition(list, row(list, "偶尔心慌"));
        ConsultChatActivity chat = next(history, ConsultChatActivity.class);
        ListView chats = chat.findViewById(R.id.counsel_chat_plv);
        waitUntil(() -> shows(chats, "建议做一个24小时动态心电图，看看是什么类型的心律失常。"));
        assertTrue(shows(chats, "没有，就是心慌，几分钟就好了。"));
        assertTrue(shows(chats, "患者已结束本次咨询"));
        assertTrue(shows(chats, "2024-06-01 01:20"));
        // a drag down to the top and on, for older chats, finds none before the history: nothing is shown twice
        long t = SystemClock.uptimeMillis();
        float x = chats.getWidth() / 2f;
        chats.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 300; i++) {
            chats.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 5 + i * 20, 0));
        }
        chats.dispatchTouchEvent(MotionEvent.obtain(t, t + 3010, MotionEvent.ACTION_UP, x, 6005, 0));
        waitForToast(chat.getString(R.string.chat_last_page_warn));
        assertEquals(1, rowTexts(chats).stream().filter(row -> row.contains("没有，就是心慌，几分钟就好了。")).count());
        chat.onBackPressed();

        // opened again, the history comes from the local database, with the same times
        tapPosition(list, row(list, "偶尔心慌"));
        ConsultChatActivity again = next(history, ConsultChatActivity.class);
        ListView stored = again.findViewById(R.id.counsel_chat_plv);
        waitUntil(() -> shows(stored, "建议做一个24小时动态心电图，看看是什么类型的心律失常。"));
        assertTrue(shows(stored, "2024-06-01 01:20"));
    }

    @Test
    public void anotherDoctorsConsultationIsShownAndItsDoctorApproved() throws Exception {
        HistoryCounselActivity history = history(logInToMessages(), "好的，那我明天去医院复查一下血压。");
        ListView list = history.findViewById(R.id.plv_history);
        waitUntil(() -> shows(list, "孩子三岁，发烧38.5度两天了"));

        tapPosition(list, row(list, "孩子三岁，发烧38.5度两天了"));
        ConsultDetailAcitvity detail = next(history, ConsultDetailAcitvity.class);
        ListView chats = detail.findViewById(R.id.activity_consult_detail_listview);
        waitUntil(() -> shows(chats, "孩子精神状态怎么样？有没有吃退烧药？"));
        assertTrue(shows(chats, "孩子三岁，发烧38.5度两天了，还有点咳嗽。"));
        assertTrue(shows(chats, "精神还可以，吃了布洛芬会退下去。"));

        click(detail, R.id.layout_activity_headline_right);
        waitForDialog(detail.getString(R.string.approve_success));
        JSONArray agree = backend.store.find("questions", "qid", 5).getJSONArray("agree");
        assertEquals(1, agree.length());
        assertEquals(1, agree.getInt(0));
        // approved once only: the server's answer is shown
        click(detail, R.id.layout_activity_headline_right);
        waitForToast("您已认可过该医生");
    }
}
