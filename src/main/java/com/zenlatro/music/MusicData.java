/*
 * Plain song record with public fields, plus one static list that any code can set and read
 * process-wide.
 */
package com.zenlatro.music;

import java.util.List;

public class MusicData{
	public int id;
	public String title;
	public String artist;
	public String url;
	public int album_id;
	
	private static List<MusicData> mDataList;
	public static void setMusicList(List<MusicData> datalist){
		mDataList = datalist;
	}
	public static List<MusicData> getMusicList(){
		return mDataList;
	}
}
