/*
 * Receives one NetHelper request's outcome: data array and total on success, code and message on
 * failure.
 */
package com.zenbeno.androidcore.net;

import org.json.JSONArray;

/**
 * 网络数据监听
 */
public interface NetRequestListener{
	void onSuccess(String url, JSONArray data, int total);
	/**
	 * @param url 地址
	 * @param code 错误码
	 * @param msg 客户端看到的错误提示
	 */
	void onFail(String url,String code,String msg);
}
