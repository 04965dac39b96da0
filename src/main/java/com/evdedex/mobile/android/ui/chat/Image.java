package com.evdedex.mobile.android.ui.chat;

/**
 * Screenshot image of the screen-sharing feature, held by ChatManager; nothing builds one yet.
 */
public class Image {
}
