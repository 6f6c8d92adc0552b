/*
 * Sends a contact phone list to the server as one form-encoded POST under the contacts key and
 * maps the JSON reply onto SyncFavoritesModel. The one nested request keeps the phones string from
 * its constructor until loadDataFromNetwork builds the call and runs it synchronously with the
 * headers and client from CustomSpiceRequest.
 */
package com.callabex.world.chat.api.robospice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.callabex.world.chat.models.SyncFavoritesModel;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

public class ContactSpice {

    public static class SycroniseContact extends CustomSpiceRequest<SyncFavoritesModel> {

        private String phones;

        public SycroniseContact(String phones) {

            super(SyncFavoritesModel.class);


            this.phones = phones;

        }

        @Override
        public SyncFavoritesModel loadDataFromNetwork() throws Exception {

            // phones is sent as a single value, as given; any joining or formatting of several
            // numbers is left to the caller.
            RequestBody formBody = new FormEncodingBuilder().
                    add("contacts", phones).
                    build();

            Request.Builder request = new Request.Builder().headers(getPostHeaders()).url("https://www2.chat-api.example/app/Server/wwwroot/api.php/v1/user/sync/contacts").post(formBody);
            Call connection = getOkHttpClient().newCall(request.build());

            Response res = connection.execute();

            ResponseBody resBody = res.body();

            String responseBody = resBody.string();
            ObjectMapper mapper = new ObjectMapper();

            return mapper.readValue(responseBody, SyncFavoritesModel.class);
        }

    }
}
