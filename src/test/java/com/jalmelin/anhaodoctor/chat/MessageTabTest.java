package com.jalmelin.anhaodoctor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.MessageActivity;

import org.junit.Test;

/** The message tab lists the consultations and the fixed entries; a patient's message refreshes it. */
public class MessageTabTest extends ChatTestCase {

    @Test
    public void listsConsultationsAndEntriesAndDeletesOne() throws Exception {
        MessageActivity tab = logInToMessages();
        ListView list = tab.findViewById(R.id.activity_message_listview);
        // kept for the doctor while offline: a patient's reply, a new consultation, a peer's message (they arrived
        // as the main screen opened: shown on the tab's next showing)
        reshowMessages();
        waitUntil(() -> shows(list, "好的，那我明天去医院复查一下血压。") && shows(list, "最近体检血脂偏高")
                && shows(list, "收到，明天的病例讨论改到下午三点了。"));
        // the system messages and the newest article of the subscribed categories, polled from the replacement
        waitUntil(() -> shows(list, "自6月10日起，夜间咨询服务时间调整为20:00至23:00。") && shows(list, "冠心病患者运动康复专家共识"));
        assertTrue(rowTexts(list).get(row(list, "好的，那我明天去医院复查一下血压。")).contains("赵六"));
        assertTrue(rowTexts(list).get(row(list, "最近体检血脂偏高")).contains("孙七|2024-06-06|"));

        Speaker patient = patient(101);
        patient.say(3, 1, "复查结果血压140/90。", 0);
        waitUntil(() -> shows(list, "复查结果血压140/90。"));
        assertFalse(shows(list, "好的，那我明天去医院复查一下血压。"));
        assertTrue(rowTexts(list).get(row(list, "复查结果血压140/90。")).contains("赵六|刚刚|"));

        int count = list.getAdapter().getCount();
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "复查结果血压140/90。"), 0);
        dialog().findViewById(R.id.dialog_message_confirm).performClick();
        waitUntil(() -> list.getAdapter().getCount() == count - 1);
        assertFalse(shows(list, "复查结果血压140/90。"));
        assertTrue(shows(list, "最近体检血脂偏高"));
        assertEquals(count - 1, rowTexts(list).size());
    }
}
