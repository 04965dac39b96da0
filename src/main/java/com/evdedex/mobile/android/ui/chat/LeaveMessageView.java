/*
 * Builds a scrollable form with a bold title, a header text, an e-mail field, a message field
 * prefilled with the given text, and an orange send button, each placed as a row of one table. The
 * constructor creates every child and keeps the two edit fields and the button in fields, so the
 * click handler can read them later. Pressing send shows a short, vertically centered toast when
 * the e-mail text is empty. Otherwise it passes both strings to the subclass's
 * onSubmitLeaveMessageView, with no format check on the e-mail and no check on the message.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.PxDpConverter;

/**
 * Abstract view that lets the visitor leave an e-mail address and a message.
 */
public abstract class LeaveMessageView extends ScrollView
{
	/**
	 * Created first in the constructor because newTextView and every padding call below depend on
	 * it.
	 */
	private PxDpConverter pxDp;
	/**
	 * Assigned inside newEmailAddressView during construction and read by the send button's click
	 * handler.
	 */
	private EditText emailTextEdit;
	/**
	 * Assigned inside newMessageView during construction; the click handler reads its text at the
	 * time of the click.
	 */
	private EditText messageTextEdit;
	private Button submit;

	public LeaveMessageView(Activity activity, String chatLineMsg) {
		super(activity);

		pxDp = new PxDpConverter(activity);

		TableLayout about = new TableLayout(activity);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(layoutParams);

		// Column 0 both shrinks and stretches, so each single-cell row takes the full table width
		// and long text wraps instead of overflowing.
		about.setColumnShrinkable(0, true);
		about.setColumnStretchable(0, true);

		TableRow row0 = new TableRow(activity);
		View headerMsg = newTextView(LocalizedStringsHandler.getStringMsg("LeaveMessageView.ViewTitleStr"),
                                     Typeface.BOLD, activity, 20);
		row0.addView(headerMsg);
		about.addView(row0, tableRowAlignCenterFillParent());

		TableRow row1 = new TableRow(activity);
		row1.addView(newTextView(LocalizedStringsHandler.getStringMsg("LeaveMessageView.HeaderTextStr"),
		                              Typeface.NORMAL, activity, 14));
		about.addView(row1, tableRowAlignCenterFillParent());

		TableRow row2 = new TableRow(activity);

		// Calling newEmailAddressView also sets emailTextEdit, which the click listener needs
		// before any click can happen.
		View emailTextRow =  newEmailAddressView(activity);
		row2.addView(emailTextRow);
		pxDp.setPaddingDp(row2, 0, 10, 0, 0);
		about.addView(row2);
		TableRow row3 = new TableRow(activity);

		// chatLineMsg becomes the editable starting text of the message field rather than a fixed
		// label.
		View messageTextRow = newMessageView(chatLineMsg, activity);
		row3.addView(messageTextRow);

		pxDp.setPaddingDp(row3, 0, 10, 0, 0);
		about.addView(row3);

		LinearLayout layExit = new LinearLayout(activity);

		submit = new Button(activity);
		submit.setText(LocalizedStringsHandler.getStringMsg("LeaveMessageView.SendButtonStr"));
		submit.setTextColor(Color.WHITE);
		submit.setTypeface(null, Typeface.BOLD);
		int buttonFontSize = 16;
		submit.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonFontSize);
		pxDp.setPaddingDp(submit, 15, 15, 15, 15);

		// Both stops use the same orange, the second at alpha 0xB0 (176 of 255). Drawn bottom to
		// top, this makes the button more transparent toward its top edge.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
		                                           new int[] {0xFFFF8C00, 0xB0FF8C00});
		// GradientDrawable takes the radius in pixels, so this is 18 px at any screen density.
		gd.setCornerRadius(18);
		submit.setBackgroundDrawable(gd);

		submit.setClickable(true);

		submit.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {

				String strEmail = emailTextEdit.getText().toString();
				String strMessage = messageTextEdit.getText().toString();

				// Only emptiness is tested, so an address of a single space passes and is
				// submitted.
				if (strEmail.isEmpty())
				{
					Toast toast = Toast.makeText(activity, LocalizedStringsHandler.getStringMsg("LeaveMessageView.NoEmailAlertBodyStr"),
					                             Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
				else
				// all OK
				{
					// The subclass decides what submission does; this view neither clears nor
					// hides itself afterwards.
					onSubmitLeaveMessageView(strEmail, strMessage);
				}
			}
		});
		layExit.addView(submit, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layExit.setGravity(Gravity.CENTER);
		layExit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		layExit.setId(1009);
		pxDp.setPaddingDp(layExit, 0, 10, 0, 0);
		TableRow row9 = new TableRow(activity);
		row9.addView(layExit, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		about.addView(row9);
		// Gives the whole form a 10 dp margin inside the scroll view.
		pxDp.setPaddingDp(about, 10, 10, 10, 10);
		addView(about);
	}

	/**
	 * Layout params for the two text rows: the cell fills the row and the text is centered in it.
	 */
	private ViewGroup.LayoutParams tableRowAlignCenterFillParent() {
		TableRow.LayoutParams ret = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
		                                                      LayoutParams.FILL_PARENT);
		ret.gravity = Gravity.CENTER;
		return ret;
	}

	private View newEmailAddressView(Context context) {
		emailTextEdit = new EditText(context);
		emailTextEdit.setHint(LocalizedStringsHandler.getStringMsg("EmailPlaceholderStr"));
		emailTextEdit.setFocusable(true);
		emailTextEdit.setCursorVisible(true);
		emailTextEdit.setBackgroundDrawable(UIHelper.getGradientBackground(Color.WHITE));
		return emailTextEdit;
	}

	/**
	 * Called only from the send click, and only after the e-mail text was found non-empty.
	 */
	public abstract void onSubmitLeaveMessageView(String email, String msg);

	/**
	 * textSize is in sp: the title uses 20 and the header 14, both black and centered with 5 dp
	 * padding.
	 */
	private View newTextView(String text, int textStyle, Context context, int textSize) {
		TextView message = new TextView(context);

		message.setTypeface(null, textStyle);
		message.setText(text);
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		message.setTextColor(Color.BLACK);
		message.setGravity(Gravity.CENTER);
		pxDp.setPaddingDp(message, 5, 5, 5, 5);
		return message;
	}

	private View newMessageView(String text, Context context) {
		messageTextEdit = new EditText(context);
		messageTextEdit.setText(text);
		// The field is at least three lines tall, and TOP gravity starts the text at its top
		// instead of its vertical middle.
		messageTextEdit.setMinLines(3);
		messageTextEdit.setGravity(Gravity.TOP);
		messageTextEdit.setBackgroundDrawable(UIHelper.getGradientBackground(Color.WHITE));
		return messageTextEdit;
	}
}
