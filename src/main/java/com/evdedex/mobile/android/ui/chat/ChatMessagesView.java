package com.evdedex.mobile.android.ui.chat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.PxDpConverter;

import java.util.List;

/**
 * Scrolling list of chat bubbles with a welcome bubble and an End Session row on top; subclasses
 * decide what ending the session and hiding the chat do.
 */
public abstract class ChatMessagesView extends ScrollView {

    private KeyboardAwareLinearLayout scroller;
    private float lastBubbleHeight = 0;
    private float scrollerHeight = 0;
    private PxDpConverter pxDp;
    private View spacerView;
    private int SPACER_ID = 1005;
    private float grayMarginBump;
    private float grayBoxLength;
    private int count = 0;
    private KeyboardAwareLinearLayout.OnKeyboardChangedHeightListener keyboardChangeHeightListener = new KeyboardAwareLinearLayout.OnKeyboardChangedHeightListener() {

        @Override
        public void onKeyboardChangedHeight(int newHeight) {
            // The spacer target is the keyboard-aware height less a fixed 135 dp; e.g. 600 dp
            // gives 465 dp, and the spacer is only rebuilt when that value changes.
            float newKeyboardHeightDp = pxDp.pxToDp(newHeight);
            newKeyboardHeightDp -= 135;
            if (scrollerHeight != newKeyboardHeightDp) {
                scrollerHeight = newKeyboardHeightDp;
                resizeSpacer();
            }
        }
    };

    private Activity activity;

    public ChatMessagesView(Activity activity, Context context) {
        super(context);
        pxDp = new PxDpConverter(activity);

        // Set the initial height of the scroller using dp from pixels
        DisplayMetrics dm = pxDp.getDisplayMetrics();
        int deviceHeight = dm.heightPixels;
        scrollerHeight = pxDp.pxToDp(deviceHeight);
        // Initial usable height is screen height less 160 dp, e.g. 800 dp screen gives 640 dp
        // until the keyboard listener reports a height.
        scrollerHeight -= 160;

        // Set some member variables that will be needed later
        float deviceWidth = pxDp.pxToDp(dm.widthPixels);
        deviceWidth -= 20;
        // After a 20 dp side allowance a bubble is 80% of the width and user bubbles are pushed
        // right by the other 20%; e.g. 380 dp gives a 304 dp box and a 76 dp bump.
        grayMarginBump = deviceWidth * 0.2f;
        grayBoxLength = deviceWidth * 0.8f;

        // Hidden until initializeView has filled the view; it is shown on a posted runnable, once
        // the views are in place.
        setVisibility(INVISIBLE);
        this.activity = activity;
    }
    
    public abstract void endSession();    

    public abstract void hideChat();


    /**
     * Must run once before any bubble is added, since scroller is created here; the list must not
     * be null, while an empty one leaves only the welcome bubble.
     */
    public void initializeView(List<ChatEntry> chatHistory) {
        scroller = new KeyboardAwareLinearLayout(getContext());
        scroller.listener = keyboardChangeHeightListener;
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        scroller.setLayoutParams(flp);
        scroller.setOrientation(LinearLayout.VERTICAL);
        addView(scroller);
        String welcomeString;

        // If there is a welcome text from the server settings, use that
        String settingsWelcomeText = VisitService.getAppSettings().getWelcomeText();

        if (settingsWelcomeText != null) {
            welcomeString = settingsWelcomeText;
        } else { // Else use the default welcome text
            welcomeString = LocalizedStringsHandler.getStringMsg("ChatView.DefaultWelcomeMessageStr");
        }

        // The button row goes in before the welcome bubble so it stays first, and count starts
        // with the welcome bubble as number 1.
        scroller.addView(makeHiddenControlButtons());
        addChatBubbleView(new ChatEntry(welcomeString, ChatEntry.SYSTEM_MSG));

        // Set the welcome string as the default content description
        setContentDescription(welcomeString);

        // Load the chat history in the view
        ChatEntry[] chatHistoryArray = chatHistory.toArray(new ChatEntry[0]);

        for (int i = 0; i < chatHistoryArray.length; i++) {
            addChatBubbleView(chatHistoryArray[i]);
        }
        scroller.setClickable(true);
        scroller.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideChat();
            }

        });

        this.setVerticalScrollBarEnabled(true);
        this.setHorizontalScrollBarEnabled(false);

        post(new Runnable() {

            @Override
            public void run() {
                setVisibility(VISIBLE);
            }

        });
    }

    private View newEmptyView() {
        TextView empty = new TextView(getContext());
        empty.setText(" ");
        return empty;
    }

    private View makeHiddenControlButtons() {
        LinearLayout innerLayout;
        innerLayout = new LinearLayout(getContext());

        View buttonView = sessionBarButton();
        innerLayout.addView(buttonView);

        innerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        pxDp.setPaddingDp(innerLayout, 2.5f, 2.5f, 2.5f, 2.5f);
        return innerLayout;

    }

    private View sessionBarButton() {
        LinearLayout innerLayoutButtons;
        innerLayoutButtons = new LinearLayout(getContext());

        Button endSessionButton;
        endSessionButton = new Button(getContext());
        endSessionButton.setText(LocalizedStringsHandler.getStringMsg("ChatView.EndSessionButtonStr"));
        endSessionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        endSessionButton.setTypeface(null, Typeface.BOLD);
        endSessionButton.setTextColor(Color.WHITE);
        pxDp.setPaddingDp(endSessionButton, 10, 10, 10, 10);
        endSessionButton.setGravity(Gravity.CENTER);
        endSessionButton.setBackgroundDrawable(UIHelper.getGradientBackground(Color.RED));
        endSessionButton.setClickable(true);
        endSessionButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                popupInfoDialogEndChat();
            }
        });

        LinearLayout.LayoutParams endSessionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        endSessionParams.gravity = Gravity.CENTER;
        endSessionParams.weight = 1.0f;

        pxDp.setMarginsDp(endSessionParams, 15, 0, 15, 0);
        innerLayoutButtons.addView(endSessionButton, endSessionParams);

        pxDp.setPaddingDp(innerLayoutButtons, 5f, 5f, 5f, 5f);
        innerLayoutButtons.setGravity(Gravity.CENTER);
        innerLayoutButtons.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        innerLayoutButtons.setId(1002);
        return innerLayoutButtons;
    }

    /**
     * Add invisible View to the bottom of the scroll view to create whitespace
     * that allows the last bubble to scroll to the top. Called whenever the
     * height of the last bubble changes (i.e. on resize, on new line received,
     * etc).
     */
    public void resizeSpacer() {
        // The new spacer is added before the old one is removed, so the scroller never loses its
        // bottom padding; a negative height (bubble taller than the area) is passed on as is.
        View newSpacerView = new View(getContext());
        newSpacerView
                .setMinimumHeight(pxDp.dpToPx(scrollerHeight - lastBubbleHeight));
        scroller.addView(newSpacerView);
        if (spacerView != null) {
            scroller.removeView(spacerView);
        }
        spacerView = newSpacerView;
    }

    /**
     * This method adds a chat bubble to the view
     *
     * @param entry The chat entry object containing the text and message from
     *              information
     */
    private void addChatBubbleView(final ChatEntry entry) {
        // Increment message count
        count++;

        // Set content description to null when the second message is added
        if (count == 2) {
            // The welcome text is the view's description only while it is the sole bubble.
            ChatMessagesView.this.setContentDescription(null);
        }

        // Create the outer FrameLayout object
        FrameLayout vwrap = new FrameLayout(getContext());

        // Create the TextView that stores the text of the bubble
        final TextView text = new TextView(getContext());
        text.setFocusable(true);
        // The text is shown as sender prefix plus message with a trailing newline.
        text.setText(entry.getFromMsg() + entry.getText() + '\n');
        // Set the content description
        String bubbleNumber = "Message number " + count + ": ";
        String bubbleSpeaker = entry.getContentDescription();
        String bubbleCD = bubbleNumber + bubbleSpeaker;
        text.setContentDescription(bubbleCD);
        pxDp.setPaddingDp(text, 10f, 7.5f, 5f, 5f);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setTextColor(Color.WHITE);

        // Add the text view to the GrayBorder object
        GrayBorder gray = new GrayBorder(getContext(), text, pxDp);

        // Add the GrayBorder object to the view wrapper
        vwrap.addView(gray);

        /*
         * Messages that are not from the user stay on the left; messages
         * from the user are shifted right by the margin bump.
         */
        boolean fromLeft = !ChatEntry.FROM_USER_MSG.equals(entry.getFrom());
        // User bubbles are wider by the bump and padded left by the same bump, so their visible
        // box keeps the same width as others but sits on the right.
        float bubbleBump = fromLeft ? 0 : grayMarginBump;
        float bubbleWidthDp = grayBoxLength + bubbleBump;
        int bubbleWidthPx = pxDp.dpToPx(bubbleWidthDp);
        float paddingLeftDp = fromLeft ? 2.5f : grayMarginBump;
        pxDp.setPaddingDp(vwrap, paddingLeftDp, 2.5f, 2.5f, 2.5f);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flp.width = bubbleWidthPx;
        vwrap.setLayoutParams(flp);

        // Obtain the height of the bubble
        vwrap.measure(MeasureSpec.makeMeasureSpec(bubbleWidthPx,
                MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        lastBubbleHeight = pxDp.pxToDp(vwrap.getMeasuredHeight());
        // Add the bubble to the scroller and resize the spacer
        scroller.addView(vwrap);
        resizeSpacer();

        // Send accessibility event when the message is from another user
        post(new Runnable() {

            @Override
            public void run() {
                // Only messages from others take accessibility focus, so the user's own sends are
                // not announced back.
                if (!entry.getFrom().equals(ChatEntry.FROM_USER_MSG)) {
                    text.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                }
            }
        });

        post(new Runnable() {

            @Override
            public void run() {
                scrollToLastBubble();
            }
        });
    }

    /**
     * Add a chat entry to the view
     */
    public void addChatEntry(final ChatEntry entry) {
        // Posted so callers on any thread can add entries; the bubble is built on the UI thread.
        post(new Runnable() {

            @Override
            public void run() {
                ChatMessagesView.this.addChatBubbleView(entry);
            }

        });
    }

    /**
     * Scroll to the last chat bubble
     */
    public void scrollToLastBubble() {
        // Posted to the scroller so the scroll happens after the new bubble and spacer have been
        // laid out.
        scroller.post(new Runnable() {

            @Override
            public void run() {
                fullScroll(ScrollView.FOCUS_DOWN);
            }

        });
    }

    /**
     * Display Dialog that confirms the end of the chat
     */
    private void popupInfoDialogEndChat() {
        // Dialog building is moved to the UI thread with the activity as owner; only the positive
        // button ends the session.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage(LocalizedStringsHandler.getStringMsg("ChatView.EndSessionQuestionAlertBodyStr"));
                dialog.setTitle(LocalizedStringsHandler.getStringMsg("ChatView.EndSessionQuestionAlertTitleStr"));
                dialog.setPositiveButton(LocalizedStringsHandler.getStringMsg("ChatView.EndSessionQuestionAlertButtonYesStr"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        endSession();
                    }
                });
                dialog.setNegativeButton(LocalizedStringsHandler.getStringMsg("ChatView.EndSessionQuestionAlertButtonNoStr"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                dialog.show();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        // On hover entry the view announces the message count; any other hover action clears the
        // description so bubbles are read one by one.
        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            String contentDescription = "You have " + count + " messages in your live chat";
            ChatMessagesView.this.setContentDescription(contentDescription);
        } else {
            ChatMessagesView.this.setContentDescription(null);
        }
        return super.dispatchHoverEvent(event);
    }
}
