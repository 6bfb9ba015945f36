/*
 * Loads bitmaps in the background and hands them to a callback, with a soft-referenced memory
 * cache keyed by URL. loadDrawable returns a cached bitmap at once; otherwise it returns null and
 * starts a thread. The thread either streams the URL directly (loadMapFromUrl) or goes through a
 * file cache under /brilazo/ on external storage (loadImageFromUrl with getHttpFile). When no file
 * can be had, loadImageFromUrl falls back to a bundled asset picked by user_sex_id. A Handler
 * created in loadDrawable carries the result back to the callback.
 */
package com.brilazo.mobi.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncImageLoader {
	/**
	 * "1" selects the male asset; any other value selects the female one.
	 */
	public static String user_sex_id="";
	
	/**
	 * Stream that loadImageFromUrl decodes, set either from a cached file or by NullChoose.
	 */
	InputStream is = null;
	/**
	 * Soft references let the garbage collector reclaim bitmaps; the map is synchronized because
	 * loader threads write to it.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private Context cxt;
	public AsyncImageLoader(Context cx) {
	   this.cxt = cx;
	}

	/**
	 * The Handler binds to the calling thread's Looper, so this must be called from a thread that
	 * has one, and the callback runs there.
	 */
	public Bitmap loadDrawable(final String imageUrl, final ImageCallback callback,final boolean isMap) {
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			// A cleared reference falls through to a fresh load.
			if (softReference.get() != null) {
				return softReference.get();
			}
		}

		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				callback.imageLoaded((Bitmap) message.obj);
			}
		};

		new Thread() {
			public void run() {
				Bitmap drawable;
				if(!isMap){
					drawable = loadImageFromUrl(imageUrl);
				}else{
					drawable = loadMapFromUrl(imageUrl);
				}
				
				// A null result is cached too; its reference reads null, so the next call loads
				// again.
				imageCache.put(imageUrl, new SoftReference<Bitmap>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}

	// Synchronized: the loader threads share the field is.
	protected synchronized Bitmap loadImageFromUrl(String url) {
		try {
			String lumBrilazo = Environment.getExternalStorageDirectory()+"/brilazo/";
			String filename=null;
			if (url != null && url.length() != 0) {
				// For ".../img/b.png" the file name is "b.png".
				if (url.endsWith(".jpg") || url.endsWith(".png")) {
					filename = url.substring(url.lastIndexOf("/") + 1);
					File file = new File(lumBrilazo + filename);
					if (!file.exists())
						getHttpFile(url, filename);
					if (file.exists())
						is = new FileInputStream(file);
					else
						NullChoose();
				}else{
					// For ".../avatar?size=big" this gives type0 "avatar", type1 "big" and the
					// file "avatarbig.jpg" under /brilazo/. The URL needs a '?' after its last '/',
					// or substring throws and the callback receives null.
					String type0= url.substring(url.lastIndexOf("/")+1,url.lastIndexOf("?")); 
					if(!(type0.equals("null")) && !(type0.trim().equals("")) ){
						String type1 = url.substring(url.lastIndexOf("=")+1);
						
						// 本地文件名：路径末段加参数值，以.jpg结尾
						String type = type0+type1+".jpg";
						filename = Environment.getExternalStorageDirectory()+"/brilazo/"+type;
						File file = new File(filename);
						if(!file.exists()){
							try {
								getHttpFile(url,type);
							} catch (Exception e) {
							}
						}
						if(file.exists()){
							is = new FileInputStream(filename);
						}else{
							NullChoose();
							}
					} else  {
							NullChoose();
						}
					}

			}
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			// Any failure gives null, which the callback receives.
			return null;
		}
	}
	
	protected Bitmap loadMapFromUrl(String url) {
		InputStream stream = null;
		try {
			// Any failure leaves stream null, and decodeStream then returns null.
			URL m = new URL(url);
			stream = m.openStream();
		} catch (Exception e) {
		}
		return BitmapFactory.decodeStream(stream);
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageDrawable);
	}
	
	/**
	 * type is the file name to write under /brilazo/.
	 */
	public static void getHttpFile(String url,String type){
		File file = null; 
		// 取得sdcard文件路径 
		File path = new File(Environment.getExternalStorageDirectory()
				+ "/brilazo/");
		// 获取文件名 
		String filename = type;
		if (!path.exists()) { 
			// mkdir creates only this last directory, not missing parents.
			path.mkdir(); 
		} 
		file = new File(path, filename); 
		URL myFileUrl = null; 
		try {
			myFileUrl = new URL(url);
		} catch (Exception e2) {
		}
		try { 
			HttpGet httpRequest = new HttpGet(url);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// Only a 200 response writes a file; otherwise no file exists and the caller falls
			// back to an asset.
			if (httpResponse.getStatusLine().getStatusCode() == 200){
			HttpEntity httpEntity = httpResponse.getEntity();  
			InputStream is = httpEntity.getContent(); 
			FileOutputStream fos = new FileOutputStream(file); 
			byte[] b = new byte[1024]; 
			int j = 0; 
			// Copies the body in 1 KB chunks until read returns -1.
			while ((j = is.read(b, 0, b.length)) != -1) { 
				fos.write(b, 0, j); 
			} 
			fos.flush(); 
			is.close();
			fos.close(); 
			}} catch (Exception e) { 
			// Removes a partly written file, so a truncated image is not later found as cached.
			file.delete();
		} 

	}
	
	/**
	 * Opens a bundled placeholder image into the shared stream field.
	 */
	public void NullChoose(){
		try {
			if(user_sex_id.equals("1")){
				is = cxt.getAssets().open("male.jpg");
			}else{
				is = cxt.getAssets().open("female.jpg");
			}
		} catch (IOException e) {
		}
	}
	
}
