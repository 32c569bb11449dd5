/*
 * Shows the notification on/off switch and a row of icons for the apps whose notifications are
 * enabled. initView binds the switch to the state kept in the activity's NottiInfo. Each onResume
 * rebuilds the app models from the AppsInfo tables and gathers the icon and colour of each enabled
 * app into two parallel lists. refreshNottiicons turns those lists into bordered ColorTextViews in
 * the bottom row, and the customize button opens the activity's per-app settings view.
 */
package com.zenlatro.notti;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zenlatro.database.BluetoothDB;
import com.zenlatro.view.ColorTextView;
import com.zenlatro.view.UISwitchButton;

import java.util.ArrayList;
import java.util.List;

public class NotificationFragment extends MyFragment implements
		View.OnClickListener {

	private final static String TAG = NotificationFragment.class.getName();

	private boolean mIsEdit = false;

	private List<AppModel> sysAppModels;
	private List<AppModel> otherAppModels;
	/**
	 * Holds the system-app list at index 0 and the other-app list at index 1; both are replaced on
	 * each load.
	 */
	private List[] appModelGroups = new List[2];

	private ImageButton mCustomizeBtn;

	private LinearLayout topLL;

	private LinearLayout bottomLL;

	private static boolean tagOneOnly = false;

	private NottiInfo nottiInfo;

	private ColorTextView[] mBtns;

	public UISwitchButton Notifyswitch;

	/**
	 * Drawable ids of the enabled apps' icons; entry i pairs with entry i of notiycolorList.
	 */
	ArrayList notiyappList = new ArrayList();

	/**
	 * Border colours stored as Integer, in the same order as notiyappList.
	 */
	ArrayList notiycolorList = new ArrayList();

	private BluetoothDB db;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.fragment_notification, container, false);
	}

	@Override
	protected void initView() {
		super.initView();
		db = new BluetoothDB(mActivity);
		notiyappList.clear();
		db.getConnectList();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		topLL = (LinearLayout) mActivity
				.findViewById(R.id.ll_conditions);
		// Both rows are made at least as wide as the screen.
		topLL.setMinimumWidth(dm.widthPixels);
		bottomLL = (LinearLayout) mActivity
				.findViewById(R.id.ll_conditions_bottom);
		bottomLL.setMinimumWidth(dm.widthPixels);

		mCustomizeBtn = (ImageButton) mActivity
				.findViewById(R.id.notify_customize_btn);
		mCustomizeBtn.setOnClickListener(this);
		Notifyswitch = (UISwitchButton) mActivity
				.findViewById(R.id.autoconnect_sbtn);
		// The switch is set from the stored state before its listener is attached, so this
		// setChecked does not trigger toggleNotification.
		boolean notificationon = mActivity.getNottiInfo().isNotificationOn();
		if (notificationon) {
			Log.d("Notification is  ", "true");
			Notifyswitch.setChecked(true);

		} else {
			Notifyswitch.setChecked(false);
			Log.d("Notification is  ", "false");
		}
		Notifyswitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						toggleNotification();
					}
				});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume, so the icons follow the current NottiInfo each time the
		// fragment is shown.
		loadAppsInfo();
	}

	/**
	 * Must run before each rebuild, or icons from the previous load would stay beside the new
	 * ones.
	 */
	public void resetnotiicon() {
		notiyappList.clear();
		notiycolorList.clear();
		bottomLL.removeAllViews();
	}

	private void loadAppsInfo() {
		resetnotiicon();
		nottiInfo = NottiInfo.getCurNottiInfo();

		appModelGroups[0] = sysAppModels = new ArrayList<AppModel>();
		appModelGroups[1] = otherAppModels = new ArrayList<AppModel>();

		// System apps are walked by the length of SysAppTags, and colour i comes from
		// getSystemColors, so these tables must match index for index.
		for (int i = 0; i < AppsInfo.SysAppTags.length; i++) {
			sysAppModels.add(new AppModel(AppsInfo.SysAppIcons[i],
					AppsInfo.SysAppTags[i], getString(AppsInfo.SysAppNameRes[i]), nottiInfo
							.isAppNotificationOn(AppsInfo.SysAppTags[i])));
			boolean sysapp = nottiInfo
					.isAppNotificationOn(AppsInfo.SysAppTags[i]);
			if (sysapp) {
				notiyappList.add(AppsInfo.SysAppNottiIcons[i]);
				notiycolorList.add(nottiInfo.getSystemColors().get(i));
			}
		}
		// Other apps are walked by the length of OtherAppIcons, so the tag, name, icon and colour
		// tables must be at least that long.
		for (int i = 0; i < AppsInfo.OtherAppIcons.length; i++) {
			otherAppModels.add(new AppModel(AppsInfo.OtherAppIcons[i],
					AppsInfo.OtherAppTags[i], AppsInfo.OtherAppNames[i], nottiInfo
							.isAppNotificationOn(AppsInfo.OtherAppTags[i])));
			boolean otherapp = nottiInfo
					.isAppNotificationOn(AppsInfo.OtherAppTags[i]);
			if (otherapp) {
				notiyappList.add(AppsInfo.OtherAppNottiIcons[i]);
				notiycolorList.add(nottiInfo.getOtherColors().get(i));
			}
		}
		refreshNottiicons();
	}

	/**
	 * Adds one view per enabled app in the order collected: with two system apps and one other app
	 * enabled, the row gets three icons, system ones first. Margins are 3 px on the left and 10 px
	 * on the right.
	 */
	private void refreshNottiicons() {
		Log.d("refreshNottiions", "true");
		mBtns = new ColorTextView[notiyappList.size()];
		for (int i = 0; i < notiyappList.size(); i++) {

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(3, 0, 10, 0);
			mBtns[i] = new ColorTextView(mActivity);
			mBtns[i].setLayoutParams(params);
			mBtns[i].setBorderColor((Integer) notiycolorList.get(i));
			int iconId = (Integer) notiyappList.get(i);
			mBtns[i].setBackgroundResource(iconId);
			bottomLL.addView(mBtns[i]);

		}
	}

	private class AppModel {
		int iconId;
		String tag;
		String name;
		boolean isChecked;

		public AppModel(int iconId, String tag, String name, boolean isChecked) {
			super();
			this.iconId = iconId;
			this.tag = tag;
			this.name = name;
			this.isChecked = isChecked;
		}
	}

	public void checkappid(int id) {
	}

	/**
	 * Flips the stored flag through the activity, then sets the switch from the stored value so
	 * the two always agree.
	 */
	public void toggleNotification() {

		mActivity.setNotificationOn(!mActivity.getNottiInfo().isNotificationOn());
		showNotificationOnOff();
	}

	private void showNotificationOnOff() {
		boolean notificationon = mActivity.getNottiInfo().isNotificationOn();
		Notifyswitch.setChecked(notificationon);
		Log.d("Notification is  ", notificationon + "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notify_customize_btn:
			Log.d("Edit button", " pressed");
			
			mActivity.showAppsNotiSettingView();
			break;
		default:
			break;
		}

	}
}
