package com.callabex.world.chat.models;

import com.callabex.world.chat.extendables.BaseModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply of user/checkRegistration: code 1030 while the confirming SMS has not arrived, 2000 once
 * it has.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckRegistration extends BaseModel {

}
