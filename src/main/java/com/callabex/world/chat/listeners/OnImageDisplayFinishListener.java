package com.callabex.world.chat.listeners;

/**
 * Told when an image loader has finished showing an image, successfully or not.
 */
public interface OnImageDisplayFinishListener {

    void onFinish(boolean isSuccess);
}
