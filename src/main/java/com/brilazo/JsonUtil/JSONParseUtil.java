/*
 * Wraps one org.json JSONObject and reads string values from it. A missing key, on which getString
 * throws JSONException, comes back as an empty string, and so does the literal text "null", so
 * callers never need a try block.
 */
package com.brilazo.JsonUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParseUtil {

	public JSONObject currentJsonObject ;
	
	public JSONParseUtil(JSONObject jsonObject){
		
		this.currentJsonObject = jsonObject;		
		
	}	
	
	public String getString(String key){
		
		try {
			
			String result = currentJsonObject.getString(key);
			
			if (result.equals("null") || result == null) {
				return "";
			}
			return result;
			
		} catch (JSONException e) {
			return "";
		}
	}
	
	// Only probes for an array under the key; always returns null.
	public Map<String, String> getKeyValue(String key){
		
		try {
			currentJsonObject.getJSONArray(key);
		} catch (JSONException e) {
		}

		return null;		
	}
	

	
}
