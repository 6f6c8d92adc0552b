package com.callabex.world.chat.api.robospice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.callabex.world.chat.models.UploadFileResult;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;
import com.callabex.world.chat.utils.Logger;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * File API calls: upload a file (the reply names its file id) and download a file by id. Each
 * nested class is one request that runs an OkHttp call.
 */
public class FileSpice {

	/**
	 * Uploads one file as the multipart part "file" and parses the reply as UploadFileResult.
	 */
	public static class UploadFile extends CustomSpiceRequest<UploadFileResult> {

		private File file;

		public UploadFile(File file) {
			super(UploadFileResult.class);
			this.file = file;
		}

		@Override
		public UploadFileResult loadDataFromNetwork() throws Exception {

			// The content type is guessed from the file name; an unknown one goes as plain bytes.
			String type = URLConnection.guessContentTypeFromName(file.getName());
			if (type == null) {
				type = "application/octet-stream";
			}

			RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
					.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(type), file))
					.build();

			Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/file/upload").post(body);

			Call connection = getOkHttpClient().newCall(request.build());

			Logger.logRequest("i", "LOG", request);

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			String responseBody = resBody.string();

			Logger.custom("i", "LOG", responseBody);

			ObjectMapper mapper = new ObjectMapper();

			return mapper.readValue(responseBody, UploadFileResult.class);
		}

	}

	/**
	 * Downloads the raw bytes of the file with the given id. An unknown id (any reply other than
	 * 2xx) fails the request; it is not retried.
	 */
	public static class DownloadFile extends CustomSpiceRequest<byte[]> {

		private String fileId;

		public DownloadFile(String fileId) {
			super(byte[].class);
			this.fileId = fileId;
			// A missing file stays missing: no retries.
			setRetryPolicy(null);
		}

		@Override
		public byte[] loadDataFromNetwork() throws Exception {

			Request.Builder request = new Request.Builder().headers(getGetHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/file/download?file_id=" + URLEncoder.encode(fileId, "UTF-8")).get();

			Call connection = getOkHttpClient().newCall(request.build());

			Response res = connection.execute();

			ResponseBody resBody = res.body();

			if (!res.isSuccessful()) {
				resBody.close();
				throw new IOException("Download of file " + fileId + " failed: HTTP " + res.code());
			}

			return resBody.bytes();
		}

	}
}
