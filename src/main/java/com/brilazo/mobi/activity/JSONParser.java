/*
 * Downloads files into a brilazo folder on external storage, decodes cached images into Bitmaps,
 * and converts between JSON text and nested maps. getHttpFile is the only download path.
 * getImageBitmap and getPath reuse an existing file named after the URL's last segment, while
 * getMapBitmap always fetches again. JSONStringParser builds the HashMap trees that getDataList
 * and getCommentList unpack into lists of row maps, and mapToJSON goes the other way.
 */
package com.brilazo.mobi.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParser {
	/**
	 * Streams url into directory/fileName in 1 KB chunks with a connect timeout of 120000 ms,
	 * which is two minutes. mkdir creates only the last folder level. A malformed url leaves
	 * myFileUrl null, which fails at openConnection and is rethrown like any other failure.
	 */
	public static void getHttpFile(String url, String fileName) throws IOException {

		URL myFileUrl = null;
		File directory = new File(Environment.getExternalStorageDirectory()
				+ "/brilazo/");
		if (!directory.exists()) {
			directory.mkdir();
		}
		File file = new File(directory, fileName);

		try {
			myFileUrl = new URL(url);
		} catch (Exception e) {
		}

		try {

			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setConnectTimeout(120000);
			InputStream is = conn.getInputStream();

			OutputStream os = new FileOutputStream(file);

			byte[] bs = new byte[1024];
			int count;

			while ((count = is.read(bs, 0, bs.length)) != -1) {
				os.write(bs, 0, count);

			}
			os.flush();
			is.close();
			os.close();
			conn.disconnect();

		} catch (Exception e) {
			// A download cut short leaves no file behind, and the caller hears of it.
			file.delete();
			throw e;
		}

	}

	/**
	 * Always deletes map.png first, so each call downloads it again. Returns null when the
	 * download fails, and also when the file does not decode as an image.
	 */
	public static Bitmap getMapBitmap(String url){
		String fileName = "map.png";

		String path = Environment.getExternalStorageDirectory() + "/brilazo/"
				+ fileName;
		File file = new File(path);
		if (file.exists())
			file.delete();
		try {
			getHttpFile(url, fileName);
		} catch (Exception e) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			InputStream is = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
		}

		return bitmap;
	}

	/**
	 * 获取指定路径的图片
	 * 
	 * @param url
	 * @return
	 */
	public static Bitmap getImageBitmap(String url) {
		// Files are cached by the last URL segment only, so .../a/x.jpg and .../b/x.jpg share one
		// file, and an existing file is never refreshed.
		String fileName = "";
		if (url != null && url.length() != 0)
			fileName = url.substring(url.lastIndexOf("/") + 1);

		String path = Environment.getExternalStorageDirectory() + "/brilazo/"
				+ fileName;
		File file = new File(path);
		if (!file.exists()) {
			try {
				getHttpFile(url, fileName);
			} catch (Exception e) {
				return null;
			}
		}
		Bitmap bitmap = null;
		try {
			InputStream is = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
		}

		return bitmap;
	}

	/**
	 * Same cache rule as getImageBitmap, but returns the local path, or an empty string when a
	 * needed download fails.
	 */
	public static String getPath(String url) {
		String fileName = "";
		if (url != null && url.length() != 0)
			fileName = url.substring(url.lastIndexOf("/") + 1);

		String path = Environment.getExternalStorageDirectory() + "/brilazo/"
				+ fileName;
		File file = new File(path);
		if (!file.exists()) {
			try {
				getHttpFile(url, fileName);
			} catch (Exception e) {
				path = "";
			}
		}

		return path;
	}

	/**
	 * 解析包含JSON的字符串变为Map集合
	 * 
	 * @param JSONString
	 * @return
	 */
	public static HashMap<String, Object> JSONStringParser(String JSONString) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject(JSONString);
			JSONArray jsonArray = jsonObject.names();

			// Values that parse as JSON objects become nested maps by recursion. All others,
			// including arrays, numbers and booleans, are stored as their getString text, e.g.
			// {"count":3,"data":[1]} gives count "3" and data "[1]". Any parse error returns null
			// rather than a partial map.
			for (int i = 0; i < jsonArray.length(); i++) {
				if (isJson(jsonObject.getString(jsonArray.getString(i)))) {
					HashMap<String, Object> jsonmap = JSONStringParser(jsonObject
							.getString(jsonArray.getString(i)));
					map.put(jsonArray.getString(i), jsonmap);
				} else {
					map.put(jsonArray.getString(i),
							jsonObject.getString(jsonArray.getString(i)));
				}
			}
		} catch (Exception e) {
			return null;
		}
		try {
			Map<String, Object> err = (Map<String, Object>) map.get("data");
		} catch (Exception e) {
			
		}
		return map;
	}

	/**
	 * True only for text that parses as a JSON object; arrays and plain values give false.
	 */
	public static boolean isJson(String content) {
		boolean isjson = true;
		try {
			JSONObject jsonObject = new JSONObject(content);
		} catch (Exception e) {
			isjson = false;
		}
		return isjson;
	}

	/**
	 * 获取行程信息的列表
	 * 
	 * @param objectData 列表源
	 * @param listTarget 目标
	 * */
	public static void getDataList(Map<String, Object> objectData,
			List<Map<String, Object>> listTarget) {
		// data's keys must be integer strings, or parseInt throws to the caller. They are sorted
		// as numbers, not as text, so the keys "2", "10" and "7" come out as 10, 7, 2.
		List<Integer> list = new ArrayList<Integer>();
		if (!((String) objectData.get("count")).equals("0")) {
			Map<String, Object> objectList = (Map<String, Object>) objectData
					.get("data");

			for (Map.Entry<String, Object> entry : objectList.entrySet()) {
				list.add(Integer.parseInt(entry.getKey()));
			}
		
			// 倒序排列
			for (int i = 1; i < list.size(); i++) {
				for (int j = 0; j < list.size() - i; j++) {
					if (list.get(j) < list.get(j + 1)) {
						int temp = list.get(j + 1);
						list.set(j + 1, list.get(j));
						list.set(j, temp);
					}
				}
			}
			// 转换
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map = (Map<String, Object>) objectList
						.get(list.get(i).toString());
				// Each row map gets its own key back under num. This writes into the map held by
				// objectData, not into a copy.
				map.put("num", list.get(i).toString());
				listTarget.add(map);
		
				}
			}
	
		
	}

	public static void getCommentList(Map<String, Object> objectData,
			List<Map<String, Object>> listTarget) {
		try {
			// data is turned back into text so its array can be parsed again. Each element goes
			// through JSONStringParser, so a non-object element adds null, and an error ends the
			// loop with the rows added so far kept in listTarget.
			if (!objectData.get("count").equals("0")) {
				JSONArray jsonArray = new JSONArray(objectData.get("data")
						+ "");
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, Object> jsonMap = JSONStringParser(jsonArray
							.getString(i));
					listTarget.add(jsonMap);
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Works as the recursive inverse of JSONStringParser for nested maps. Other values are put as
	 * they are, and any failing put makes the whole result null.
	 */
	public static JSONObject mapToJSON(Map<String, Object> map) {
		JSONObject jsonObject = new JSONObject();
		try {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				if (entry.getValue() instanceof Map) {
					JSONObject jsonObject2 = mapToJSON((Map<String, Object>) entry
							.getValue());
					jsonObject.put(entry.getKey(), jsonObject2);
				} else {
					jsonObject.put(entry.getKey(), entry.getValue());
				}
			}
		} catch (Exception e) {
			jsonObject = null;
		}

		return jsonObject;
	}
}
