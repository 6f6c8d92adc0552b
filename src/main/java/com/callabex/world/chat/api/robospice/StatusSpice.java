/*
 * Fetches status data with a GET request that has no parameters, logs the raw body with a STATUS:
 * prefix, and then maps it onto StatusHolder.
 */
package com.callabex.world.chat.api.robospice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.callabex.world.chat.models.StatusHolder;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;
import com.callabex.world.chat.utils.Logger;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

public class StatusSpice {

	public static class GetStatus extends CustomSpiceRequest<StatusHolder> {

		public GetStatus() {
			super(StatusHolder.class);
		}

		@Override
		public StatusHolder loadDataFromNetwork() throws Exception {

			// The GET headers come from CustomSpiceRequest; execute then blocks until the reply
			// arrives, and network errors leave as exceptions.
			Request.Builder request = new Request.Builder().headers(getGetHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/user/status").get();

			Call connection = getOkHttpClient().newCall(request.build());

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			String responseBody = resBody.string();

			Logger.custom("e", "LOG", "STATUS: " + responseBody);

			ObjectMapper mapper = new ObjectMapper();

			return mapper.readValue(responseBody, StatusHolder.class);
		}

	}

}
