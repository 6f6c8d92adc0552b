package com.callabex.world.chat.api.robospice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;
import com.callabex.world.chat.utils.Logger;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

/**
 * Chat API calls. Each nested class is one request that runs an OkHttp call and parses the body
 * with Jackson.
 */
public class ChatSpice {

	/**
	 * Deletes all chats of the current user on the server. The form is empty: the user comes from
	 * the headers.
	 */
	public static class DeleteAllChats extends CustomSpiceRequest<BaseModel> {

		public DeleteAllChats() {
			super(BaseModel.class);
		}

		@Override
		public BaseModel loadDataFromNetwork() throws Exception {

			RequestBody formBody = new FormEncodingBuilder().build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/chat/deleteAll").post(formBody);

			Call connection = getOkHttpClient().newCall(request.build());

			Logger.logRequest("i", "LOG", request);

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			String responseBody = resBody.string();

			Logger.custom("i", "LOG", responseBody);

			ObjectMapper mapper = new ObjectMapper();

			return mapper.readValue(responseBody, BaseModel.class);
		}

	}
}
