/*
 * Parses the client object of a note into a Client holding only its text, or null when the input
 * is not a JSON object.
 */
package com.brilazo.beans;

import com.brilazo.JsonUtil.JSONParseUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client a note or comment was sent from, the "client" object of a note: {"text":..}.
 */
public class Client extends Base {
	public static final String TEXT = "text";

	private String text;

	/**
	 * 客户端名称，如"网页版"
	 */
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns null when the text is not a JSON object (a missing or null client arrives as "").
	 */
	public static Client parseJsonDataAsBean(String jsonData) {
		JSONParseUtil jsonParseUtil = null;
		try {
			// An empty string throws JSONException here, so a note with no client gets null rather
			// than a Client with empty text.
			jsonParseUtil = new JSONParseUtil(new JSONObject(jsonData));
		} catch (JSONException e) {
			return null;
		}
		Client client = new Client();
		client.setText(jsonParseUtil.getString(TEXT));
		return client;
	}
}
