/*
 * Opens the level page from the Me tab and checks the level, the score and the level row. Its link
 * then leads to the score rules, whose introduction text must be on screen.
 */
package com.jalmelin.anhaodoctor.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.DoctorLevelActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;
import com.jalmelin.anhaodoctor.activity.ScoreRuleActivity;

import org.junit.Test;

/** My level and score, and the page of score rules (also among the help pages). */
public class DoctorLevelTest extends MeTestCase {

    @Test
    public void levelPageShowsLevelScoreAndRules() throws Exception {
        MeActivity me = openMe();
        clickText(me, R.string.score_level);
        DoctorLevelActivity level = next(me, DoctorLevelActivity.class);
        assertEquals("3", text(level, R.id.tv_level));
        assertEquals("260", text(level, R.id.tv_credit));
        // With level 3, the level row holds three children.
        assertEquals(3, ((LinearLayout) level.findViewById(R.id.ll_activity_score_level_num)).getChildCount());

        clickText(level, R.string.how_to_get_score);
        ScoreRuleActivity rules = next(level, ScoreRuleActivity.class);
        // texts() collects the whole window's text, so the rule introduction only has to appear
        // somewhere on the page.
        assertTrue(texts(rules.getWindow().getDecorView()).contains(rules.getString(R.string.score_rule_introduction1)));
    }
}
