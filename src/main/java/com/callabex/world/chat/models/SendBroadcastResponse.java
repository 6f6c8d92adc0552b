package com.callabex.world.chat.models;

import com.callabex.world.chat.extendables.BaseModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply of broadcast/send: the code alone.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SendBroadcastResponse extends BaseModel {

}
