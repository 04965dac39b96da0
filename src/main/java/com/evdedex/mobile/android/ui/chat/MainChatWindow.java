/*
 * Assembles the chat screen as a RelativeLayout with an animated notification bar at the top, a
 * text input bar at the bottom, a tappable hide strip just above that, and one swappable middle
 * view held in activeView. The middle view is a ChatMessagesView rebuilt from the history kept by
 * ChatWindowManage, an about panel, or a leave-message form; the three show methods install it.
 * Sending, ending, hiding, typing notices and leave-message delivery are passed to abstract
 * methods that a subclass implements. The draft in the input field is mirrored into
 * ChatWindowManage, so a newly built window restores it. Showing and hiding the soft keyboard go
 * through two posted Runnables, and the hide Runnable cancels a pending show.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.PxDpConverter;

import java.util.List;

public abstract class MainChatWindow extends RelativeLayout {

	private AnimatedTopChatBar animatedNotificationBar;
	private PxDpConverter pxDp;
	private ChatWindowManage activitySupport;
	private EditText textEdit;
	private Button sendTextButton;
	/**
	 * These IDs let RelativeLayout rules point at siblings: the chat view sits BELOW ID_TOP_BAR
	 * and ABOVE ID_HIDE_BAR, and the hide bar sits ABOVE ID_BOTTOM_BAR.
	 */
	private static final int ID_TOP_BAR = 1;
	private static final int ID_BOTTOM_BAR = 2;
	private static final int ID_MID_BAR = 3;
	private static final int ID_HIDE_BAR = 4;
	private static final int ID_TEXT_EDIT = 5;

	private static final int ID_SEND_BUTTON = 6;
	/**
	 * True once the send button has been enabled and visitorTyping reported for the current draft.
	 * A successful send clears it, so the next keystroke reports typing again.
	 */
	boolean runOnTextChange = false;
	private Activity activity;
	/**
	 * The single middle view on screen. addChatEntry, resizeChatScreen and the input field's click
	 * act on it only when it is a ChatMessagesView.
	 */
	private View activeView;

	public MainChatWindow(final ChatWindowManage activitySupport, final Activity activity,
	                      final Context context) {
		super(context);
		this.activity = activity;
		this.activitySupport = activitySupport;

		pxDp = new PxDpConverter(activity);

		final float MAIN_BAR_TOP_DP = 45;
		RelativeLayout.LayoutParams ruleTopBar = new RelativeLayout.LayoutParams(
		                                                                         LayoutParams.FILL_PARENT,
		                                                                         pxDp.dpToPx(MAIN_BAR_TOP_DP));
		// For a parent-alignment rule the second argument only acts as an on/off flag, so the
		// non-zero ID_TOP_BAR switches the rule on.
		ruleTopBar.addRule(RelativeLayout.ALIGN_PARENT_TOP, ID_TOP_BAR);
		RelativeLayout.LayoutParams ruleBottomBar = new RelativeLayout.LayoutParams(
		                                                                            LayoutParams.FILL_PARENT,
		                                                                            LayoutParams.WRAP_CONTENT);
		ruleBottomBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, ID_BOTTOM_BAR);
		RelativeLayout.LayoutParams ruleHideBar = new RelativeLayout.LayoutParams(
		                                                                          LayoutParams.FILL_PARENT,
		                                                                          LayoutParams.WRAP_CONTENT);
		// Stacks the hide strip directly on top of the input bar; the message list is later placed
		// above the strip.
		ruleHideBar.addRule(RelativeLayout.ABOVE, ID_BOTTOM_BAR);
		addView(topBar(context), ruleTopBar);
		addView(hideBar(context), ruleHideBar);
		addView(bottomBar(context), ruleBottomBar);

		// Runs after the bars are added, with activeView still null, so nothing is removed on this
		// first build.
		showChatView();
		setBackgroundDrawable(UIHelper.getGradientBlackBackground());

	}

	private ChatMessagesView scrollableMessages(final Activity activity, final Context context,
	                                            List<ChatEntry> chatHistory) {
		// The anonymous subclass routes the list's end and hide requests back through this
		// window's abstract methods.
		ChatMessagesView scroller = new ChatMessagesView(activity, context) {
			@Override
			public void endSession() {
				// The end-chat state is recorded before the subclass ends the session, and the
				// delegate, if one is registered, is told last. The log marks the true argument as
				// the visitor ending the chat.
				StateHandler.setEndChat();

				MainChatWindow.this.endSession();
				LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
				if (delegateAPI != null) {
					LPMobileLog.d("<Delegate Method> set onEndChat by the visitor");
					delegateAPI.onEndChat(true);
				}
			}

			@Override
			public void hideChat() {
				MainChatWindow.this.hideChat();
			}
		};
		pxDp.setPaddingDp(scroller, 2.5f, 2.5f, 2.5f, 2.5f);
		scroller.initializeView(chatHistory);
		scroller.setId(ID_MID_BAR);
		return scroller;
	}

	protected void showLeaveMessageView(final String chatLineMsg) {

		LPMobileLog.d("In showLeaveMessageView with msg: " + chatLineMsg);

		final LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();

		// Posting defers the work to this view's UI-thread queue, so the view changes happen on
		// the UI thread after the current pass.
		post(new Runnable() {
			public void run() {

				// If the delegate opts in, the window is ended and the custom action runs instead
				// of the form, and the lifecycle becomes NOT_IN_CHAT at once. In the form path
				// that happens only on submit.
				if (delegateAPI != null && delegateAPI.shouldUseCustomActionForChatNotAnswered()) {

					LPMobileLog.d("<Delegate Method> Close chat window and run customActionForChatNotAnswered");
					endSession();
					delegateAPI.customActionForChatNotAnswered();
					StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.NOT_IN_CHAT);

				} else {
					LPMobileLog.i("In showLeaveMessageView - show offline survey view");
					// Unlike the other show methods, the old view is only hidden here and stays a
					// child of this layout. activeView then points at the new form.
					if (activeView != null) {
						activeView.setVisibility(View.GONE);
					}
					RelativeLayout.LayoutParams ruleScrollableMessagesBar = new RelativeLayout.LayoutParams(
                            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

					ruleScrollableMessagesBar.addRule(RelativeLayout.ALIGN_TOP);
					ruleScrollableMessagesBar.addRule(RelativeLayout.ALIGN_BOTTOM);

					LeaveMessageView leaveMessageView = new LeaveMessageView(activity, chatLineMsg) {

						@Override
						public void onSubmitLeaveMessageView(String email, String msg) {
							LPMobileLog.i("In showLeaveMessageView - onSubmit with values: email - " + email + " , msg - " + msg);
							// Delivery is left to the subclass; afterwards the chat lifecycle is
							// marked as not in chat.
							sendLeaveMessage(email, msg);
							StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.NOT_IN_CHAT);
						}
					};

					// The form is laid out over the other views, so it gets an opaque backing
					// through wrapWithBackground.
					activeView = wrapWithBackground(leaveMessageView);
					addView(activeView, ruleScrollableMessagesBar);

					// Asks for the soft keyboard when the form appears. As setKeyboardVisibility
					// shows, it opens only when the display is in its default rotation.
					setKeyboardVisibility(true);
				}
			}
		});
	}

	private View wrapWithBackground(View view) {
		FrameLayout frameLayout = new FrameLayout(activity);
		frameLayout.addView(view);
		// Fully opaque light blue-gray (RGB 212, 219, 223), so nothing beneath the wrapped view
		// shows through.
		frameLayout.setBackgroundColor(Color.argb(255, 212, 219, 223));

		return frameLayout;
	}

	protected abstract void endSession();

	protected abstract void endSession(LPMobileEndChatCallback lpMobileEndChatCallback);

	protected abstract void sendLeaveMessage(String email, String msg);

    protected void showAboutView() {
        if (activeView != null) {
            activeView.setVisibility(View.GONE);
            removeView(activeView);
        }
        // The about panel starts below the top bar. Its cancel callback returns to a chat view
        // freshly built from the stored history.
        RelativeLayout.LayoutParams ruleScrollableMessagesBar = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        ruleScrollableMessagesBar.addRule(RelativeLayout.BELOW, ID_TOP_BAR);
        ruleScrollableMessagesBar.addRule(RelativeLayout.ALIGN_BOTTOM);
        AboutView aboutView = new AboutView(activity) {
            @Override
            public void aboutViewCancelClicked() {
                showChatView();
            }
        };

        activeView = wrapWithBackground(aboutView);
        addView(activeView, ruleScrollableMessagesBar);
    }

	/**
	 * A new ChatMessagesView is built from the stored history each time. The older active view is
	 * removed.
	 */
	protected void showChatView() {

		if (activeView != null) {
			activeView.setVisibility(View.GONE);
			removeView(activeView);
		}

		ChatMessagesView scrollable = scrollableMessages(activity, activity, activitySupport.getChatHistory());

		RelativeLayout.LayoutParams ruleScrollableMessagesBar = new RelativeLayout.LayoutParams(
		                                                                                        LayoutParams.FILL_PARENT,
		                                                                                        LayoutParams.FILL_PARENT);
		// Keeps the message list between the notification bar and the hide strip, so neither bar
		// covers it.
		ruleScrollableMessagesBar.addRule(RelativeLayout.BELOW, ID_TOP_BAR);
		ruleScrollableMessagesBar.addRule(RelativeLayout.ABOVE, ID_HIDE_BAR);
		activeView = scrollable;
		addView(scrollable, ruleScrollableMessagesBar);
	}

	protected abstract boolean sendText(String text);

	protected abstract void sendEmailChatRequest(String emailAddress);

	private FrameLayout hideBar(Context context) {
		FrameLayout hideBar = new FrameLayout(context);
		TextView hideText = new TextView(context);
		hideText.setText(LocalizedStringsHandler.getStringMsg("ChatView.DismissalLabelStr"));
		hideText.setContentDescription("Hide Chat Button");

		final int TEXT_SIZE = 14;
		hideText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
		hideText.setGravity(Gravity.CENTER);
		hideText.setTextColor(Color.GRAY);
		pxDp.setPaddingDp(hideText, 2.5f, 7.5f, 2.5f, 7.5f);

		// Black at alpha 0x77 (119 of 255), a translucent strip over the background gradient.
		hideBar.setBackgroundColor(0x77000000);

		hideBar.addView(hideText);
		hideBar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		hideBar.setId(ID_HIDE_BAR);

		// The whole strip, not just its text, is the tap target that calls hideChat.
		hideBar.setClickable(true);
		hideBar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			        hideChat();
			}
		});
		return hideBar;

	}

	protected abstract void hideChat();

	private FrameLayout bottomBar(Context context) {
		FrameLayout bottomBar = new FrameLayout(context);
		TableLayout table = new TableLayout(context);
        table.setColumnStretchable(0, true);

        textEdit = new EditText(context);

		textEdit.setHint(LocalizedStringsHandler.getStringMsg("ChatView.SendMsgPlaceholderStr"));
		textEdit.setMaxWidth(40);
		textEdit.setEnabled(true);
		textEdit.setId(ID_TEXT_EDIT);

		// Restores an unsent draft kept by ChatWindowManage and puts the cursor after its last
		// character.
		String string = activitySupport.getTextInProgress();

		if (string != null && string.length() > 0) {
			textEdit.setText(string);
			textEdit.setSelection(string.length());
		}

		textEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					setKeyboardVisibility(true);
				}
				else{
					setKeyboardVisibility(false);
				}
			}
		});


		textEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (activeView instanceof ChatMessagesView) {
					((ChatMessagesView) activeView).scrollToLastBubble();
				}
			}
		});

		sendTextButton = new Button(context);
		sendTextButton.setText(LocalizedStringsHandler.getStringMsg("ChatView.SendMsgButtonStr"));
		sendTextButton.setId(ID_SEND_BUTTON);
		sendTextButton.setClickable(true);

		// The send button starts enabled only with a restored draft and a connected chat. In that
		// case runOnTextChange is set, so the next keystroke does not report typing again. The
		// setText above runs before the TextWatcher is attached, so restoring the draft fires no
		// watcher.
		if (string != null && string.length() > 0) {
            if (!ChatConnectionHandler.isChatDisconnected()){

				sendTextButton.setEnabled(true);
				runOnTextChange = true;
			} else {
				sendTextButton.setEnabled(false);
			}
		} else {
			sendTextButton.setEnabled(false);
		}

		textEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only the first change to a draft enables the button and calls visitorTyping.
				// While the chat is disconnected nothing changes and the flag stays false, so a
				// later keystroke tries again.
				if (!runOnTextChange && !ChatConnectionHandler.isChatDisconnected()){
					sendTextButton.setEnabled(true);
					visitorTyping();
					runOnTextChange = true;
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

				// Mirrors the whole field on every edit, so the draft survives when the window is
				// rebuilt.
				activitySupport.setTextInProgress(textEdit.getText().toString());
			}
		});

		// The keyboard's action key shows Send. Its action is routed to onSendAction, the same
		// path as the button, and true is returned only for that action so other actions keep
		// their default handling.
		textEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
		textEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					onSendAction();
					handled = true;
				}
				return handled;
			}
		});
		textEdit.setMaxLines(3);
		LinearLayout layout = new LinearLayout(context);
		// Weight 1.0 lets the input field take whatever width of the row the send button leaves.
		LinearLayout.LayoutParams

		layoutParams = new LinearLayout.LayoutParams(

				LayoutParams.FILL_PARENT,

				LayoutParams.WRAP_CONTENT,

				1.0f);

		layout.addView(textEdit, layoutParams);


		sendTextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendAction();
			}
		});


		TableRow row = new TableRow(context);
		row.addView(layout);
		row.addView(sendTextButton);
        table.addView(row);

		bottomBar.setBackgroundColor(Color.BLACK);
		bottomBar.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		bottomBar.addView(table);
		bottomBar.setId(ID_BOTTOM_BAR);
		return bottomBar;
	}

	/**
	 * Whitespace-only text is ignored. On success the field is cleared while runOnTextChange is
	 * still true, so the clearing does not report typing; the flag is then reset. On failure the
	 * text stays in the field for another try.
	 */
	private void onSendAction() {
		String string = textEdit.getText().toString();
		LPMobileLog.d("Visitor send the message: " + string);

		if (!string.trim().isEmpty()) {
			boolean sentSuccessfully = sendText(string);
			if (sentSuccessfully) {
				textEdit.setText("");
				setKeyboardVisibility(false);
				runOnTextChange = false;
			} else {
				LPMobileLog.e("Failed to send the visitor msg: " + string);
			}
		}
	}

	/**
	 * Both directions post a Runnable rather than acting at once, so they run on the UI thread
	 * after pending layout.
	 */
	private void setKeyboardVisibility(boolean isVisible) {
		if (isVisible) {
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			LPMobileLog.d("Should show the keyboard, rotation state: " + display.getRotation());

			// the keyboard is only shown automatically in the default orientation
			if (display.getRotation() == Surface.ROTATION_0) {
				post(mShowImeRunnable);
			}
		}
		else {
			LPMobileLog.d("Should hide the keyboard");
			post(mHideImeRunnable);
		}

	}

	/**
	 * Builds the animated notification bar. It gets ID_TOP_BAR so the chat and about views can be
	 * placed below it.
	 */
	private FrameLayout topBar(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
		                                                                           LayoutParams.FILL_PARENT,
		                                                                           LayoutParams.WRAP_CONTENT);

		animatedNotificationBar = new AnimatedTopChatBar(context, activity);
		pxDp.setPaddingDp(animatedNotificationBar, 2.5f, 2.5f, 2.5f, 2.5f);
		animatedNotificationBar.setLayoutParams(layoutParams);
		animatedNotificationBar.setId(ID_TOP_BAR);
		return animatedNotificationBar;
	}

	public void clearSendText() {
	}

	/**
	 * When the about or leave-message view is showing, the entry is not added to any view here.
	 */
	public void addChatEntry(ChatEntry statement) {
		if (activeView instanceof ChatMessagesView) {
			((ChatMessagesView) activeView).addChatEntry(statement);
		}
	}

	public void showNotification(String text) {
		// Guards calls made before topBar has created the bar.
		if (animatedNotificationBar != null) {
			animatedNotificationBar.animateInText(text);
		}
	}

	public void enableSendButton() {
		if (sendTextButton != null) {
			// The button is enabled through a post so the change runs on the UI thread; it is a
			// no-op if bottomBar has not run.
			post(new Runnable() {
				public void run() {
					sendTextButton.setEnabled(true);
				}
			});
		}
	}

	protected abstract void visitorTyping();


	private Runnable mShowImeRunnable = new Runnable() {
		public void run() {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				// Asks the input method to open for the chat input field; flags 0 request a
				// normal, explicit show.
				imm.showSoftInput(textEdit, 0);
			}
		}
	};

	private Runnable mHideImeRunnable = new Runnable() {
		public void run() {
			// Cancels a show that is still queued, so it cannot reopen the keyboard after this
			// hide.
			removeCallbacks(mShowImeRunnable);
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				LPMobileLog.d("end hiding the keyboard");
			}
		}
	};

	public void resizeChatScreen() {
		// Only the message list has a spacer to resize; for the about or leave-message view
		// nothing is done.
		if (activeView instanceof ChatMessagesView) {
			((ChatMessagesView) activeView).resizeSpacer();
		}
	}
}
