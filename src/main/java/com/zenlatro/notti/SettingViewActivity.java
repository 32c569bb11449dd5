/*
 * Settings screen for one device, bound to the running SingleMainActivity, which holds the
 * device's NottiInfo and applies changes to it. initView looks up that activity, fills in the
 * color box, device name and light-flash row, and sends taps through onClick to dialogs. Each
 * dialog's callback writes the new value back through the main activity and then refreshes the
 * matching view. The website and email rows start external intents from the main activity.
 */
package com.zenlatro.notti;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlatro.utils.Utils;
import com.zenlatro.view.ChangeColorDialog;
import com.zenlatro.view.ChangeNameDialog;
import com.zenlatro.view.ColorBoxView;
import com.zenlatro.view.SetNotificationFlashDlg;
import com.zenlatro.widget.WittiAlert;
import com.zenlatro.witti.MyActivity;

public class SettingViewActivity extends MyActivity implements
		OnClickListener {
	/**
	 * Every handler below dereferences this without a check, which is only valid because initView
	 * finishes the screen when it is null.
	 */
	private SingleMainActivity mActivity;
	@Override
	protected void initView() {
		super.initView();	
		mActivity = SingleMainActivity.getActivity();
		// With no running main activity there is no device state to show, so the screen closes
		// before any layout is inflated, and the return stops the later lines from dereferencing
		// null.
		if(mActivity==null) {
			Toast.makeText(this, "Please restart app", Toast.LENGTH_SHORT).show();
			finish();
			return ;
		}
		
		setContentView(R.layout.settinglistview);
		mCBView = (ColorBoxView) findViewById(R.id.set_cbv);

		if (Utils.isEmptyString("DefaultOnColor")) {
			mCBView.setBoxColor(Color.GREEN);
		} else {
			mCBView.setBoxColor(mActivity.getNottiInfo().getOnColor());
			Log.d("have On color", " aready");
		}
		mCBView.setOnClickListener(this);
		findViewById(R.id.settingback).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						hide();
					}
				});
		findViewById(R.id.domain).setOnClickListener(this);
		findViewById(R.id.email).setOnClickListener(this);

		nameText = (TextView) findViewById(R.id.name);
		nameText.setText(mActivity.getDeviceName());
		nameText.setOnClickListener(this);
		
		notificationLight = (TextView)findViewById(R.id.notificaionLightFlash);
		notificationLight.setOnClickListener(this);

		// The flash row is only made visible for the newer device version, but its text is still
		// filled in below either way.
		if(mActivity.isNewNottiVersion()) {
			findViewById(R.id.notificationRow).setVisibility(View.VISIBLE);	
		} else {
			findViewById(R.id.notificationRow).setVisibility(View.GONE);	
		}
		
		showNotificationFlashInfo();
	}

	private TextView nameText;

	private ColorBoxView mCBView;
	private TextView notificationLight;

	@Override
	public void onClick(View v) {
		// Single dispatcher for every row registered with this listener; the back button has its
		// own listener and never reaches here.
		switch (v.getId()) {
		case R.id.set_cbv:
			Log.d("Colorbox", " Clicked");
			showChangeColorAlert();
			break;
		case R.id.name:
			Log.d("Name text is", " Click");
			showChangeNameAlert();
			break;
		case R.id.notificaionLightFlash:
			Log.d("Notification light", " Click");
			showNotificationFlashAlert();
			break;
		case R.id.domain:
			openWebsite();
			break;
		case R.id.email:
			openEmail();
			break;
		}
	}

	private void showChangeColorAlert() {
		new ChangeColorDialog(this, mActivity.getNottiInfo(), new ChangeColorDialog.Callback() {
			
			@Override
			public void onUpdateColor(int color) {
				// The preview box, the stored NottiInfo and then the physical light are all
				// updated with the same chosen color.
				mCBView.setBoxColor(color);
				mActivity.getNottiInfo().setOnColor(color);
				
				mActivity.setLightOnColor(color);
				
			}
		}).show();
	}

	private void showChangeNameAlert() {
		if (mActivity.getNottiInfo().isEditNameAlertIgnored()) {
			changeName();
		} else {
			// Both options go on to the name dialog; option 0 also sets the ignore flag, so later
			// taps skip this alert through the check above.
			new WittiAlert(this, getString(R.string.paringalerttitle),
					getString(R.string.paringsettingmsg),
					new String[] { getString(R.string.Dontshowagain),
							getString(R.string.ok) }, true,
					new WittiAlert.Callback() {

						@Override
						public void onOption(int which) {							
							switch (which) {
							case 0:
								mActivity.getNottiInfo()
										.setEditNameAlertIgnored(true);
								break;
							}
							changeName();
						}
					}).show();
		}
	}

	private void changeName() {
		new ChangeNameDialog(this, nameText.getText()
				.toString(), new ChangeNameDialog.Callback() {

			@Override
			public void onChangeName(String name) {
				// changeName reads its initial text from this label, so setting it here makes the
				// next dialog open prefilled with the new name.
				nameText.setText(name);				
				mActivity.changeDeviceName(name);			}
		}).show();
	}
	
	private void showNotificationFlashAlert() {
		new SetNotificationFlashDlg(this, mActivity.getNottiInfo(), new SetNotificationFlashDlg.Callback() {
			
			@Override
			public void onUpdateNotificationFlash(int flashTimes, boolean steadyOn) {
				mActivity.updateNotificationFlash(flashTimes, steadyOn);
				// The label is rebuilt from NottiInfo after the update, so it shows whatever
				// values the main activity stored.
				showNotificationFlashInfo();
			}
		}).show();
	}
	
		
	private void showNotificationFlashInfo() {
		NottiInfo nottiInfo = mActivity.getNottiInfo();
		int flashTimes = nottiInfo.getNotificationFlashTimes();
		boolean steadyOn = nottiInfo.isNotificationSteadyOn();
		String  text;
		// 255 flash times means the light stays on permanently
		if(flashTimes==255) {
			notificationLight.setText(R.string.notification_light_always_on);
		} else {
			// For example, 3 flashes with steadyOn true gives the flash text formatted with 3 plus
			// the stay suffix, while steadyOn false appends the return suffix instead.
			text = mActivity.getString(R.string.notification_light_flash_s, flashTimes);
			if(steadyOn) {
				text +=mActivity.getString(R.string.notification_light_stay);
			} else {
				text +=mActivity.getString(R.string.notification_light_return);	
			}
			notificationLight.setText(text);
		}
	}

	private void hide() {
		finish();
	}

	
	private void openWebsite() {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://www.vendor.example"));
		// The intent is started from the main activity's context rather than this one.
		mActivity.startActivity(i);

	}

	private void openEmail() {
		// ACTION_SENDTO with a mailto URI limits the handlers to apps that can send email.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:support@vendor.example"));		
		mActivity.startActivity(emailIntent);
	}

}
