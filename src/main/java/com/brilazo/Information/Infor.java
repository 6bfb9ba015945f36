/*
 * Holds app-wide static state: server base strings, screen size, session values, sign-up flags and
 * error info, plus helpers that build styled name lines and discount summaries. Cookie, user id
 * and user name are cached in static fields and lazily loaded from the "SetCookie" shared
 * preferences whenever the cached copy is empty, so a value given to a setter wins until
 * clearnUserInfo resets it. The setters only change memory and never write those keys, while
 * removeCookie and clearnUserInfo delete them from storage. The list adapters call getUserTextView
 * to render user names with event text.
 */
package com.brilazo.Information;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.brilazo.collection.StringUtils;
import com.brilazo.mobi.AppContext;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Infor {
	public static String URL = "http://travelapp.example/api2/";
	public static String PIC_URL = "http://travelapp.example";
	public static String client_id = "2";
	public static String version = "1.5.9";
	public static int windowHeight;
	public static int windowWidth;
	private static String cookie;
	private static String user_id;
	private static String userName;
	private static boolean isRegist;
	private static boolean isUser;
	private static boolean islogin;
	private static String error_code;
	private static String error_text;
	private static String url;
	private static String tel_num;
	private static boolean isCheckCode;
	private static boolean isCodeRight;

	public static String getUserName() {

		// An empty cached value triggers a read from preferences; if the stored value is also
		// missing, the default "" leaves the field empty, so every later call reads preferences
		// again.
		if(StringUtils.isEmpty(userName)){
			userName = (AppContext.myApplication.getSharedPreferences(
					"SetCookie", Context.MODE_PRIVATE)).getString("userName",
					"");
		}

		return userName;
	}

	public static void setUserName(String userName) {
		Infor.userName = userName;
	}

	public static String getCookie() {
		if(StringUtils.isEmpty(cookie)){
			cookie = (AppContext.myApplication.getSharedPreferences("SetCookie",
					Context.MODE_PRIVATE)).getString("cookie", "");
		}
		return cookie;
	}

	public static void setCookie(String cookie) {
		Infor.cookie = cookie;
	}

	/**
	 * Only the stored key is removed; the static cookie field keeps its value, so getCookie keeps
	 * returning it until setCookie or clearnUserInfo replaces it.
	 */
	public static void removeCookie() {
		SharedPreferences info = AppContext.myApplication
				.getSharedPreferences("SetCookie", Context.MODE_PRIVATE);
		// commit writes synchronously on the calling thread; its boolean result is ignored.
		info.edit().remove("cookie").commit();
	}

	public static String getUser_id() {
		if(StringUtils.isEmpty(user_id)){
			user_id = (AppContext.myApplication.getSharedPreferences("SetCookie",
					Context.MODE_PRIVATE)).getString("userId", "");
		}
		return user_id;
	}
	
	public static void clearnUserInfo(){
		// Nulling the fields as well as the stored keys makes each getter go back to preferences,
		// which now yield "", so all three read as logged out.
		cookie = null;
		user_id = null;
		userName = null;
		
		AppContext.myApplication.getSharedPreferences("SetCookie",
				Context.MODE_PRIVATE).edit().remove("cookie").remove("userId").remove("userName").commit();
	}

	public static void setUser_id(String user_id) {
		Infor.user_id = user_id;
	}

	public static boolean isRegist() {
		return isRegist;
	}

	public static void setRegist(boolean isRegist) {
		Infor.isRegist = isRegist;
	}

	public static boolean isUser() {
		return isUser;
	}

	public static void setUser(boolean isUser) {
		Infor.isUser = isUser;
	}

	public static boolean isIslogin() {
		return islogin;
	}

	public static void setIslogin(boolean islogin) {
		Infor.islogin = islogin;
	}

	public static String getError_code() {
		return error_code;
	}

	public static void setError_code(String error_code) {
		Infor.error_code = error_code;
	}

	public static String getError_text() {
		return error_text;
	}

	public static void setError_text(String error_text) {
		Infor.error_text = error_text;
	}

	public static String getUrl() {
		return url;
	}

	public static void setUrl(String url) {
		Infor.url = url;
	}

	public static String getTel_num() {
		return tel_num;
	}

	public static void setTel_num(String tel_num) {
		Infor.tel_num = tel_num;
	}

	public static boolean isCheckCode() {
		return isCheckCode;
	}

	public static void setCheckCode(boolean isCheckCode) {
		Infor.isCheckCode = isCheckCode;
	}

	public static boolean isCodeRight() {
		return isCodeRight;
	}

	public static void setCodeRight(boolean isCodeRight) {
		Infor.isCodeRight = isCodeRight;
	}
	
	/**
	 * @return 用SpannableStringBuilder以不同颜色显示用户名和用户事件
	 */
	public static SpannableStringBuilder getUserTextView(String user,
			String busy, String userEvent) {
		// The user argument must be non-null, because its length is read to place the first spans.
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(user);
		// start and end hold the character range of the piece just appended, and each later piece
		// begins where the previous one ended; for user "Tom", busy set and event "hi", the ranges
		// are 0-3, 3-6 and 6-8.
		int start = 0;
		int end = user.length();
		//为用户名称加颜色
		sb.setSpan(new RelativeSizeSpan(1.15f), start, end,
				0);
		sb.setSpan(new ForegroundColorSpan(Color.rgb(61, 125, 160)), start, end,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		// 添加"商家"这2个字
		if (busy != null && !busy.equals("null")) {
			// 为 "商家"2字加颜色
			String str = " 商家";
			sb.append(str);
			start = end;
			end += str.length();
			sb.setSpan(new RelativeSizeSpan(1.15f), start, end,
					0);
			sb.setSpan(new ForegroundColorSpan(Color.rgb(252, 175, 22)), start, end,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		// 添加"相关事件"
		if (userEvent != null) {
			sb.append(userEvent);
			start = end;
			end += userEvent.length();
			// 为"相关事件"加颜色
			sb.setSpan(new RelativeSizeSpan(1.15f), start, end,
					0);
			sb.setSpan(new ForegroundColorSpan(Color.rgb(50, 50, 50)), start, end,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		return sb;
	}

	/**
	 * 同上，没有 "商家"2字，直接设定即可
	 */
	public static SpannableStringBuilder getUserTextView(String user,
			String userEvent) {
		// Unlike the three-argument form, userEvent is appended without a null check and both
		// pieces are scaled 1.32, with the two colors swapped.
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(user);
		int start = 0;
		int end = user.length();
		//为用户名称加颜色
		sb.setSpan(new RelativeSizeSpan(1.32f), start, end,
				0);
		sb.setSpan(new ForegroundColorSpan(Color.rgb(50, 50, 50)), start, end,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		// 添加"相关事件"
		sb.append(userEvent);
		start = end;
		end += userEvent.length();
		// 为"相关事件"加颜色
		sb.setSpan(new RelativeSizeSpan(1.32f), start, end,
				0);
		sb.setSpan(new ForegroundColorSpan(Color.rgb(61, 125, 160)), start, end,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return sb;
	}

	/**
	 * 正则分割 处理字符串
	 * 
	 * @param string 传入字符串（格式为"xxx@yy:zz"）
	 * @return 处理好的折扣（格式为xxx减免zz元  xxx yy折  ）
	 */
	public static StringBuffer getRegularInfo(String string) {
		StringBuffer sb = new StringBuffer();
		// The groups are greedy, so group 1 runs to the last '@' and group 2 to the last ':';
		// "A@B@8:" gives group 1 "A@B".
		Pattern pattern = Pattern.compile("(.*)@(.*):(.*)");
		// Each line is matched on its own, and a line lacking '@' or ':' adds nothing.
		String[] str = string.split("\n");
		for (int i = 0; i < str.length; i++) {
			Matcher matcher = pattern.matcher(str[i]);
			if (matcher.find()) {
				MatchResult matchResult = matcher.toMatchResult();
				//当第三个元素不为空时，显示减免xxx元
				if (!matchResult.group(3).equals("") &&matchResult.group(3) != null ) {
					sb.append(matchResult.group(1) + "减免"
							+ matchResult.group(3) + "元 " + " ");
				} else {
					// "A@8:" gives "A8折  ".
					if (matchResult.group(2).equals("0")) {
						//折扣为0时只显示 xxx 
						sb.append(matchResult.group(1) + " " + " ");
					} else
						sb.append(matchResult.group(1) + matchResult.group(2)
								+ "折 " + " ");
				}

			}
		}
		return sb;
	}

}
