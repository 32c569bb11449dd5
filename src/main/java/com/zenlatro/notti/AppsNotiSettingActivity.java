/*
 * Screen for choosing which system and third-party sources raise notifications and what light
 * color each uses. A two-group expandable list shows one row per AppsInfo entry, seeded from the
 * current NottiInfo, with a switch and a color box, while the picker and brightness bar preview
 * their blend through SingleMainActivity. Tapping a color box stores the current blend into that
 * row's model; OK allows at most four third-party apps, saves colors and selections to NottiInfo,
 * sends colors slot by slot and finishes with RESULT_OK.
 */
package com.zenlatro.notti;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlatro.utils.Utils;
import com.zenlatro.view.ColorBoxView;
import com.zenlatro.view.ColorPick2View;
import com.zenlatro.view.ColorPickView;
import com.zenlatro.view.UISwitchButton;
import com.zenlatro.witti.MyActivity;

import java.util.ArrayList;
import java.util.List;

public class AppsNotiSettingActivity extends MyActivity implements SeekBar.OnSeekBarChangeListener{
	/**
	 * Taken from SingleMainActivity.getActivity() in initView; every preview and color send goes
	 * through it, so it must be non-null when the picker, bar or OK is used.
	 */
	private SingleMainActivity mActivity;
	private ColorPick2View mCPView;
	private SeekBar mSeekBar;
	private int mProgress;
	private ColorBoxView mCBView;
	
	private ExpandableListView appListView;
	private List<AppModel> sysAppModels,otherAppModels;
	/**
	 * Index 0 holds the system models and index 1 the third-party ones; the adapter's group order
	 * and titles depend on this.
	 */
	private List[] appModelGroups = new List[2];
	private AppsExpandableListAdapter appsExpandableListAdapter;
	private NottiInfo nottiInfo;
	
	/**
	 * Static, so the last picked color and brightness carry over to the next opening of this
	 * screen; mPer starts at 0, which leaves a color unchanged.
	 */
	private static int mColor = Color.RED;
	private static float mPer = 0.0f;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void initView() {
		super.initView();
		mActivity = SingleMainActivity.getActivity();
		setContentView(R.layout.apps_noti_setting_view);
		mCPView = (ColorPick2View)findViewById(R.id.notify_cp);
		mSeekBar = (SeekBar)findViewById(R.id.light_seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		
		appListView = (ExpandableListView)findViewById(R.id.appListView);
		loadAppsInfo();
		
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkappsnotificationsetting();
			}
		});
		
		mCPView.setOnColorChangedListener(new ColorPickView.OnColorChangedListener() {
			@Override
			public void onColorChange(int color) {
				mColor = color;
				mActivity.sendNottiColor(setColorLight(color, getPerLight()));
			}
		});
	}
	private void hide() {
		finish();
	}
	/**
	 * Builds one AppModel per AppsInfo entry, taking its color by the same index from NottiInfo's
	 * color lists, which must hold at least as many entries as the AppsInfo arrays.
	 */
	private void loadAppsInfo() {
		nottiInfo = NottiInfo.getCurNottiInfo();
		appModelGroups[0] = sysAppModels = new ArrayList<AppModel>();
		appModelGroups[1] = otherAppModels = new ArrayList<AppModel>();
		for (int i = 0; i < AppsInfo.SysAppTags.length; i++) {//To get System Info.
			sysAppModels.add(new AppModel(AppsInfo.SysAppIcons[i], AppsInfo.SysAppTags[i],getString(AppsInfo.SysAppNameRes[i]),nottiInfo.getSystemColors().get(i),nottiInfo.isAppNotificationOn(AppsInfo.SysAppTags[i])));
		}
		for (int i = 0; i < AppsInfo.OtherAppIcons.length; i++) {//To get User Info.
			otherAppModels.add(new AppModel(AppsInfo.OtherAppIcons[i], AppsInfo.OtherAppTags[i],AppsInfo.OtherAppNames[i],nottiInfo.getOtherColors().get(i),nottiInfo.isAppNotificationOn(AppsInfo.OtherAppTags[i])));
		}
		
		/*	Call ExpandableList Adapter */
		appsExpandableListAdapter = new AppsExpandableListAdapter();
		appListView.setAdapter(appsExpandableListAdapter);
		appListView.expandGroup(0);
		appListView.expandGroup(1);
		// Both groups start expanded, and returning true consumes group taps so neither can be
		// collapsed.
		appListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
				return true;
			}
		});
	}
	
	/**
	 * Slot codes sent with each color: sysByte by position in SysAppTags, thirdByte in order of
	 * checked third-party apps, which is why at most four of those may be on.
	 */
	byte[] thirdByte = new byte[]{0x18,0x1c,0x20,0x24};
	byte[] sysByte = new byte[]{0x28,8,16,12,20};
	
	/**
	 * Counts checked third-party apps; five or more shows a toast and stops before anything is
	 * sent, keeping thirdByte's four slots enough.
	 */
	private void checkappsnotificationsetting() {
		int count = 0;
		
		List<String> selectNotiList = new ArrayList<String>();
		for (AppModel model : otherAppModels) {
			nottiInfo.saveOtherColor(model.noticolor);
			if (model.isChecked) {
				selectNotiList.add(model.tag);
				count ++;
			}
		}
		if (count>4) {
			Toast.makeText(this, R.string.selectpopup, Toast.LENGTH_SHORT).show();
			return;
		}
		setAppsNotification();
	}
	
	private void setAppsNotification() {
		List<String> systemSelectNotiList = new ArrayList<String>();
		List<String> otherSelectNotiList = new ArrayList<String>();
		
		// clearappcolor runs before the loops below save every model's color again in list order,
		// and autoturnonNotification runs before any color is sent.
		nottiInfo.clearappcolor();
		mActivity.autoturnonNotification();
		
		int count = 0;
		// Every system source gets its color sent, checked or not; count walks sysByte, whose five
		// entries match the five system models.
		for (AppModel model : sysAppModels) {
			nottiInfo.saveSysColor(model.noticolor);
			mActivity.sendChangeNotifyColor(model.noticolor, sysByte[count++]);
			if (model.isChecked) {
				systemSelectNotiList.add(model.tag);
			}
		}
		
		count = 0;
		// Only checked third-party apps take a slot, so with the 2nd and 7th checked they receive
		// thirdByte[0] and thirdByte[1]; all their colors are still saved.
		for (AppModel model : otherAppModels) {
			nottiInfo.saveOtherColor(model.noticolor);
			if (model.isChecked) {
				mActivity.sendChangeNotifyColor(model.noticolor, thirdByte[count++]);	
				otherSelectNotiList.add(model.tag);
			}
		}
		
		if (otherSelectNotiList.size()>4) {
			Toast.makeText(this, R.string.selectpopup, Toast.LENGTH_SHORT).show();
			return;
		}
		
		nottiInfo.saveSysAppsNotificationSetting(systemSelectNotiList);
		nottiInfo.saveOtherAppsNotificationSetting(otherSelectNotiList);
		setResult(RESULT_OK,new Intent(this, SingleMainActivity.class));
		finish();
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		// Inverts the bar: progress 0 gives per 1.0 and progress 255 gives per 0, which leaves the
		// color unchanged; the blend is previewed at once.
		mProgress = 255 - progress;
		Log.d("DEBUG", "Progress is: "+progress);
		setPerLight(mProgress/255.0f);
		mActivity.sendNottiColor(setColorLight(getColor(), getPerLight()));
	}
	public static int getColor(){
		return mColor;
	}
	public static void setColor(int color){
		mColor = color;
	}
	public static float getPerLight(){
		return mPer;
	}
	public static void setPerLight(float per){
		mPer = per;
	}
	
	/**
	 * Non-positive per moves each channel toward 255 by (255 − c)·|per|; positive per scales each
	 * channel by 1 − per. Example: red 200 at per 0.5 becomes 100, at per 1 becomes 0, and at per
	 * −0.5 becomes 227.
	 */
	public int setColorLight(int color, float per){
		int red,green,blue; 
		
		if(per <=0.0){//Lux per : - ~ 0
			red = (int)(Color.red(color)-(255-Color.red(color))*per);
			green = (int)(Color.green(color)-(255-Color.green(color))*per);
			blue = (int)(Color.blue(color)-(255-Color.blue(color))*per);
			
		}else{//Lux per : ~1
			per = 1.0f- per;
			red = (int)(Color.red(color)*per);
			green = (int)(Color.green(color)*per);
			blue = (int)(Color.blue(color)*per);
		}
		return Color.rgb(red,green,blue);
	}
	public static byte intToByte(int ch)
	{
	    // Keeps the low eight bits as a signed byte, e.g. 300 becomes 44 and 200 becomes −56.
	    return (byte)(ch & 0x000000FF);
	}
	
	/**
	 * Mutable row state: the switch writes isChecked, the color box writes noticolor, and OK reads
	 * both.
	 */
	private class AppModel {
		int iconId;
		String tag;
		String name;
		int noticolor;
		boolean isChecked;
		
		public AppModel(int iconId , String tag, String name,int noticolor,boolean isChecked) {
			this.iconId = iconId;
			this.tag = tag;
			this.name = name;
			this.noticolor = noticolor;
			this.isChecked = isChecked;
		}
	} 
	private class AppsExpandableListAdapter extends BaseExpandableListAdapter {
		@Override
		public View getChildView(final int groupPosition,final int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			View view;
			if (convertView!=null) {
				view = convertView;
			}else{
				// The switch listener is attached only when a row is inflated; it reads its model
				// from the button's tag, so a recycled row updates whichever model it is bound to
				// now.
				view = LayoutInflater.from(AppsNotiSettingActivity.this).inflate(R.layout.app_noti_cell, null);
				Utils.changeFonts((ViewGroup)view, AppsNotiSettingActivity.this);
				((UISwitchButton)view.findViewById(R.id.isChecked))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AppModel model = (AppModel) buttonView.getTag();
						model.isChecked = isChecked;
					}
				});
			}
			final AppModel model = (AppModel) getChild(groupPosition, childPosition);
			((ImageView)view.findViewById(R.id.icon)).setImageResource(model.iconId);
			((TextView)view.findViewById(R.id.appName)).setText(model.name);
			((UISwitchButton)view.findViewById(R.id.isChecked)).setTag(model);
			((UISwitchButton)view.findViewById(R.id.isChecked)).setChecked(model.isChecked);
			((ColorBoxView)view.findViewById(R.id.color_box)).setBoxColor(model.noticolor);
			((ColorBoxView)view.findViewById(R.id.color_box)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int noticolor = setColorLight(getColor(),getPerLight());
					model.noticolor = noticolor;
					((ColorBoxView)v).setBoxColor(noticolor);
				}
			});
			return view;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			View view;
			if (convertView!=null) {
				view = convertView;
			}else{
				view = LayoutInflater.from(AppsNotiSettingActivity.this).inflate(R.layout.app_group_title, null);
				Utils.changeFonts((ViewGroup)view, AppsNotiSettingActivity.this);
			}
			String title = (String) getGroup(groupPosition);
			((TextView)view.findViewById(R.id.groupName)).setText(title);
			return view;
		}
		
		@Override
		public int getGroupCount() {
			return appModelGroups.length;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			return appModelGroups[groupPosition].size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Group 0 is titled as system apps and any other index as third-party, matching the
			// order in appModelGroups.
			return  groupPosition==0 ? getString(R.string.systemapps):getString(R.string.thirdpartapps);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return appModelGroups[groupPosition].get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}
}
