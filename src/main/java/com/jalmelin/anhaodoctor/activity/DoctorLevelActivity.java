/*
 * Shows a doctor's level and credit, read from the intent extras "level" and "credit" (both
 * default 0), and draws one star image per level in a row container. onCreate reads the extras,
 * initView binds the views, and initData fills the text and stars.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;

public class DoctorLevelActivity extends BaseActivity {

    private TextView tv_level;
    private TextView tv_credit;

    private int level = 0;
    private int credit = 0;
    private LinearLayout mLl_level = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_score_level);
        header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
        Intent intent = getIntent();
        level = intent.getIntExtra("level", 0);
        credit = intent.getIntExtra("credit", 0);
        initView();
        initData();
    }

    /**
     * 初始化
     */
    private void initView() {
        header = (CommonActivityHeader) findViewById(R.id.common_activity_header);

        tv_level = (TextView) findViewById(R.id.tv_level);
        tv_credit = (TextView) findViewById(R.id.tv_credit);

        mLl_level = (LinearLayout) findViewById(R.id.ll_activity_score_level_num);
    }

    /**
     * 初始化界面
     */
    private void initData() {
        // Concatenating with "" passes a CharSequence, so the int is not taken as a string
        // resource id.
        tv_credit.setText(credit + "");
        tv_level.setText(level + "");

        initLevel(level);
    }

    /**
     * 初始化等级
     */
    private void initLevel(int levelNum) {
        // A level of 3 adds three star images; zero or a negative value adds none.
        for (int i = 0; i < levelNum; i++) {
            ImageView imageView = new ImageView(getBaseContext());
            imageView.setImageResource(R.drawable.icon_level_xing);
            mLl_level.addView(imageView);
        }
    }

    /**
     * 怎么获取积分
     */
    public void onHowGetScoreClick(View v) {
        // Takes a View so it can serve as a click handler, and opens ScoreRuleActivity.
        goActivity(ScoreRuleActivity.class);
    }

}
