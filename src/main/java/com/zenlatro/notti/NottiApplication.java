/*
 * Forwards app-notification broadcasts to a connected BLE device. Its receiver, registered in
 * onCreate for the action from getNotificationListenerId(), hands each "notification_event" string
 * to onNotification along with the writer and characteristic the BLE manager provides. A posted
 * notification ORs that app's two command bytes into the shared notificationCmd buffer and sends
 * it. A removal resets the buffer to its initial bytes and sends that, so bits from successive
 * posts accumulate until then.
 */
package com.zenlatro.notti;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zenlatro.Utils.Constant;
import com.zenlatro.blecmd.SimpleCommand;
import com.zenlatro.utils.RLog;
import com.zenlatro.utils.Utils;
import com.zenlatro.witti.BluetoothWriter;
import com.zenlatro.witti.WittiApplication;
import com.zenlatro.witti.WittiBLEManager;
import com.zenlatro.witti.WittiProfile;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(mailTo = "crash-reports@vendor.example", mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text)
public class NottiApplication extends WittiApplication implements WittiProfile {
	private static final String TAG = "NottiApplication";
	private BroadcastReceiver nReceiver;
	/**
	 * Shared across calls: bytes 2 and 3 are OR-ed in the post path and the whole array is
	 * replaced in the removal path.
	 */
	private byte[] notificationCmd = new byte[]{0x05, 0x21, 0x00, 0x00};
	
	@Override
	public void onCreate() {
		super.onCreate();
		nReceiver = new NotificationReceiver();
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(getNotificationListenerId());
    	// On API 33 and later the receiver is registered as not exported, so broadcasts from other
    	// apps are not delivered to it; earlier versions use the two-argument form.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		registerReceiver(nReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		registerReceiver(nReceiver, filter);
    	}
    	
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Pairs with the registration in onCreate.
		unregisterReceiver(nReceiver);
	}
	
	@Override
	public int getNotificationId() {
		return 100;
	}
	
	@Override
	public String getNotificationListenerId() {
		return "com.zenlatro.notti.NOTIFICATION_LISTENER_EXAMPLE";
	}
	
	@Override
	public String getName() {
		return "Notti";
	}
	
	
	@Override
	public WittiProfile getProfile() {
		return NottiApplication.this;
	}
	
	@Override
	public String getDBName() {
		return "notti";
	}
	
	@Override
	public String getSPName() {
		return "Notti";
	}
	
	@Override
	public String getSPXYName() {
		return "Notti_XY";
	}
	
	@Override
	public int getDBVersion() {
		return Constant.DB_VERSION;
	}
	
	@Override
	public void onNotification(String notification, BluetoothGattCharacteristic mCharacteristic, BluetoothWriter writer) {
		RLog.d(TAG, "process notification:" + notification);
		// Without a writer there is nothing to send to, so the notification is dropped before any
		// parsing.
		if(writer == null) return;
		String con = notification;
		try{
			// Any string not starting with "onNotificationRemoved" counts as a posted notification
			// and is passed whole to getAppNotificationCmd as the app id.
			if(!notification.startsWith("onNotificationRemoved")){
				// Posts are ignored while isInUserControl() is true; removals are not gated by it.
				if(!WittiBLEManager.getInstance().isInUserControl()){
					NottiInfo nottiInfo = NottiInfo.getNottiInfo(writer.getDeviceAddress());
					if(nottiInfo.isNotificationOn()){
						// Null when the app has no mapped command or its setting is off, and then
						// nothing is sent.
						byte[] appCmd =  nottiInfo.getAppNotificationCmd(notification);
						if(appCmd != null){
							// Example: from {0x05,0x21,0x00,0x00}, a command {0x10,0x00} makes
							// byte 2 0x10; a later {0x20,0x00} makes it 0x30, because earlier bits
							// stay set until a removal.
							notificationCmd[2] |= appCmd[0];
							notificationCmd[3] |= appCmd[1];
							writer.sendBLECommand(new SimpleCommand(mCharacteristic, notificationCmd));
						}
					}
				}	
			}else{
				// The app id is everything after the first colon; with no colon indexOf gives -1
				// and the whole string is used.
				con = notification.substring(notification.indexOf(":")+1);
				NottiInfo nottiInfo = NottiInfo.getNottiInfo(writer.getDeviceAddress());
				if(nottiInfo.isAppNotificationOnByAppId(con)){
					// Only when the removed app's setting is on does a fresh array replace the
					// buffer, clearing every accumulated bit.
					notificationCmd = new byte[]{0x05, 0x21, 0x00, 0x00};
					writer.sendBLECommand(new SimpleCommand(mCharacteristic, notificationCmd));
				}
			}
		}catch(Exception e){
			// Failures are logged and swallowed, so the closing debug line still runs.
			RLog.e(TAG, e.getMessage());
		}
		RLog.d(TAG, "process notification finished>:"+con);
	}
	
	class NotificationReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String notification = intent.getStringExtra("notification_event");
			RLog.d(TAG, notification);
			if(Utils.isEmptyString(notification)) return;
			try{
				// Writer and characteristic are fetched anew for each broadcast; if either is null
				// the broadcast is dropped.
				BluetoothWriter writer = WittiBLEManager.getInstance().getNotificationGattWrapper();
				if(writer == null) return;
				BluetoothGattCharacteristic mCharacteristic = writer.getF3UUID();
				if(mCharacteristic == null) return;
				onNotification(notification, mCharacteristic, writer);
			}catch(Exception e){
				RLog.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
		
	}
	
}
