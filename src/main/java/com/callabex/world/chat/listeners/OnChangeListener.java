package com.callabex.world.chat.listeners;

/**
 * Told when an item of a list changes (e.g. a row is checked or unchecked).
 */
public interface OnChangeListener<T> {

    void onChange(T obj, boolean isFromDetails);
}
