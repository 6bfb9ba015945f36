/*
 * Uploads a local file to one of two endpoints, image or voice. Both public methods end in upLoad,
 * which builds the address from Infor.URL plus the client id and version, sends the fields, file
 * path and cookie through UploadUtil, and parses the reply with JSONParser. Any exception becomes
 * null, so callers must check for null before reading keys of the result.
 */
package com.brilazo.collection;

import com.brilazo.Information.Infor;
import com.brilazo.mobi.activity.JSONParser;
import com.brilazo.mobi.activity.UploadUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Uploads a picture or a voice file as the multipart part "fileToUpload" and returns the parsed
 * reply: image_id/image_path, voice_id/voice_path, or error/error_text, or content for an update
 * notice. null when the connection fails.
 */
public class Upload {

	public Upload() {
	}

	/**
	 * 上传图片
	 * 
	 * model_id 图片用途, params 附加字段(调用方都传null，不发送), size_type 返回的图片尺寸, path 文件路径
	 */
	public static Map<String, Object> imageUpLoad(String model_id,
			Map<String, String> params, String size_type, String path,
			String cookie) {
		Map<String, String> values = new HashMap<String, String>();
		// model_id, size_type and upload_field are the only form fields sent; upload_field names
		// the multipart part that carries the file.
		values.put("model_id", model_id);
		values.put("size_type", size_type);
		values.put("upload_field", "fileToUpload");
		return upLoad("image/upload", values, path, cookie);
	}

	/**
	 * 上传语音
	 * 
	 * params 附加字段(可为null), path 文件路径
	 */
	public static Map<String, Object> voiceUpLoad(Map<String, String> params,
			String path, String cookie) {
		// Unlike the image upload, the caller's params map is sent as the form fields, unchanged.
		return upLoad("voice/upload", params, path, cookie);
	}

	private static Map<String, Object> upLoad(String api,
			Map<String, String> values, String path, String cookie) {
		// Client id and version go in the query string, while the form fields are passed to
		// UploadUtil separately.
		String url = Infor.URL + api + "?_client_id=" + Infor.client_id
				+ "&_version=" + Infor.version;
		try {
			return JSONParser.JSONStringParser(UploadUtil
					.sendHttpClientPOSTRequest(url, values, path, cookie));
		} catch (Exception e) {
			return null;
		}
	}
}
