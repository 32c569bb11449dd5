/*
 * Fixes setup order for subclasses: onCreate calls initView and then initData, so data loading can
 * use views already found; both hooks are empty here.
 */
package com.zenlatro.witti;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen: onCreate builds the views, then loads the data.
 */
public class MyActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    protected void initView() {
    }

    protected void initData() {
    }
}
