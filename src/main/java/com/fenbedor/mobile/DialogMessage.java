package com.fenbedor.mobile;

/**
 * Title and text of a message box, handed from the engine's thread to the UI handler.
 */
public class DialogMessage {
	public String title;
	public String message;

	public DialogMessage(String title, String message) {
		this.title = title;
		this.message = message;
	}
}
