/*
 * Lets the user pick tracks from the device's audio library and hands the choice back through
 * MusicData. initData reads every row of the external MediaStore audio table, sorted by title key,
 * into MusicData objects and shows them in a MusicBaseAdapter. Taps and the select-all button
 * change which rows are checked, and the done button stores the checked tracks as the shared list
 * and finishes with RESULT_OK.
 */
package com.zenlatro.notti;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zenlatro.music.MusicBaseAdapter;
import com.zenlatro.music.MusicData;
import com.zenlatro.witti.MyActivity;

import java.util.ArrayList;
import java.util.List;

public class MusicListActivity extends MyActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView mListView;
	private MusicBaseAdapter mAdapter;
	private List<MusicData> mDataList;

	@Override
	protected void initView() {
		super.initView();

		setContentView(R.layout.activity_musiclist);

		mListView = (ListView) findViewById(R.id.music_list);
		mListView.setOnItemClickListener(this);

		Button doneBtn = (Button) findViewById(R.id.music_done_btn);
		Button selectAllBtn = (Button) findViewById(R.id.music_selectall_btn);
		doneBtn.setOnClickListener(this);
		selectAllBtn.setOnClickListener(this);
		
	}

	@Override
	protected void initData() {
		super.initData();

		mDataList = new ArrayList<MusicData>();
		
		// A null cursor leaves the list empty; getColumnIndexOrThrow throws if a column is missing
		// from the result.
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
				MediaStore.Audio.Media.TITLE_KEY);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				MusicData data = new MusicData();
				data.id = cursor.getInt(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
				data.title = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				data.artist = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				data.url = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				data.album_id = cursor.getInt(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
				mDataList.add(data);
			}
			cursor.close();
		}
		setData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.music_done_btn:
			// Collects checked rows in list order; with none checked, an empty list is still
			// stored and the activity still finishes with RESULT_OK.
			List<MusicData> list = new ArrayList<MusicData>();

		    for (int i = 0; i < mDataList.size(); i++) {  
		        //遍历列表中的每项  
		        if (mAdapter.getItemChecked(i)) {
		            //判断当前项是否被选中  
		        	list.add(mAdapter.getItem(i));
		            //将选中的项加入集合中去
		        }  
		    }
		    MusicData.setMusicList(list);
		    setResult(RESULT_OK, new Intent());
		    finish();
			break;
		case R.id.music_selectall_btn:
			selectAll();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter keeps the checked state, so it is told the tapped position and then redrawn.
		mAdapter.setItemChange(position);
		mAdapter.notifyDataSetChanged();
	}

	private void setData() {
		mAdapter = new MusicBaseAdapter(this, mDataList);
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * Checks every row the adapter holds; rows that are already checked stay checked.
	 */
	private void selectAll() {
		for(int i=0 ;i<mAdapter.getCount();i++){
			mAdapter.setItemChecked(i, true);
		}
		mAdapter.notifyDataSetChanged();
	}

}
