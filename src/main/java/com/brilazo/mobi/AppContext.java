/*
 * Sets up process-wide state when the app process starts, then serves as a shared helper reached
 * through the static myApplication field. onCreate runs in a fixed order: user data, the saved
 * cookie and the database context come first, then JPush registration, the draft count from
 * DraftDao, the location client and the push receiver registered in code. Screen size, the image
 * loader and picture sizes live in static fields that callers fill or read. The location methods
 * depend on mLocationClient, which createBDLoaction builds during onCreate. mImageWorker is only
 * assigned in initGlobalImageLoader, which onCreate does not call.
 */
package com.brilazo.mobi;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.Log;
import android.widget.RemoteViews;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.brilazo.Information.ApplicationData;
import com.brilazo.Information.Infor;
import com.brilazo.collection.StringUtils;
import com.brilazo.common.image.ImageCache;
import com.brilazo.common.image.ImageLoader;
import com.brilazo.common.image.Util;
import com.brilazo.db.DBHelper;
import com.brilazo.db.dao.DraftDao;
import com.brilazo.mobi.activity.MainActivity;
import com.brilazo.mobi.activity.UpdateDialogActivity;
import com.brilazo.mobi.broadcastReceiver.MyBroadcastReceiver;
import com.brilazo.mobi.broadcastReceiver.MyPushReceiver;

public class AppContext extends Application {
	public static AppContext myApplication;

	private MyPushReceiver mMessageReceiver;

	public static int windowWidth;
	public static int windowHeight;
	private LocationClient mLocationClient;
	public static int initialDraftCount;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any of the setup calls below, so code reached from them can already use the
		// static instance.
		myApplication = this;
		initApplicationData();

		initJpush();
		// Read once, after DBHelper.initDbContext has run in initApplicationData; the value is a
		// startup snapshot and is not refreshed here.
		initialDraftCount = DraftDao.queryCount();
		createBDLoaction();
		registerMessageReceiver(); // used for receiver msg
	}

	private void initJpush() {
		JPushInterface.setDebugMode(BuildConfig.DEBUG);
		JPushInterface.init(this); // 初始化 JPush
		// The device UDID reported by JPush becomes the alias; tags are passed as null.
		String alias = JPushInterface.getUdid(this);
		JPushInterface.setAliasAndTags(this, alias, null);
	}

	/**
	 * all the application data should be initial here;
	 */
	private void initApplicationData() {
		ApplicationData.initUserApplicationData(this);
		SharedPreferences settings = this.getSharedPreferences("SetCookie", Context.MODE_PRIVATE);
		// Falls back to an empty string when no cookie was saved under the SetCookie preferences.
		Infor.setCookie(settings.getString("cookie", ""));
		DBHelper.initDbContext(this);

	}

	public void initGlobalImageLoader() {
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				IMAGE_CACHE_DIR);

		// One fifth of the memory class converted to bytes, in int arithmetic evaluated left to
		// right; for a memory class of 64 that is 1048576 * 64 / 5 = 13421772 bytes.
		cacheParams.memCacheSize = 1024 * 1024
				* Util.getMemoryClass(AppContext.this) / 5;
		mImageWorker = new ImageLoader(this);
		mImageWorker.setImageCache(new ImageCache(this, cacheParams));
		mImageWorker.setLoadingImage(R.drawable.punch);
	}

	/**
	 * A compile-time constant, so initGlobalImageLoader can use it even though it is declared
	 * further down.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";
	public static ImageLoader mImageWorker;

	/**
	 * Fixed target sizes for note and review pictures; both use width 610 and differ only in
	 * height.
	 */
	public static int notePicStanderWidth = 610;

	public static int notePicStanderHeight = 380;

	public static int reviewPicStanderWidth = 610;
	public static int reviewPicStanderHeight = 290;

	/**
	 * windowWidth and windowHeight keep their default of 0 until this is called.
	 */
	public static void setDisplaySize(Point point) {
		windowWidth = point.x;
		windowHeight = point.y;
	}

	public void sendReleaseNoteNotification(int state, String Ticker,
			String Title, String Content, int notificationId) {
		// Sends an explicit broadcast to MyBroadcastReceiver with state, id and texts packed into
		// one data extra; draftUpdateNotification uses the same action and extra key but carries
		// only the DRAFT_UPDATE state.
		Intent intent = new Intent(this, MyBroadcastReceiver.class);
		MyBroadcastReceiver.MyBroadcastReceiverData data = new MyBroadcastReceiver.MyBroadcastReceiverData(state,
				notificationId, Ticker, Title, Content);

		intent.setAction("brilazo.mobi.broadcase");
		intent.putExtra("data", data);
		this.sendBroadcast(intent);

	}

	public void draftUpdateNotification() {
		Intent intent = new Intent(this, MyBroadcastReceiver.class);
		MyBroadcastReceiver.MyBroadcastReceiverData data = new MyBroadcastReceiver.MyBroadcastReceiverData(
				MyBroadcastReceiver.MyBroadcastReceiverData.DRAFT_UPDATE);
		intent.setAction("brilazo.mobi.broadcase");
		intent.putExtra("data", data);
		this.sendBroadcast(intent);
	}

	public void createBDLoaction() {
		// Built and configured once from onCreate; nothing is requested until getLoaction starts
		// the client.
		mLocationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		option.setPriority(2);
		option.setProdName("locSDKDemo2");
		option.disableCache(true);
		mLocationClient.setLocOption(option);

	}

	public void getLoaction(BDLocationListener locationListener) {
		// Each call adds the listener, starts the client and asks for a fix.
		// unRegisterLocationListener removes the listener and stops the client, while stopLoaction
		// stops it without removing listeners.
		mLocationClient.registerLocationListener(locationListener);
		mLocationClient.start();
		mLocationClient.requestLocation();
	}

	public void unRegisterLocationListener(BDLocationListener locationListener) {
		mLocationClient.unRegisterLocationListener(locationListener);
		mLocationClient.stop();
	}

	public void stopLoaction() {
		mLocationClient.stop();
	}

	public int getVersionCode() {
		// Stays 0 if the package lookup throws; getVersionName returns null in the same case.
		int versionCode = 0;
		try {
			PackageInfo packgeInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			versionCode = packgeInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	public String getVersionName() {
		String versionName = null;
		try {
			PackageInfo packgeInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			versionName = packgeInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	public void showUpdateDialog(String updateContent) {
		Intent intent = new Intent(this, UpdateDialogActivity.class);
		// Needed because an Application context has no activity task to launch into.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("updateContent", updateContent);
		this.startActivity(intent);
	}

	/**
	 * used for receiver msg
	 */
	private void registerMessageReceiver() {
		Log.i("chendi", "register receiver");
		// Registered in code, so these JPush actions reach this receiver only while the process is
		// running.
		mMessageReceiver = new MyPushReceiver();
		IntentFilter filter = new IntentFilter();
		// Highest allowed priority, which only affects ordered broadcasts.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

		filter.addAction("cn.jpush.android.intent.NOTIFICATION_RECEIVED");
		filter.addAction("cn.jpush.android.intent.REGISTRATION");
		filter.addAction("cn.jpush.android.intent.UNREGISTRATION");
		filter.addAction("cn.jpush.android.intent.MESSAGE_RECEIVED");
		filter.addAction("cn.jpush.android.intent.NOTIFICATION_OPENED");

		filter.addAction("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK");

		// An intent matches only if every category it carries is listed here, so intents carrying
		// this package category still match.
		filter.addCategory("com.brilazo.mobi");
		registerReceiver(mMessageReceiver, filter);

	}

	public static void sendNotificationMessage(Context context,
			final int noteId, final String ticker, final String title,
			String content, Intent intent, boolean userDefaultSetting) {
		// Clears notification id 100 and any notification already posted under noteId, so posting
		// again with the same noteId replaces the earlier one.
		removeMessage(context, 100);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(noteId);
		// created the new one notification
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.contentIntent = null;
		// Request code 0 with FLAG_UPDATE_CURRENT makes intents that differ only in extras share
		// one PendingIntent, with the newest extras replacing the older ones.
		notification.contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification_view);
		contentView.setTextViewText(R.id.notification_title, title);
		contentView.setTextViewText(R.id.notification_text, content);
		notification.contentView = contentView;

		// Sound is added only on request; otherwise defaults stay 0 and only the auto-cancel flag
		// applies.
		if (userDefaultSetting) {
			notification.defaults = Notification.DEFAULT_SOUND;
		}
		// Set after contentView was attached, yet it still shows because the notification holds
		// the same RemoteViews object.
		contentView.setTextViewText(R.id.notification_time, StringUtils
				.getFormatTimeFromSystem(System.currentTimeMillis()));

		notification.tickerText = ticker;
		nm.notify(noteId, notification);

	}

	public static void sendNotificationMessage(Context context, int noteId,
			String ticker, String title, String content) {
		// Convenience form that opens MainActivity on tap and never plays the default sound.
		Intent intent = new Intent(context, MainActivity.class);
		sendNotificationMessage(context, noteId, ticker, title, content,
				intent, false);
	}

	public static void removeMessage(Context context, int noteId) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		nm.cancel(noteId);
	}
}
