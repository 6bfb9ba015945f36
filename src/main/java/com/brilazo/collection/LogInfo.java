/*
 * Shared log tags; HttpUtil logs response bodies under HTTP_TAG.
 */
package com.brilazo.collection;

public class LogInfo {

	public final static String HTTP_TAG = "chendi_http";
	public final static String JSON_TAG = "chendi_json";
	public final static String TAG = "chendi";
}
