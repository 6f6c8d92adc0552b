package com.callabex.world.chat.api.robospice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.chat.models.GetBackroundDataResponse;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;
import com.callabex.world.chat.utils.Logger;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.net.URLEncoder;

/**
 * Message API calls that the background chat data uses: fetch the messages of a chat, report
 * messages as received, remove messages. Each nested class runs an OkHttp call and parses the body
 * with Jackson.
 */
public class BackgroundDataChatSpice {

	/**
	 * Fetches the messages of a chat after the given message id, with the chat and its other user.
	 */
	public static class GetMessages extends CustomSpiceRequest<GetBackroundDataResponse> {

		private String chatId;

		private String msgId;

		public GetMessages(String chatId, String msgId) {
			super(GetBackroundDataResponse.class);
			this.chatId = chatId;
			this.msgId = msgId;
		}

		@Override
		public GetBackroundDataResponse loadDataFromNetwork() throws Exception {

			// A null id is sent as an empty value.
			Request.Builder request = new Request.Builder().headers(getGetHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/message/list?chat_id=" + URLEncoder.encode(chatId == null ? "" : chatId, "UTF-8") + "&last_msg_id=" + URLEncoder.encode(msgId == null ? "" : msgId, "UTF-8")).get();

			Call connection = getOkHttpClient().newCall(request.build());

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			String responseBody = resBody.string();

			Logger.custom("i", "LOG", responseBody);

			ObjectMapper mapper = new ObjectMapper();

			return mapper.readValue(responseBody, GetBackroundDataResponse.class);
		}

	}

	/**
	 * Reports messages as received. messageIds is one comma-joined string; inChat goes out as
	 * in_chat 1 or 0.
	 */
	public static class ReceiveMessages extends CustomSpiceRequest<BaseModel> {

		private String chatId;

		private String messageIds;

		private boolean inChat;

		public ReceiveMessages(String chatId, String messageIds, boolean inChat) {
			super(BaseModel.class);
			this.chatId = chatId;
			this.messageIds = messageIds;
			this.inChat = inChat;
		}

		@Override
		public BaseModel loadDataFromNetwork() throws Exception {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

			formBuilder.add("chat_id", chatId == null ? "" : chatId);

			formBuilder.add("message_ids", messageIds == null ? "" : messageIds);

			formBuilder.add("in_chat", inChat ? "1" : "0");

			RequestBody formBody = formBuilder.build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/message/receive").post(formBody);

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

	/**
	 * Removes messages on the server; messageIds is one comma-joined string.
	 */
	public static class RemoveMessages extends CustomSpiceRequest<BaseModel> {

		private String messageIds;

		public RemoveMessages(String messageIds) {
			super(BaseModel.class);
			this.messageIds = messageIds;
		}

		@Override
		public BaseModel loadDataFromNetwork() throws Exception {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

			formBuilder.add("message_ids", messageIds == null ? "" : messageIds);

			RequestBody formBody = formBuilder.build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/message/remove").post(formBody);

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
