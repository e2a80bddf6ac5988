/*
 * Holds one process-wide Volley queue, created lazily on the application context, and sends form
 * POST requests whose parameters come from the given map. Responses go to the response listener
 * and failures go to the error listener.
 */
package com.garravio.mallcoo.util.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

/**
 * 网络请求: 一个 Volley 请求队列
 */
public class WebAPI {
	private static WebAPI instance;
	private RequestQueue requestQueue;

	private WebAPI(Context context) {
		// The application context keeps the singleton from holding on to the first caller's
		// activity.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized WebAPI getInstance(Context context) {
		if (instance == null) {
			instance = new WebAPI(context);
		}
		return instance;
	}

	/**
	 * 表单 POST, 返回的字符串在主线程交给 listener
	 */
	public void requestPost(String url, final Map<String, String> params, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		requestQueue.add(new StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		});
	}
}
