/*
 * Groups the request classes for a broadcast feature against a remote HTTP API: fetch a
 * broadcast's messages, send to one, list, create, update, delete, and change its members. Each
 * nested class stores its constructor arguments in fields. When loadDataFromNetwork runs, it turns
 * them into a GET query string or a form-encoded POST body and adds headers and an HTTP client
 * taken from CustomSpiceRequest. It then executes the call synchronously and maps the whole
 * response body with Jackson onto the type given to the superclass constructor. The classes share
 * no state; each call builds its own request and ObjectMapper.
 */
package com.callabex.world.chat.api.robospice;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.chat.models.BroadcastCreate;
import com.callabex.world.chat.models.BroadcastHolder;
import com.callabex.world.chat.models.GetBroadcastMessagesResponse;
import com.callabex.world.chat.models.SendBroadcastResponse;
import com.callabex.world.chat.security.JNAesCrypto;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;
import com.callabex.world.chat.utils.Logger;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

/**
 * Serves only as a namespace and has no fields or methods of its own.
 */
public class BroadcastSpice {

	/**
	 * Fetches the messages of one broadcast with a GET request that carries broadcast_id in the
	 * query string.
	 */
	public static class GetMessageForBroadcast extends CustomSpiceRequest<GetBroadcastMessagesResponse> {

		private String broadcastId;

		public GetMessageForBroadcast(String broadcastId) {
			super(GetBroadcastMessagesResponse.class);
			this.broadcastId = broadcastId;

		}

		@Override
		public GetBroadcastMessagesResponse loadDataFromNetwork() throws Exception {

			// broadcastId is joined to the query string by plain concatenation with no URL
			// encoding, so it is sent as given, and a null id becomes the literal text null.
			Request.Builder request = new Request.Builder().headers(getGetHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/broadcast/messages?broadcast_id=" + broadcastId).get();

			Call connection = getOkHttpClient().newCall(request.build());

			// execute blocks the current thread until the server answers, and a network failure
			// throws an IOException that leaves through the throws clause.
			Response res = connection.execute();

			ResponseBody resBody = res.body();

			// string() reads the whole body into memory and closes it, so the body can be read
			// only this once.
			String responseBody = resBody.string();

			ObjectMapper mapper = new ObjectMapper();

			// Malformed JSON makes readValue throw, so the request fails instead of returning a
			// partial object.
			return mapper.readValue(responseBody, GetBroadcastMessagesResponse.class);
		}
	}

	/**
	 * Posts one message to a broadcast; broadcast_id and type are always sent, and every other
	 * part only when it is present.
	 */
	public static class SendMessage extends CustomSpiceRequest<SendBroadcastResponse> {

		private String broadcastId;

		private String text;

		private String fileId;

		private String thumbId;

		private String attributes;

		private int type;

		private String longitude;

		private String latitude;

        /**
         * attributes stays null in this variant, so the attributes field is left out of the form.
         */
        public SendMessage(int type, String broadcastId, String text, String fileId, String thumbId, String latitude, String longitude){
			super(SendBroadcastResponse.class);
			this.type = type;
			this.broadcastId = broadcastId;
			this.text = text;
			this.fileId = fileId;
			this.thumbId = thumbId;
			this.longitude = longitude;
            this.latitude = latitude;
        }
		/**
		 * Takes latitude before longitude, the reverse of the field order, so callers must pass
		 * the coordinates in this order; attributes is sent unchanged.
		 */
		public SendMessage(String attributes,int type, String broadcastId, String text, String fileId, String thumbId, String latitude, String longitude) {
			super(SendBroadcastResponse.class);
			this.type = type;
			this.broadcastId = broadcastId;
			this.text = text;
			this.fileId = fileId;
			this.thumbId = thumbId;
			this.longitude = longitude;
			this.latitude = latitude;
			this.attributes = attributes;
		}

		@Override
		public SendBroadcastResponse loadDataFromNetwork() throws Exception {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

			// Append each field to the form
			formBuilder.add("broadcast_id", broadcastId);

			// type is sent as decimal text, so 3 becomes "3".
			formBuilder.add("type", String.valueOf(type));

			// TextUtils.isEmpty is true for both null and "", so a missing text omits the field;
			// present text goes through JNAesCrypto.encryptJN before it is added.
			if (!TextUtils.isEmpty(text)) {
				formBuilder.add("text", JNAesCrypto.encryptJN(text));
			}

			if (!TextUtils.isEmpty(fileId)) {
				formBuilder.add("file_id", fileId);
			}

			if (!TextUtils.isEmpty(thumbId)) {
				formBuilder.add("thumb_id", thumbId);
			}
			if (!TextUtils.isEmpty(attributes)) {
				formBuilder.add("attributes", attributes);
			}

			// Location is added only when both coordinates are non-empty; if either is missing,
			// neither is sent, and each value goes through JNAesCrypto.encryptJN.
			if(!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude))
			{
				formBuilder.add("longitude", JNAesCrypto.encryptJN(longitude));
				formBuilder.add("latitude", JNAesCrypto.encryptJN(latitude));
			}

			if(!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude))
			{
				formBuilder.add("longitude", JNAesCrypto.encryptJN(longitude));
				formBuilder.add("latitude", JNAesCrypto.encryptJN(latitude));
			}

			RequestBody formBody = formBuilder.build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/broadcast/send").post(formBody);

			Call connection = getOkHttpClient().newCall(request.build());

			// Logging comes before execute, so the request is recorded even when the network call
			// then throws.
			Logger.logRequest("i","LOG",request);

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			String responseBody = resBody.string();

			// The raw reply is logged before parsing, so it stays visible even if readValue
			// throws.
			Logger.custom("w","LOG",responseBody);

			ObjectMapper mapper = new ObjectMapper();

			return mapper.readValue(responseBody, SendBroadcastResponse.class);
		}

	}

	/**
	 * Renames a broadcast or changes its images; broadcast_id is always sent, and passing null or
	 * "" for name, image or imageThumb leaves that field out of the form.
	 */
	public static class UpdateBroadcast extends CustomSpiceRequest<BaseModel> {

		private String broadcastId;
		private String name;
		private String image;
		private String imageThumb;

		public UpdateBroadcast(String broadcastId, String name, String image, String imageThumb) {
			super(BaseModel.class);
			this.broadcastId = broadcastId;
			this.name = name;
			this.image = image;
			this.imageThumb = imageThumb;
		}

		@Override
		public BaseModel loadDataFromNetwork() throws Exception {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

			// Append each field to the form
			formBuilder.add("broadcast_id", broadcastId);

			if (!TextUtils.isEmpty(name)) {
				formBuilder.add("name", name);
			}
			// Add image if it's present
			if (!TextUtils.isEmpty(image)) {
				formBuilder.add("image", image);
			}

			// Add image_thumb if it's present
			if (!TextUtils.isEmpty(imageThumb)) {
				formBuilder.add("image_thumb", imageThumb);
			}

			RequestBody formBody = formBuilder.build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/broadcast/update").post(formBody);

			Call connection = getOkHttpClient().newCall(request.build());

			Logger.logRequest("i", "LOG", request);

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			String responseBody = resBody.string();

			Logger.custom("e", "LOG", responseBody);

			ObjectMapper mapper = new ObjectMapper();

			return mapper.readValue(responseBody, BaseModel.class);
		}

	}

	/**
	 * Deletes a broadcast with a POST form whose only field is broadcast_id.
	 */
	public static class DeleteBroadcast extends CustomSpiceRequest<BaseModel> {

		private String broadcastId;

		public DeleteBroadcast(String broadcastId) {
			super(BaseModel.class);
			this.broadcastId = broadcastId;
		}

		@Override
		public BaseModel loadDataFromNetwork() throws Exception {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

			// Append each field to the form
			formBuilder.add("broadcast_id", broadcastId);


			RequestBody formBody = formBuilder.build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/broadcast/delete").post(formBody);

			Call connection = getOkHttpClient().newCall(request.build());

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			String responseBody = resBody.string();

			ObjectMapper mapper = new ObjectMapper();

			return mapper.readValue(responseBody, BaseModel.class);
		}

	}

	/**
	 * Sends a member change for a broadcast; the code gives operationRequest no meaning beyond
	 * sending it as decimal text, and userIds goes out as one string, as given.
	 */
	public static class HandleUser extends CustomSpiceRequest<BaseModel> {

		private String userIds;

		private String broadcastId;

		private int operationRequest;

		public HandleUser(String userIds, String broadcastId, int operationRequest) {
			super(BaseModel.class);
			this.userIds = userIds;
			this.broadcastId = broadcastId;
			this.operationRequest = operationRequest;
		}

		@Override
		public BaseModel loadDataFromNetwork() throws Exception {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

			// Append each field to the form
			formBuilder.add("user_ids", userIds);

			formBuilder.add("broadcast_id", broadcastId);

			formBuilder.add("operation_request", String.valueOf(operationRequest));

			RequestBody formBody = formBuilder.build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/broadcast/handleMembers").post(formBody);

			Call connection = getOkHttpClient().newCall(request.build());

			Logger.logRequest("i", "LOG", request);

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			String responseBody = resBody.string();

			Logger.custom("e", "LOG", responseBody);

			ObjectMapper mapper = new ObjectMapper();

			return mapper.readValue(responseBody, BaseModel.class);
		}

	}

	/**
	 * Lists broadcasts with a GET request that has no parameters and maps the reply onto
	 * BroadcastHolder.
	 */
	public static class GetBroadcasts extends CustomSpiceRequest<BroadcastHolder> {

		public GetBroadcasts() {
			super(BroadcastHolder.class);
		}

		@Override
		public BroadcastHolder loadDataFromNetwork() throws Exception {

			Request.Builder request = new Request.Builder().headers(getGetHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/broadcast/list").get();

			Call connection = getOkHttpClient().newCall(request.build());

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			String responseBody = resBody.string();

			Logger.custom("e", "LOG", responseBody);

			ObjectMapper mapper = new ObjectMapper();

			return mapper.readValue(responseBody, BroadcastHolder.class);
		}

	}

	/**
	 * Creates a broadcast; unlike UpdateBroadcast, it adds all four fields without any emptiness
	 * check, and sends users under the user_ids key.
	 */
	public static class CreateBroadcast extends CustomSpiceRequest<BroadcastCreate> {

		private String name;
		private String image;
		private String imageThumb;
		private String users;

		public CreateBroadcast(String name, String image, String image_thumb, String users) {
			super(BroadcastCreate.class);
			this.name = name;
			this.image = image;
			this.imageThumb = image_thumb;
			this.users = users;
		}

		@Override
		public BroadcastCreate loadDataFromNetwork() throws Exception {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

			// Append each field to the form
			formBuilder.add("name", name);

			formBuilder.add("image", image);

			formBuilder.add("image_thumb", imageThumb);

			formBuilder.add("user_ids", users);

			RequestBody formBody = formBuilder.build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/broadcast/create").post(formBody);

			Call connection = getOkHttpClient().newCall(request.build());

			Logger.logRequest("i", "LOG", request);

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			String responseBody = resBody.string();

			Logger.custom("e", "LOG", responseBody);

			ObjectMapper mapper = new ObjectMapper();

			return mapper.readValue(responseBody, BroadcastCreate.class);
		}

	}
}
