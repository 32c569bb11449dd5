/*
 * Shows the tutorial layout from initView, which MyActivity.onCreate calls before initData, and
 * finishes the activity when the close button is tapped; it loads no data.
 */
package com.zenlatro.notti;

import android.view.View;

import com.zenlatro.witti.MyActivity;

/**
 * How to use the app: one page of text and a button that closes it.
 */
public class TutorialActivity extends MyActivity {

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.tutorial_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
