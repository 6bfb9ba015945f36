/*
 * Keeps app-wide settings in a private SharedPreferences file and works out the image sizes used
 * for upload and download from the stored quality choices and the current network. One instance is
 * built through initUserApplicationData and held in a static field. The constructor resolves the
 * cache and draft paths, opens the preferences, sets the static UPLOAD_PIC_SIZE and
 * DOWNLOAD_PIC_SIZE through resetNetworkType, and reads the stored version code. Each quality
 * setter commits its value and then calls resetNetworkType, so the static sizes follow at once.
 * First-time flags read true until a setter stores false.
 */
package com.brilazo.Information;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.brilazo.collection.FileUtils;
import com.brilazo.collection.StringUtils;
import com.brilazo.common.image.Util;
import com.brilazo.mobi.AppContext;

import java.io.File;

public class ApplicationData {

	/**
	 * Quality codes stored in preferences. The auto codes 5 and 6 have no case in
	 * initUploadQuality or initDownloadQuality, so a stored auto code leaves the current size
	 * unchanged.
	 */
	public static final int UPLOAD_AUTO_QUALITY = 5;
	public static final int UPLOAD_HIGH_QUALITY = 3;
	public static final int UPLOAD_LOW_QUALITY = 4;
	/**
	 * Preference keys for the stored settings; renaming one makes values already saved under the
	 * old key unreadable.
	 */
	private static final String UPLOAD_QUALITY_KEY = "C";
	private static final String UPLOAD_AUTO_QUALITY_KEY = "D";

	public static final int DOWNLOAD_AUTO_QUALITY = 6;
	public static final int DOWNLOAD_HIGH_QUALITY = 0;
	public static final int DOWNLOAD_MODERATE_QUALITY = 1;
	public static final int DOWNLOAD_LOW_QUALITY = 2;
	private static final String DOWNLOAD_QUALITY_KEY = "A";
	private static final String DOWNLOAD_AUTO_QUALITY_KEY = "B";

	public static final int DEFAULT_TRANSFORM_IMAGE_SIZE = 650;
	/**
	 * UPLOAD_PIC_SIZE is set to one of these two sizes; they are mutable statics, so changing one
	 * also changes what counts as high quality in getUploadPicQualityAsFriendlyString.
	 */
	public static int UPLOAD_PIC_LOW_QUALITY_SIZE = 650;

	public static int UPLOAD_PIC_HIGH_QUALITY_SIZE = 1024;

	/**
	 * Copied into DOWNLOAD_PIC_SIZE, which getDownloadPicQualityAsFriendlyString compares with
	 * equals, not by reference.
	 */
	private static String DOWNLOAD_PIC_HIGH_QUALITY_SIZE = "c610x380";
	private static String DOWNLOAD_PIC_MODERATE_QUALITY_SIZE = "c457x285";
	private static String DOWNLOAD_PIC_LOW_QUALITY_SIZE = "c305x190";

	// 选择是否是第一次启动app
	public static final String IS_THE_FIRST_TIME = "isFirst";
	/**
	 * Guide flags read true while the key is absent; clearGuideData removes four of these keys so
	 * those guides show again.
	 */
	private static final String IS_NOTE_FIRST_TIME = "noteFirstTime";
	private static final String REVIEW_FIRST_TIME = "reviewFirst";
	private static final String USER_HOME_SETTING_IS_FIRST_TIME = "userHomeSettingFirst";
	private static final String USER_HOME_PIC_IS_FIRST_TIME = "userHomePicFirst";
	private static final String HTTP_CACHE_DIR_NAME = "http";
	private static final String WEBVIEW_CACHE_DIR_NAME = "brilazo";
	private static final String DRAFT_FILE_PATH = "brilazoDraft";
	private static final String VERSION_CODE = "versionCode";
	// 下载图片尺寸
	public static String DOWNLOAD_PIC_SIZE = DOWNLOAD_PIC_MODERATE_QUALITY_SIZE;

	/**
	 * Keeps 625 only if resetNetworkType never assigns it, for example when the stored upload code
	 * is 5 and the device is not on Wi-Fi.
	 */
	public static int UPLOAD_PIC_SIZE = 625;

	// 保存上传下载图片所用尺寸的名称
	public String downloadImageSize = "";
	public String uploadImageSize = "";

	private Context context;
	private SharedPreferences sharedPreferences;
	/**
	 * Static and read only in the constructor, so all isFirstRunNewVersionApp calls compare
	 * against the version stored before this instance was built.
	 */
	private static int previousVersion;

	private String httpCacheDirPath;
	private String webViewCacheDirPath;
	private String draftFilePath;
	public static ApplicationData userApplicationDataInstance;

	private ApplicationData(Context context) {
		this.context = context;

		httpCacheDirPath = Util.createExternalCacheDir(context,
				HTTP_CACHE_DIR_NAME);
		webViewCacheDirPath = Environment.getExternalStorageDirectory()
				.getPath() + "/" + WEBVIEW_CACHE_DIR_NAME;
		draftFilePath = Environment.getExternalStorageDirectory().getPath()
				+ "/" + DRAFT_FILE_PATH;

		// Creates the draft directory when it is missing; the result of mkdirs is not checked.
		File file = new File(draftFilePath);
		if (!file.exists()) {
			file.mkdirs();
		}

		// The preferences file is named after the package.
		sharedPreferences = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);

		// Must run after sharedPreferences is assigned, because resetNetworkType reads the auto
		// and quality keys from it.
		resetNetworkType();

		// previousVersion is read only here, so setCurrentVersionCode does not change
		// isFirstRunNewVersionApp until the next construction; until then isFirst stays true.
		previousVersion = sharedPreferences.getInt(VERSION_CODE, 0);

		// With no stored code the default is 0, so on a fresh install any positive version code
		// counts as new and the guide flags are cleared.
		if (isFirstRunNewVersionApp()) {
			clearGuideData();
		}
	}

	// 保存活动ID
	public void updataActivityId(int activityId) {
		// commit writes synchronously before returning, so a get right after this call sees the
		// new id.
		sharedPreferences.edit().putInt("activity_id", activityId).commit();
	}

	public int getActivityId() {
		return sharedPreferences.getInt("activity_id", -1);
	}

	// 保存活动名称
	public void updataActivityName(String activityName) {
		sharedPreferences.edit().putString("activity_name", activityName)
				.commit();
	}

	public String getActivityName() {
		// Returns the literal "无" when no name has been stored.
		return sharedPreferences.getString("activity_name", "无");
	}

	/**
	 * Maps the stored download code to a size string; a missing key falls back to low. Example:
	 * stored 1 selects the moderate string, stored 6 leaves DOWNLOAD_PIC_SIZE as it was.
	 */
	private void initDownloadQuality() {
		int downloadQualityValue = sharedPreferences.getInt(DOWNLOAD_QUALITY_KEY,
				DOWNLOAD_LOW_QUALITY);
		switch (downloadQualityValue) {
		case DOWNLOAD_HIGH_QUALITY:
			DOWNLOAD_PIC_SIZE = DOWNLOAD_PIC_HIGH_QUALITY_SIZE;
			break;
		case DOWNLOAD_MODERATE_QUALITY:
			DOWNLOAD_PIC_SIZE = DOWNLOAD_PIC_MODERATE_QUALITY_SIZE;
			break;
		case DOWNLOAD_LOW_QUALITY:
			DOWNLOAD_PIC_SIZE = DOWNLOAD_PIC_LOW_QUALITY_SIZE;
			break;
		default:
			break;
		}
	}

	private void initUploadQuality() {
		int uploadQualityValue = sharedPreferences.getInt(UPLOAD_QUALITY_KEY,
				UPLOAD_LOW_QUALITY);
		switch (uploadQualityValue) {
		case UPLOAD_HIGH_QUALITY:
			UPLOAD_PIC_SIZE = UPLOAD_PIC_HIGH_QUALITY_SIZE;
			break;
		case UPLOAD_LOW_QUALITY:
			UPLOAD_PIC_SIZE = UPLOAD_PIC_LOW_QUALITY_SIZE;
			break;
		default:
			break;
		}
	}

	/**
	 * Creates the instance only once; later calls, even with another Context, are ignored. There
	 * is no synchronization around the null check.
	 */
	public static void initUserApplicationData(Context context) {
		if (userApplicationDataInstance == null) {
			userApplicationDataInstance = new ApplicationData(context);
		}
	}

	public boolean getUploadPicAutoQuality() {
		return sharedPreferences.getBoolean(UPLOAD_AUTO_QUALITY_KEY, false);
	}

	public boolean getDownloadPicAutoQuality() {
		return sharedPreferences.getBoolean(DOWNLOAD_AUTO_QUALITY_KEY, false);
	}

	public void setUploadPicAutoQuality(boolean autoMode) {
		sharedPreferences.edit().putBoolean(UPLOAD_AUTO_QUALITY_KEY, autoMode)
				.commit();
		resetNetworkType();
	}

	public void setDownloadPicAutoQuality(boolean autoMode) {
		sharedPreferences.edit().putBoolean(DOWNLOAD_AUTO_QUALITY_KEY, autoMode)
				.commit();
		resetNetworkType();
	}

	public void setUploadPicQuality(int quality) {
		sharedPreferences.edit().putInt(UPLOAD_QUALITY_KEY, quality).commit();
		resetNetworkType();
	}

	public void setDownloadPicQuality(int quality) {
		sharedPreferences.edit().putInt(DOWNLOAD_QUALITY_KEY, quality).commit();
		resetNetworkType();
	}

	/**
	 * True either when the running version is newer than the stored one or when the isFirst key
	 * was never set to false.
	 */
	public boolean isFirst() {
		return isFirstRunNewVersionApp() || isTheFirstTime();
	}

	public boolean isNoteFirstRun() {
		return theNoteIsTheFirstTime();
	}

	public boolean isHomePicFirstRun() {
		return theUserHomePicIsTheFirstTime();
	}

	public boolean isHomeSettingFirstRun() {
		return theUserHomeIsTheFirstTime();
	}

	public boolean isReviewFirstRun() {
		return theReviewIsTheFirstTime();
	}

	public boolean isFirstRunNewVersionApp() {
		return AppContext.myApplication.getVersionCode() > previousVersion;
	}

	public long getAppCacheSize() {
		return FileUtils.getDirSize(getAppCacheDir());
	}

	public boolean isTheFirstTime() {
		return sharedPreferences.getBoolean(IS_THE_FIRST_TIME, true);
	}

	public void setTheFirstTime() {
		// Writes false only when Infor.getCookie() is not the empty string; otherwise the flag
		// stays true and the guide keeps showing.
		if (!Infor.getCookie().equals(""))
			sharedPreferences.edit().putBoolean(IS_THE_FIRST_TIME, false)
					.commit();
	}

	public boolean theNoteIsTheFirstTime() {
		return sharedPreferences.getBoolean(IS_NOTE_FIRST_TIME, true);
	}

	public void setTheNoteIsTheFirstTime() {
		if (!Infor.getCookie().equals(""))
			sharedPreferences.edit().putBoolean(IS_NOTE_FIRST_TIME, false)
					.commit();
	}

	public boolean theReviewIsTheFirstTime() {
		return sharedPreferences.getBoolean(REVIEW_FIRST_TIME, true);
	}

	public void setTheReviewIsTheFirstTime() {
		if (!Infor.getCookie().equals(""))
			sharedPreferences.edit().putBoolean(REVIEW_FIRST_TIME, false)
					.commit();
	}

	public void setTheUserHomeSettingIsTheFirstTime() {
		if (!Infor.getCookie().equals(""))
			sharedPreferences.edit()
					.putBoolean(USER_HOME_SETTING_IS_FIRST_TIME, false)
					.commit();
	}

	public boolean theUserHomeIsTheFirstTime() {
		return sharedPreferences.getBoolean(USER_HOME_SETTING_IS_FIRST_TIME,
				true);
	}

	/**
	 * Unlike the other flag setters, this one writes without checking the cookie.
	 */
	public void setTheUserHomePicIsTheFirstTime() {
		sharedPreferences.edit()
				.putBoolean(USER_HOME_PIC_IS_FIRST_TIME, false).commit();
	}

	public boolean theUserHomePicIsTheFirstTime() {
		return sharedPreferences.getBoolean(USER_HOME_PIC_IS_FIRST_TIME, true);
	}

	public void setCurrentVersionCode(int versionCode) {
		sharedPreferences.edit().putInt(VERSION_CODE, versionCode).commit();
	}

	/**
	 * Builds the cache path under external storage each call and calls mkdirs every time, so the
	 * directory exists once it is returned.
	 */
	public File getAppCacheDir() {
		String str = "/Android/data/" + context.getPackageName() + "/cache/";
		File file = new File(Environment.getExternalStorageDirectory()
				.getPath() + str);
		file.mkdirs();
		return file;
	}

	public void clearAppCache() {
	}

	public String getUserName() {
		return sharedPreferences.getString("username", "");
	}

	public String getPassword() {
		return sharedPreferences.getString("password", "");
	}

	public int getUploadPicQualityAsValue() {
		return sharedPreferences.getInt(UPLOAD_QUALITY_KEY, UPLOAD_LOW_QUALITY);
	}

	public int getDownloadPicQualityAsValue() {
		return sharedPreferences.getInt(DOWNLOAD_QUALITY_KEY,
				DOWNLOAD_LOW_QUALITY);
	}

	/**
	 * If the current size equals the high size, for example set by Wi-Fi auto mode, returns "高"
	 * whatever code is stored; otherwise maps the stored code, and unknown codes such as 5 also
	 * give "高".
	 */
	public String getUploadPicQualityAsFriendlyString() {
		int uploadQualityValue = sharedPreferences.getInt(UPLOAD_QUALITY_KEY,
				UPLOAD_LOW_QUALITY);
		String str = "高";

		if (UPLOAD_PIC_SIZE == UPLOAD_PIC_HIGH_QUALITY_SIZE)
			str = "高";
		else {
			switch (uploadQualityValue) {
			case UPLOAD_HIGH_QUALITY:
				str = "高";
				break;
			case UPLOAD_LOW_QUALITY:
				str = "低";
				break;
			default:
				str = "高";
			}
		}
		return str;
	}

	public String getDownloadPicQualityAsFriendlyString() {
		int downloadQualityValue = sharedPreferences.getInt(
				DOWNLOAD_QUALITY_KEY, DOWNLOAD_LOW_QUALITY);
		String str = "高";

		// Same rule as upload: a high size string wins, otherwise the stored code picks "高", "中"
		// or "低", and unknown codes such as 6 give "高".
		if (DOWNLOAD_PIC_SIZE.equals(DOWNLOAD_PIC_HIGH_QUALITY_SIZE))
			str = "高";
		else {
			switch (downloadQualityValue) {
			case DOWNLOAD_HIGH_QUALITY:
				str = "高";
				break;
			case DOWNLOAD_MODERATE_QUALITY:
				str = "中";
				break;
			case DOWNLOAD_LOW_QUALITY:
				str = "低";
				break;
			default:
				str = "高";
				break;
			}
		}
		return str;
	}

	/**
	 * Takes the larger window side and scales it to two thirds. The division runs first, so 1920
	 * gives 640 * 2 = 1280 and 1000 gives 333 * 2 = 666.
	 */
	public int getLongestImageSize() {
		int size = Infor.windowHeight;
		if (Infor.windowHeight <= Infor.windowWidth) {
			size = Infor.windowWidth;
		}
		return size / 3 * 2;
	}

	/**
	 * Returns 0 when there is no active network, when a mobile network has empty extra info, or
	 * for any type other than mobile or Wi-Fi. Mobile extra info equal to "cmnet" in any case
	 * gives NETTYPE_CMNET; any other non-empty value gives NETTYPE_CMWAP.
	 */
	private int getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			int type = info.getType();
			if (type == ConnectivityManager.TYPE_MOBILE) {
				String netType = info.getExtraInfo();
				if (!StringUtils.isEmpty(netType)) {
					if (netType.toLowerCase().equals("cmnet")) {
						return NETTYPE_CMNET;
					}
					return NETTYPE_CMWAP;
				}
			} else if (type == ConnectivityManager.TYPE_WIFI) {
				return NETTYPE_WIFI;
			}
		}
		return 0;
	}

	/**
	 * On Wi-Fi an auto flag forces the high size and skips the stored code; off Wi-Fi the auto
	 * flags are ignored and the stored codes decide. The network is checked again on each call.
	 */
	public void resetNetworkType() {
		if (getNetworkType() == NETTYPE_WIFI) {
			// 这里控制是否自动选择上传高质量图片
			if (getUploadPicAutoQuality()) {
				UPLOAD_PIC_SIZE = UPLOAD_PIC_HIGH_QUALITY_SIZE;
			} else {
				initUploadQuality();
			}

			// 这里控制是否自动选择下载高质量图片
			if (getDownloadPicAutoQuality()) {
				DOWNLOAD_PIC_SIZE = DOWNLOAD_PIC_HIGH_QUALITY_SIZE;
			} else {
				initDownloadQuality();
			}
		} else {
			initDownloadQuality();
			initUploadQuality();
		}
	}

	/**
	 * Compile-time constants, so their use in getNetworkType above this declaration reads these
	 * values.
	 */
	public final static int NETTYPE_WIFI = 0x01;
	public final static int NETTYPE_CMWAP = 0x02;
	public final static int NETTYPE_CMNET = 0x03;

	public String getHttpCacheDirPath() {
		return httpCacheDirPath;
	}

	public String getWebViewCacheDirPath() {
		return webViewCacheDirPath;
	}

	public String getDraftFilePath() {
		return draftFilePath;
	}

	/**
	 * Replaces only the stored path; unlike the constructor, it does not create the directory.
	 */
	public void setDraftFilePath(String draftFilePath) {
		this.draftFilePath = draftFilePath;
	}

	/**
	 * Removes four guide keys, each with its own commit. IS_THE_FIRST_TIME is kept, so after an
	 * upgrade isFirst stays true only through the version comparison.
	 */
	private void clearGuideData() {
		sharedPreferences.edit().remove(REVIEW_FIRST_TIME).commit();
		sharedPreferences.edit().remove(USER_HOME_SETTING_IS_FIRST_TIME)
				.commit();
		sharedPreferences.edit().remove(USER_HOME_PIC_IS_FIRST_TIME).commit();
		sharedPreferences.edit().remove(IS_NOTE_FIRST_TIME).commit();
	}
}
