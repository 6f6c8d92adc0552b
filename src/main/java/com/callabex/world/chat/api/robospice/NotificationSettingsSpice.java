/*
 * Sends notification preferences to the server as a form-encoded POST and parses the reply as a
 * BaseModel. The one nested request takes three integers in its constructor and sends each one as
 * decimal text when loadDataFromNetwork runs, logging the request before the call and the raw
 * reply after it.
 */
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

public class NotificationSettingsSpice {

	public static class UpdateNotificationSettings extends CustomSpiceRequest<BaseModel> {

		/**
		 * The three values are plain ints with no range check here, so whatever the caller passes,
		 * for example 0 or 1, is sent unchanged.
		 */
		private int userNotifications;
		private int groupNotifications;
		private int showMessage;

		public UpdateNotificationSettings(int userNotifications, int groupNotifications, int showMessage) {

			super(BaseModel.class);

			this.userNotifications = userNotifications;
			this.groupNotifications = groupNotifications;
			this.showMessage = showMessage;


		}

		@Override
		public BaseModel loadDataFromNetwork() throws Exception {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

			// Append each field to the form
			formBuilder.add("user_notification", String.valueOf(userNotifications));

			formBuilder.add("group_notification", String.valueOf(groupNotifications));

			formBuilder.add("show_message", String.valueOf(showMessage));

			RequestBody formBody = formBuilder.build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/user/device/notifications").post(formBody);

			Call connection = getOkHttpClient().newCall(request.build());

			Logger.logRequest("v", "LOG", request);

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			String responseBody = resBody.string();

			// The reply is logged with a RECEIVE: prefix before parsing, so a body that fails to
			// map onto BaseModel is still recorded.
			Logger.custom("i", "LOG", "RECEIVE: " + responseBody);

			ObjectMapper mapper = new ObjectMapper();

			return mapper.readValue(responseBody, BaseModel.class);
		}

	}

}
