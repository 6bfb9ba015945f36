/*
 * Sends one multipart POST and blocks until the response arrives. Each map entry becomes a UTF-8
 * text part, a non-empty filepath adds that file as part "fileToUpload", and the cookie string
 * goes in the Cookie header. It returns the body decoded as UTF-8, or null when the response has
 * no entity; network and I/O errors propagate to the caller.
 */
package com.brilazo.mobi.activity;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadUtil {
	
	/**
	 * 上传文件至Server,uploadUrl：接收文件的处理页面
	 */
	public static String sendHttpClientPOSTRequest(String RequestURL,Map<String, String> param, String filepath,String cookie) throws Exception {
		HttpPost post;
		MultipartEntity mpEntity = new MultipartEntity();
		String reslut = null;
		// A null or empty map adds no text fields, and an empty filepath sends the form without a
		// file part.
		if (param != null && !param.isEmpty()) {
			for (Map.Entry<String, String> entry : param.entrySet()) {// 构建表单字段内容
				StringBody par=new StringBody(entry.getValue(), Charset.forName("UTF-8"));
				mpEntity.addPart(entry.getKey(),par);
			}
		}
		if (!filepath.equals("")) {			
			FileBody file = new FileBody(new File(filepath));// 把文件加入到表单里
			mpEntity.addPart("fileToUpload", file);
		}
		post = new HttpPost(RequestURL);// 构造一个请求地址
		post.setHeader("Cookie", cookie);
		post.setEntity(mpEntity);
		DefaultHttpClient dhc = new DefaultHttpClient(); 
		HttpResponse response = dhc.execute(post); // 连接
		HttpEntity entity = response.getEntity();
		if(entity!=null){
		reslut = EntityUtils.toString(entity,"UTF-8");
		}
		return reslut;
	}
}
