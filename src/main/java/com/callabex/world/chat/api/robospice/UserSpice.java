package com.callabex.world.chat.api.robospice;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.chat.models.BlockedUsers;
import com.callabex.world.chat.models.UserWrapper;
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
 * Groups the user API calls: profile, name and image, blocked users and the change of number. Each
 * nested class is one request that runs an OkHttp call and parses the body with Jackson.
 */
public class UserSpice {

	/**
	 * Changes the current user's first and last name.
	 */
	public static class UpdateUserFirstNameAndLastName extends CustomSpiceRequest<BaseModel> {

		private String firstName;

		private String lastName;

		public UpdateUserFirstNameAndLastName(String firstName, String lastName) {
			super(BaseModel.class);
			this.firstName = firstName;
			this.lastName = lastName;
		}

		@Override
		public BaseModel loadDataFromNetwork() throws Exception {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

			// Null names are sent as empty values, so the server always gets both fields.
			formBuilder.add("firstname", firstName == null ? "" : firstName);

			formBuilder.add("lastname", lastName == null ? "" : lastName);

			RequestBody formBody = formBuilder.build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/user/update").post(formBody);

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
	 * Sets the current user's image, given as the file ids of the uploaded image and thumbnail.
	 */
	public static class UpdateUserImage extends CustomSpiceRequest<BaseModel> {

		private String image;

		private String imageThumb;

		public UpdateUserImage(String image, String imageThumb) {
			super(BaseModel.class);
			this.image = image;
			this.imageThumb = imageThumb;
		}

		@Override
		public BaseModel loadDataFromNetwork() throws Exception {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

			// As in BroadcastSpice.UpdateBroadcast, an empty value is left out of the form, so the
			// server keeps what it has for that field.
			if (!TextUtils.isEmpty(image)) {
				formBuilder.add("image", image);
			}

			if (!TextUtils.isEmpty(imageThumb)) {
				formBuilder.add("image_thumb", imageThumb);
			}

			RequestBody formBody = formBuilder.build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/user/update").post(formBody);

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
	 * Lists the users the current user has blocked.
	 */
	public static class GetBlockedContact extends CustomSpiceRequest<BlockedUsers> {

		public GetBlockedContact() {
			super(BlockedUsers.class);
		}

		@Override
		public BlockedUsers loadDataFromNetwork() throws Exception {

			Request.Builder request = new Request.Builder().headers(getGetHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/user/blocked").get();

			Call connection = getOkHttpClient().newCall(request.build());

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			String responseBody = resBody.string();

			Logger.custom("i", "LOG", responseBody);

			ObjectMapper mapper = new ObjectMapper();

			return mapper.readValue(responseBody, BlockedUsers.class);
		}

	}

	/**
	 * Blocks the users whose numeric ids are given as one comma-joined string.
	 */
	public static class BlockContact extends CustomSpiceRequest<BaseModel> {

		private String userIds;

		public BlockContact(String userIds) {
			super(BaseModel.class);
			this.userIds = userIds;
		}

		@Override
		public BaseModel loadDataFromNetwork() throws Exception {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

			formBuilder.add("user_ids", userIds);

			RequestBody formBody = formBuilder.build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/user/block").post(formBody);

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
	 * Unblocks the users whose numeric ids are given as one comma-joined string.
	 */
	public static class UnBlockContact extends CustomSpiceRequest<BaseModel> {

		private String userIds;

		public UnBlockContact(String userIds) {
			super(BaseModel.class);
			this.userIds = userIds;
		}

		@Override
		public BaseModel loadDataFromNetwork() throws Exception {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

			formBuilder.add("user_ids", userIds);

			RequestBody formBody = formBuilder.build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/user/unblock").post(formBody);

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
	 * Reads the profile of a user, named by its id or by comma-joined ids of one person. getDetail
	 * goes out as get_detail 1 or 0.
	 */
	public static class GetProfile extends CustomSpiceRequest<UserWrapper> {

		private String userIds;

		private boolean getDetail;

		public GetProfile(String userIds, boolean getDetail) {
			super(UserWrapper.class);
			this.userIds = userIds;
			this.getDetail = getDetail;
		}

		@Override
		public UserWrapper loadDataFromNetwork() throws Exception {

			Request.Builder request = new Request.Builder().headers(getGetHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/user/profile?user_id=" + URLEncoder.encode(userIds, "UTF-8") + "&get_detail=" + (getDetail ? "1" : "0")).get();

			Call connection = getOkHttpClient().newCall(request.build());

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			String responseBody = resBody.string();

			Logger.custom("i", "LOG", responseBody);

			ObjectMapper mapper = new ObjectMapper();

			return mapper.readValue(responseBody, UserWrapper.class);
		}

	}

	/**
	 * Asks the server to move the current user to a new phone number; the change completes when
	 * the confirming SMS reaches the server.
	 */
	public static class ChangeNumber extends CustomSpiceRequest<BaseModel> {

		private String newNumber;

		public ChangeNumber(String newNumber) {
			super(BaseModel.class);
			this.newNumber = newNumber;
		}

		@Override
		public BaseModel loadDataFromNetwork() throws Exception {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

			formBuilder.add("new_number", newNumber);

			RequestBody formBody = formBuilder.build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/user/changeNumber").post(formBody);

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
	 * Asks whether the registration of a phone number is done: code 1030 while the server still
	 * waits for the SMS, 2000 once it arrived.
	 */
	public static class CheckRegistration extends CustomSpiceRequest<com.callabex.world.chat.models.CheckRegistration> {

		private String phoneNumber;

		public CheckRegistration(String phoneNumber) {
			super(com.callabex.world.chat.models.CheckRegistration.class);
			this.phoneNumber = phoneNumber;
		}

		@Override
		public com.callabex.world.chat.models.CheckRegistration loadDataFromNetwork() throws Exception {

			Request.Builder request = new Request.Builder().headers(getGetHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/user/checkRegistration?phone_number=" + URLEncoder.encode(phoneNumber, "UTF-8")).get();

			Call connection = getOkHttpClient().newCall(request.build());

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			String responseBody = resBody.string();

			Logger.custom("d", "LOG", responseBody);

			ObjectMapper mapper = new ObjectMapper();

			return mapper.readValue(responseBody, com.callabex.world.chat.models.CheckRegistration.class);
		}

	}
}
