package com.callabex.world.chat.services.robospice;

import android.text.TextUtils;

import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.utils.Helper;
import com.octo.android.robospice.request.SpiceRequest;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Base of every request of the app: gives the OkHttp client and the headers that name the signed-in
 * user. The "server_url" setting, when set, points every API_HOST address at another server.
 */
public abstract class CustomSpiceRequest<T> extends SpiceRequest<T> {

	/**
	 * The host written in the request URLs.
	 */
	public static final String API_HOST = "https://www2.chat-api.example";

	private static OkHttpClient okHttpClient;

	public CustomSpiceRequest(Class<T> clazz) {
		super(clazz);
	}

	/**
	 * One client for all requests; its interceptor reads the setting at each call, so a change of
	 * "server_url" applies to the next request.
	 */
	public static synchronized OkHttpClient getOkHttpClient() {
		if (okHttpClient == null) {
			okHttpClient = new OkHttpClient();
			okHttpClient.interceptors().add(new ServerUrlInterceptor());
		}
		return okHttpClient;
	}

	/**
	 * Headers of a GET: the user id (phone number) and the token.
	 */
	public Headers getGetHeaders() {
		return userHeaders();
	}

	/**
	 * Headers of a POST: the same user id and token; the body sets its own content type.
	 */
	public Headers getPostHeaders() {
		return userHeaders();
	}

	private static Headers userHeaders() {
		Headers.Builder builder = new Headers.Builder();
		builder.add("user_id", Helper.getUserId());
		builder.add("token", SpikaEnterpriseApp.getSharedPreferences().getCustomString("token"));
		return builder.build();
	}

	/**
	 * Replaces scheme, host and port of an API_HOST address with those of the "server_url" setting;
	 * path and query stay. With the setting empty the request goes out unchanged.
	 */
	private static class ServerUrlInterceptor implements Interceptor {

		@Override
		public Response intercept(Chain chain) throws IOException {
			Request request = chain.request();
			String serverUrl = SpikaEnterpriseApp.getSharedPreferences().getCustomString("server_url");
			if (!TextUtils.isEmpty(serverUrl) && request.urlString().startsWith(API_HOST)) {
				HttpUrl base = HttpUrl.parse(serverUrl.trim());
				if (base == null) {
					throw new IOException("Bad server_url setting: " + serverUrl);
				}
				HttpUrl url = request.httpUrl().newBuilder()
						.scheme(base.scheme())
						.host(base.host())
						.port(base.port())
						.build();
				request = request.newBuilder().url(url).build();
			}
			return chain.proceed(request);
		}
	}
}
