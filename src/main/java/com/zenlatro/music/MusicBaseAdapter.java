/*
 * Binds a list of MusicData titles to list rows, each with a checkbox whose state lives in a
 * boolean array parallel to the list rather than in the views, so recycled rows show the right
 * state. Callers change that state through setItemChecked or setItemChange and read it with
 * getItemChecked; nothing here refreshes the views after such a change.
 */
package com.zenlatro.music;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenlatro.notti.R;
import com.zenlatro.utils.Utils;

import java.util.List;

public class MusicBaseAdapter extends BaseAdapter {
	private List<MusicData> mDataList;
	private Context mContext;

	/**
	 * Sized once from the list in the constructor, so positions past that size throw if the list
	 * later grows.
	 */
	private boolean[] selectList;
	
	public MusicBaseAdapter(Context context, List<MusicData> dataList){
		this.mContext = context;
		this.mDataList = dataList;
		selectList = new boolean[mDataList.size()];
		for (int i = 0; i < selectList.length; i++) {
			selectList[i] = false;
		}
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public MusicData getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView==null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.item_music, parent,false);
			// The context must be an Activity, since it is cast here for the font change.
			Utils.changeFonts((ViewGroup) convertView,(Activity)mContext);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.musiclist_title_tv);
			holder.checkbox = (CheckBox)convertView.findViewById(R.id.musiclist_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(mDataList.get(position).title);
		// The checkbox is reset from selectList on every bind, including reused rows, so a stale
		// view state never shows.
		holder.checkbox.setChecked(selectList[position]);
		return convertView;
	}
	private class ViewHolder {
		TextView title;
		CheckBox checkbox;
	}
	
	public void setItemChecked(int position,boolean check){
		selectList[position] = check;
	}
	public void setItemChange(int position){
		selectList[position] = !selectList[position];
	}
	public boolean getItemChecked(int position) {
		return selectList[position];
	}
}
