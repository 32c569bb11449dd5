/*
 * Static lookup tables that map notification sources to tags, display names, icons and package
 * names, in two index-aligned groups: five system sources and 22 third-party apps. Lookups convert
 * between tag and package by finding an index in one array or map and reading the same index from
 * another, returning "" when nothing matches; system packages also map to a two-byte command.
 */
package com.zenlatro.notti;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public class AppsInfo {
	/**
	 * The four Sys arrays are parallel: index i in each describes the same source, and i is also
	 * the value SysAppIdsMap stores for its packages.
	 */
	public static String[] SysAppTags = new String[]{"mms","phone","misscall","mail","calendar"};
	public static int[] SysAppNameRes =  new int[]{R.string.smsimessage,R.string.incomingcall,R.string.missedcall,R.string.mail,R.string.calendar};
	public static int[] SysAppNottiIcons =  new int[]{R.drawable.btn_mobilesms,R.drawable.btn_phone, R.drawable.btn_misscall, R.drawable.btn_email, R.drawable.btn_calendar};
	public static int[] SysAppIcons = new int[]{R.drawable.mobilesmsicon,R.drawable.phoneicon, R.drawable.misscallicon,R.drawable.emailicon,R.drawable.canlendaricon};
	/**
	 * Two packages share index 3, so both resolve to the "mail" tag; com.google.android.gm also
	 * appears in OtherAppIds, where getOtherAppTag resolves it to "Gmail" instead.
	 */
	public static Map<String,Integer> SysAppIdsMap = new HashMap<String, Integer>(){
		{
			put("com.android.mms", 0);
			put("com.android.phone", 1);
			put("com.android.misscall", 2);
			put("com.google.android.gm", 3);
			put("com.samsung.android.email.provider", 3);
			put("com.android.calendar", 4);
		}
	};
	
	/**
	 * Parallel by index with OtherAppNames, OtherAppIcons, OtherAppNottiIcons and OtherAppIds; all
	 * five hold 22 entries, and Tags and Names hold the same strings.
	 */
	public static String[] OtherAppTags = new String[]{"Facebook","Twitter","Whatsapp","Wechat","Facebook Messenger","QQ","Line","Weibo","Skype","Google+","Instagram","Viber","IFTTT","Hangouts","Kakaotalk","Telegram","Snapchat","Outlook","Tasker","Kik","Slack","Gmail"};
	public static String[] OtherAppNames = new String[]{"Facebook","Twitter","Whatsapp","Wechat","Facebook Messenger","QQ","Line","Weibo","Skype","Google+","Instagram","Viber","IFTTT","Hangouts","Kakaotalk","Telegram","Snapchat","Outlook","Tasker","Kik","Slack","Gmail"};
	public static int[] OtherAppIcons = new int[]{R.drawable.facebookicon,R.drawable.twittericon, R.drawable.whatsappicon, R.drawable.wechaticon, R.drawable.facebookmsnicon, R.drawable.qqicon,R.drawable.lineicon,R.drawable.weiboicon,R.drawable.skypeicon,R.drawable.googleicon,R.drawable.instagramicon,R.drawable.vibericon,R.drawable.ifttticon,R.drawable.hangoutsn,R.drawable.kakaotalkn,R.drawable.telegramn,R.drawable.snapchatn,R.drawable.outlookn,R.drawable.taskern,R.drawable.kikn,R.drawable.slackn,R.drawable.gmailn};
	public static int[] OtherAppNottiIcons = new int[]{R.drawable.btn_facebook, R.drawable.btn_twitter, R.drawable.btn_whatsapp, R.drawable.btn_wechat, R.drawable.btn_facebookmsn, R.drawable.btn_qq, R.drawable.btn_line, R.drawable.btn_weibo, R.drawable.btn_skype, R.drawable.btn_google, R.drawable.btn_instagram, R.drawable.btn_viber, R.drawable.btn_ifttt, R.drawable.btn_hangout, R.drawable.btn_kakaotalk, R.drawable.btn_telegram, R.drawable.btn_snapchat, R.drawable.btn_outlook, R.drawable.btn_tasker, R.drawable.btn_kik, R.drawable.btn_slack, R.drawable.btn_gmail};
	public static String[] OtherAppIds = new String[]{"com.facebook.katana","com.twitter.android","com.whatsapp", "com.tencent.mm", "com.facebook.orca", "com.tencent.mobileqq", "jp.naver.line.android","com.sina.weibo", "com.skype.raider", "com.google.android.apps.plus", "com.instagram.android", "com.viber.voip", "com.ifttt.ifttt", "com.google.android.talk", "com.kakao.talk", "org.telegram.messenger","com.snapchat.android","com.microsoft.office.outlook","net.dinglisch.android.taskerm","kik.android","com.Slack","com.google.android.gm"};
	
	/**
	 * Returns the stored index, or -1 when the package is not a key.
	 */
	private static int indexOfSysAppId(String id) {
		if (SysAppIdsMap.containsKey(id)) {
			return SysAppIdsMap.get(id);
		}
		return -1;
	}
	/**
	 * The package that SysAppIdsMap files under the tag; for "mail", one of its two packages.
	 * Returns "" when the tag is not in SysAppTags.
	 */
	public static String getSysAppId(String tag){
		// Scans the map entries for the tag's index; an unknown tag gives -1, which no entry
		// holds, so the loop falls through.
		int index = indexOf(SysAppTags, tag);
		for (Map.Entry<String, Integer> entry : SysAppIdsMap.entrySet()) {
			if (entry.getValue() == index) {
				return entry.getKey();
			}
		}
		return "";
	}
	public static String getSysAppTag(String id) {
		int index = indexOfSysAppId(id);
		return index>-1?SysAppTags[index]:"";
	}
	/**
	 * Chooses a two-byte command by the package's system index, so both mail packages share the
	 * case-3 command; a package outside SysAppIdsMap yields null, which callers must check.
	 */
	public static byte[] getSysAppNotificationCmd(String id) {
		switch (indexOfSysAppId(id)) {
		case 0:
			return new byte[]{0, 0x01};
		case 1:
			return new byte[]{1, 0x00};
		case 2:
			return new byte[]{4, 0x00};
		case 3:
			return new byte[]{2, 0x00};
		case 4:
			return new byte[]{8, 0x00};
		}
		return null;
	}
	
	public static String getOtherAppId(String tag){
		int index = indexOf(OtherAppTags, tag);
		return index>-1?OtherAppIds[index]:"";
	}
	public static String getOtherAppTag(String id){
		int index = indexOf(OtherAppIds, id);
		return index>-1?OtherAppTags[index]:"";
	}
	
	/**
	 * Linear scan returning the first equal element's index, or -1; matching is case-sensitive, so
	 * "gmail" does not find "Gmail".
	 */
	private static int indexOf(String[] list,String value){
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Prefixes "#" when absent so both "FF0000" and "#FF0000" parse; Color.parseColor throws
	 * IllegalArgumentException on text it cannot parse.
	 */
	private static int toColor(String colorString) {
		if (!colorString.startsWith("#")) {
			colorString = "#" + colorString;
		}
		return Color.parseColor(colorString);
	}
}
