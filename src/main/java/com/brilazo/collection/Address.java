/*
 * Fetches the province list synchronously through BaseAPI.HTTPGet, blocking the caller, and
 * returns the raw body without using a handler.
 */
package com.brilazo.collection;

import android.content.Context;

import com.brilazo.Information.Infor;

public class Address {
	private BaseAPI baseAPI = null;

	public Address(Context context) {
		this.baseAPI = new BaseAPI(context);

	}

	/**
	 * 获取地址信息
	 * 
	 * @return
	 */
	public String getAddressInfo() {

		// URL
		String urlstr = Infor.URL + "area/provinces" + "?_client_id="
				+ Infor.client_id + "&_version=" + Infor.version;
		String HTTPGetData = "";

		try {
			HTTPGetData = this.baseAPI.HTTPGet(urlstr);
		} catch (Exception e) {
		}
		// Null if the reply was not 200 OK or had no body.
		return HTTPGetData;
	}

}
