/*
 * Reads the addresses of the picked lamps from the intent, asks the shared WittiBLEManager to
 * connect them all, and turns user control on while the screen is resumed and off when it pauses.
 */
package com.zenlatro.witti;

import com.zenlatro.utils.RLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the screen that controls a group of lamps: connects every lamp picked on the scan screen
 * and keeps them under user control while the screen is in front.
 */
public class WittiGroupControlActivity extends MyActivity {
    private static final String TAG = WittiGroupControlActivity.class.getSimpleName();

    /**
     * Filled once in initView; with no extra it stays empty, and the empty list is still passed to
     * connectGroup.
     */
    protected List<String> deviceAddresses = new ArrayList<String>();
    protected WittiBLEManager wittiBLEManager;

    @Override
    protected void initView() {
        super.initView();
        String[] addresses = getIntent().getStringArrayExtra("GROUP_DEVICE_ADDRESS");
        if (addresses != null) {
            deviceAddresses.addAll(Arrays.asList(addresses));
        }
        try {
            wittiBLEManager = WittiBLEManager.getInstance();
            wittiBLEManager.connectGroup(deviceAddresses);
        } catch (Exception e) {
            // Only logged; wittiBLEManager stays null if getInstance threw, and the resume and
            // pause hooks check for that.
            RLog.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wittiBLEManager != null) {
            wittiBLEManager.setUserControlState(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wittiBLEManager != null) {
            wittiBLEManager.setUserControlState(false);
        }
    }
}
