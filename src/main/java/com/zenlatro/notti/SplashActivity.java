/*
 * Runs at launch to prepare the app before handing over to ScanActivity. initData sends the user
 * to notification access settings when this package is not an enabled notification listener. It
 * then checks that WittiNotificationService is running in this process and toggles its component
 * off and on if not, and finally requires location permission. Once location is granted, or was
 * already held, enterApp opens ScanActivity after 500 ms and finishes this screen. A denied
 * request leaves the user on the splash screen.
 */
package com.zenlatro.notti;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;

import com.zenlatro.utils.RLog;
import com.zenlatro.utils.Utils;
import com.zenlatro.witti.MyActivity;
import com.zenlatro.witti.WittiNotificationService;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.List;
import java.util.Set;

public class SplashActivity extends MyActivity {
    private static final String TAG = "SplashActivity";

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_splash);
    }

    /**
     * Order matters here: the settings screen may open over this one while the service check and
     * the permission flow continue.
     */
    @Override
    protected void initData() {
        super.initData();
        if (!isNotificationListenerEnabled()) {
            openNotificationListenSettings();
        }
        ensureCollectorRunning();
        if (!AndPermission.hasPermission(this, Permission.LOCATION)) {
            // When location is missing, an explanatory alert comes first; the permission request
            // with code 100 starts only from the alert's Runnable.
            Utils.showAlert(this, null, getString(R.string.grant_location_permission), new Runnable() {
                @Override
                public void run() {
                    AndPermission.with(SplashActivity.this).requestCode(100)
                            .permission(Permission.LOCATION)
                            .rationale(new RationaleListener() {
                                @Override
                                public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                                    AndPermission.rationaleDialog(SplashActivity.this, rationale).show();
                                }
                            })
                            .callback(new PermissionListener() {
                                @Override
                                public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                                    enterApp();
                                }

                                // Nothing happens on denial, so the app stays on this screen.
                                @Override
                                public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {

                                }
                            })
                            .start();
                }
            });
        } else {
            enterApp();
        }
    }

    /**
     * The 500 ms delay keeps the splash visible; finish removes it from the back stack so Back
     * does not return here.
     */
    private void enterApp() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, ScanActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 500);
    }

    /**
     * True only when this app's package is among the enabled notification listener packages.
     */
    public boolean isNotificationListenerEnabled() {
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(this);
        if (packageNames.contains(getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Both branches build the same settings intent. Any failure to start it is printed and the
     * flow continues.
     */
    public void openNotificationListenSettings() {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            } else {
                intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts the service as running only when it is listed and its pid equals this process's pid.
     * A null list returns without toggling.
     */
    private void ensureCollectorRunning() {
        ComponentName collectorComponent = new ComponentName(this, WittiNotificationService.class);
        RLog.i(TAG,"ensureCollectorRunning collectorComponent: "+ collectorComponent);
        boolean collectorRunning = false;
        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        if(runningServices == null){
            RLog.i(TAG,"ensureCollectorRunning() runningServices is NULL");
            return;
        }
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (service.service.equals(collectorComponent)) {
                RLog.i(TAG,"ensureCollectorRunning service - pid: " + service.pid + ", currentPID: " +
                        android.os.Process.myPid() + ", clientPackage: " + service.clientPackage
                        + ", clientCount: " + service.clientCount
                        + ", clientLabel: "
                        + ((service.clientLabel == 0) ? "0" : "(" + getResources().getString(service.clientLabel) + ")"));
                // A listing from a different process does not count, so that case still leads to
                // the toggle.
                if (service.pid == android.os.Process.myPid()) {
                    collectorRunning = true;
                }
            }
        }
        if (collectorRunning) {
            RLog.i(TAG,"ensureCollectorRunning: collector is running");
            return;
        }
        RLog.i(TAG,"ensureCollectorRunning: collector not running, reviving...");
        toggleNotificationListenerService();
    }

    /**
     * Disables and then re-enables the listener component. DONT_KILL_APP keeps this process alive
     * across both state changes.
     */
    private void toggleNotificationListenerService() {
        RLog.i(TAG,"toggleNotificationListenerService() called");
        ComponentName thisComponent = new ComponentName(this, WittiNotificationService.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(thisComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(thisComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
