/*
 * Shows a floating chat tab in a system overlay window on the right edge of the screen, and starts
 * a new chat session when the tab is tapped. The constructor builds the views and attaches the
 * window, which starts out invisible. handleTab reads the global visit, chat, network and
 * lifecycle state, then slides the tab on or off and shows or hides the window. Every view and
 * WindowManager call is posted to a main-looper Handler, so callers may run on any thread, and the
 * posted work runs in call order. StateHandler's tab state is the record of whether the tab is ON
 * or OFF.
 */
package com.evdedex.mobile.android.service.visit;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.networking.visit.VisitRequestHandler;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatService;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.ui.chat.VerticalTextView;

public class TabOverlayHandler {
	/**
	 * Passed to Animation.setDuration, so it is in milliseconds: each slide lasts 300 ms.
	 */
	static final int ANIMATION_DURATION = 300;
	/**
	 * X offset where the tab rests fully on screen. The slides move between this and
	 * PIXELS_VISIBLE plus the click layout's width.
	 */
	static final int PIXELS_VISIBLE = 0;
	/**
	 * TAB based fields:
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Root view attached to the WindowManager in init and detached only in onDestroy. Hiding only
	 * changes its visibility.
	 */
	private RelativeLayout overlay;
	/**
	 * Holds the label and receives taps. It is also the view that slides, and its width sets how
	 * far it moves.
	 */
	private LinearLayout clickLayout;
	private VerticalTextView tv;
	Context applicationContext;

	/**
	 * Attaching the window is posted, so it is not on screen until the main looper runs that post.
	 * Later show, hide and slide posts queue behind it, so they still see an attached view.
	 */
	public TabOverlayHandler(Context applicationContext) {
		this.applicationContext = applicationContext;
		init();
	}

	private void init() {
		LPMobileLog
				.d("Start TabOverlayHandler.init, state:"
						+ StateHandler.getTabState().name());
		tv = new VerticalTextView(applicationContext);
		clickLayout = new LinearLayout(applicationContext);
		// set up the parameters for the text view inside the click layout
		RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
				VerticalTextView.VERTICAL_TEXT_HEIGHT,
				VerticalTextView.VERTICAL_TEXT_WIDTH);
		tvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
		clickLayout.addView(tv, tvParams);
		// The tap only asks the chat service for a new session. The tab state is left alone here,
		// so handleTab must be called again to change what the tab shows.
		clickLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/**
				 * Start new session
				 */
				ChatService chatService = ChatServiceFactory.getInstance()
						.getChatService(
								ApplicationLifecycleHandler
										.getCurrentForeGroundActivity());

				// If no chat service comes back for the current foreground activity, the tap only
				// logs an error and does nothing else.
				if (chatService != null) {
					chatService.startNewChatSession();
				} else {
					LPMobileLog
							.e("TabOverlayHandler.initUI - Failed to init the base chat service");
				}
			}
		});

		overlay = new RelativeLayout(applicationContext);
		overlay.addView(clickLayout);
		// TYPE_PHONE lets the window float above activity windows. FLAG_NOT_FOCUSABLE sends key
		// input to the window behind it. The same params are rebuilt in hideTab, showTab and
		// updateTabSettings, so keep all four in step.
		final WindowManager.LayoutParams WinParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		WinParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		// Starting invisible keeps the tab hidden until handleTab decides it should appear.
		overlay.setVisibility(View.INVISIBLE);
		mHandler.post(new Runnable() {
			public void run() {
				WindowManager windowManager = (WindowManager) applicationContext
						.getSystemService(Context.WINDOW_SERVICE);
				windowManager.addView(overlay, WinParams);
			}
		});
	}

	/**
	 * The state is checked on the calling thread, but every visible change happens later on the
	 * main thread. A second call made before those posts run can still read the old tab state.
	 */
	public void handleTab() {
		LPMobileLog.d("*************************************************\n"
				+ "getChatWindowActivity = "
				+ StateHandler.getChatWindowActivity().name() + "\n"
				+ "getChatAlertActivity = "
				+ StateHandler.getChatAlertActivity().name() + "\n"
				+ "getTabSetting = " + StateHandler.getTabSetting().name()
				+ "\n" + "getVisitLifeCycle = "
				+ StateHandler.getVisitLifeCycle().name() + "\n"
				+ "getChatLifecycle = "
				+ StateHandler.getChatLifecycle().name() + "\n"
				+ "isTabShowing = " + VisitService.isTabShowing() + "\n"
				+ "isInActiveChat = " + StateHandler.isInActiveChat() + "\n"
				+ "isOverlayActivityUp = "
				+ StateHandler.isOverlayActivityUp() + "\n" + "isAppForeground = "
				+ ApplicationLifecycleHandler.isAppForeground() + "\n"
				+ "TabState:" + StateHandler.getTabState().name() + "\n");

		/**
		 * The tab is shown only when no overlay activity is up, the app is in
		 * the foreground, the tab is enabled, the visit is not suspended, the
		 * chat is not in the failed alert or tab click state, an "in session"
		 * tab setting is backed by an active or pending chat, and the network
		 * is online. Otherwise it is hidden.
		 */
		if ((!StateHandler.isOverlayActivityUp())
				&& (ApplicationLifecycleHandler.isAppForeground())
				&& VisitService.isTabShowing()
				&& (StateHandler.getVisitLifeCycle() != StateHandler.VisitLifeCycle.VISIT_SUSPENDED)
				&& (StateHandler.getTabSetting() != StateHandler.TabSetting.NEVER)
				&& (StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT)
				&& (StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.TAB_CLICK)
				&& ((StateHandler.getTabSetting() != StateHandler.TabSetting.IN_SESSION)
						|| (StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.CHAT_CONNECTION_ESTABLISH)
						|| StateHandler.isInActiveChat() || (StateHandler
						.getChatLifecycle() == StateHandler.ChatLifeCycle.WAITING_AGENT_ACCEPT)) && NetworkConnectionHandler.getInstance().isOnline()) {
			// show button
			if ((StateHandler.getTabState() == StateHandler.TabState.OFF)
					|| StateHandler.getTabState() == StateHandler.TabState.ANIMATING_ON) {
				// The slide runs only from OFF or ANIMATING_ON. When the state is already ON,
				// showTab alone re-asserts visibility, so repeated calls do not replay the
				// animation.
				slideOnSupportButton();
			}
			// showTab checks isAppForeground again on its own, and it skips showing if the app has
			// gone to the background since the check above.
			showTab();
			// The invitation funnel event is sent only when a visit exists and its
			// isInvitationFunnelReported flag is false.
			if (VisitService.getCurrentVisit() != null) {
				if (!VisitService.getCurrentVisit()
						.isInvitationFunnelReported()) {
					VisitService
							.reportFunnelEvent(VisitRequestHandler.FUNNEL_INVITATION_EVENT);
				}

			}
			LPMobileLog.d("************ ShowTab *************");
		} else { // hide button
			if ((StateHandler.getTabState() == StateHandler.TabState.ON)
					|| StateHandler.getTabState() == StateHandler.TabState.ANIMATING_OFF) {
				// This mirrors the show path: the slide-off runs only from ON or ANIMATING_OFF.
				slideOffSupportButton();
			}
			// This runs even when the tab state is already OFF, so the window ends up invisible
			// whatever the state said.
			hideTab();
			LPMobileLog.d("************ hideTab *************");
		}
		LPMobileLog.d("exit from handle tab....");
	}

	/**
	 * Posts a visibility change plus a layout update. The window stays attached, so showTab can
	 * bring it back without adding it again.
	 */
	void hideTab() {
		LPMobileLog.d("ApplicationLifecycleHandler - Start hideTab");
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		// If the overlay is missing, the call only logs, and the tab state is left as it was.
		if (overlay != null) {
			mHandler.post(new Runnable() {
				public void run() {
					LPMobileLog.d("Set tab visibility to INVISIBLE ");
					overlay.setVisibility(View.INVISIBLE);
					WindowManager windowManager = (WindowManager) applicationContext
							.getSystemService(Context.WINDOW_SERVICE);
					windowManager.updateViewLayout(overlay, params);
				}
			});
		} else {
			LPMobileLog
					.d("<hideTab> overlay not initialized - didn't hide the tab");
		}
	}

	/**
	 * Does not change the tab state. It only makes the attached window visible again with fresh
	 * layout params.
	 */
	private void showTab() {
		LPMobileLog.d("ApplicationLifecycleHandler - show the tab");
		if (!ApplicationLifecycleHandler.isAppForeground()) {
			LPMobileLog
					.e("ApplicationLifecycleHandler - DO not show the tab, application is in the background");
		} else {
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

			if (overlay != null) {
				mHandler.post(new Runnable() {
					public void run() {
						LPMobileLog.d("Set tab visibility to VISIBLE ");
						WindowManager windowManager = (WindowManager) applicationContext
								.getSystemService(Context.WINDOW_SERVICE);
						// Visibility is set before the layout update, the reverse of the order in
						// hideTab.
						overlay.setVisibility(View.VISIBLE);
						windowManager.updateViewLayout(overlay, params);
					}
				});
			} else {
				LPMobileLog
						.e("ApplicationLifecycleHandler - DO not show the tab, tab not initialized");
			}
		}
	}

	/**
	 * The work runs on the main thread. It notifies the delegate through onHideChatButton, records
	 * OFF, and hides the overlay in the same step.
	 */
	private void slideOffSupportButton() {
		LPMobileLog.d("In slideOffSupportButton button state:"
				+ StateHandler.getTabState().name());
		mHandler.post(new Runnable() {

			public void run() {
				LPMobileLog
						.d("In slideOffSupportButton.run button state:"
								+ StateHandler.getTabState().name());

				AnimationSet set = new AnimationSet(false);
				Animation myAnimation = new TranslateAnimation(PIXELS_VISIBLE, //
						PIXELS_VISIBLE + clickLayout.getWidth(), 0, 0);
				myAnimation.setDuration(ANIMATION_DURATION);
				set.setFillAfter(true);
				set.setFillEnabled(true);
				LPMobileDelegateAPI delegateAPI = ChatServiceFactory
						.getInstance().getDelegateAPI();
				if (delegateAPI != null) {
					LPMobileLog.d("<Delegate Method> set onHideChatButton");
					delegateAPI.onHideChatButton();
				}

				// The state is written only inside the post. Two hide calls made back to back can
				// therefore both see ON and queue two slide-offs.
				StateHandler.setTabState(StateHandler.TabState.OFF);
				overlay.setVisibility(View.INVISIBLE);
				LPMobileLog.d("slideOffSupportButton after startAnimation - TabState:"
						+ StateHandler.getTabState().name());
			}
		});
	}

	/**
	 * Public, so other code can force a slide-on without the checks in handleTab. The tab state
	 * becomes ON either way.
	 */
	public void slideOnSupportButton() {
		mHandler.post(new Runnable() {
			public void run() {
				LPMobileLog.d("In slideOnSupportButton.run button state:"
						+ StateHandler.getTabState().name());


				AnimationSet set = new AnimationSet(false);
				// Example: if the click layout is 60 px wide, the slide starts 60 px to the right,
				// past the right edge, and ends at offset 0.
				Animation myAnimation = new TranslateAnimation(PIXELS_VISIBLE
						+ clickLayout.getWidth(), PIXELS_VISIBLE, 0, 0);
				myAnimation.setDuration(ANIMATION_DURATION);

				// setFillAfter keeps the view at its end position once the 300 ms animation has
				// finished.
				set.setFillAfter(true);
				set.setFillEnabled(true);
				set.addAnimation(myAnimation);
				// The listener makes the overlay visible at both the start and the end of the
				// animation, so the sliding content is never drawn inside a hidden window.
				set.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation a) {
						LPMobileLog.d("SlideOnSupportButton.onAnimationStart TabState:"
								+ StateHandler.getTabState().name());
						overlay.setVisibility(View.VISIBLE);
					}

					public void onAnimationRepeat(Animation a) {
						LPMobileLog.d("SlideOnSupportButton.onAnimationRepeat TabState:"
								+ StateHandler.getTabState().name());
					}

					public void onAnimationEnd(Animation a) {
						LPMobileLog.d("SlideOnSupportButton.onAnimationEnd TabState:"
								+ StateHandler.getTabState().name());
						overlay.setVisibility(View.VISIBLE);
					}
				});
				// Only the click layout moves. The overlay window stays fixed at the right edge
				// while its content slides inside it.
				clickLayout.startAnimation(set);
				LPMobileDelegateAPI delegateAPI = ChatServiceFactory
						.getInstance().getDelegateAPI();
				if (delegateAPI != null) {
					LPMobileLog.d("<Delegate Method> set onShowChatButton");
					delegateAPI.onShowChatButton();
				}

				// ON is recorded straight after the animation starts, not in onAnimationEnd, so
				// ANIMATING_ON is never set here.
				StateHandler.setTabState(StateHandler.TabState.ON);
				overlay.setVisibility(View.VISIBLE);
				LPMobileLog.d("slideONSupportButton after startAnimation - TabState:"
						+ StateHandler.getTabState().name());
			}
		});
	}

	/**
	 * removeViewImmediate is posted too, so any show, hide or slide work queued before this call
	 * still runs first.
	 */
	public void onDestroy() {
		mHandler.post(new Runnable() {
			public void run() {

				if (overlay != null) {
					WindowManager windowManager = (WindowManager) applicationContext
							.getSystemService(Context.WINDOW_SERVICE);
					windowManager.removeViewImmediate(overlay);
				}
			}
		});
	}

	/**
	 * Rebuilds the tab layout and re-evaluates whether the tab is shown.
	 */
	public void updateTabSettings() {
		LPMobileLog
				.d("Start TabService.init, state:"
						+ StateHandler.getTabState().name());
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		// The steps run in order: hide the window, reset the label and its sizes, then call
		// handleTab on the main thread. The posts that handleTab makes run after this runnable has
		// finished.
		mHandler.post(new Runnable() {
			public void run() {
				overlay.setVisibility(View.INVISIBLE);
				WindowManager windowManager = (WindowManager) applicationContext
						.getSystemService(Context.WINDOW_SERVICE);
				windowManager.updateViewLayout(overlay, params);
				tv.updateView();

				// The dimension order matches init: VERTICAL_TEXT_HEIGHT is passed as the width
				// and VERTICAL_TEXT_WIDTH as the height.
				LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
						VerticalTextView.VERTICAL_TEXT_HEIGHT,
						VerticalTextView.VERTICAL_TEXT_WIDTH);
				tv.setLayoutParams(tvParams);

				RelativeLayout.LayoutParams clickLayoutParams = new RelativeLayout.LayoutParams(
						VerticalTextView.VERTICAL_TEXT_HEIGHT,
						VerticalTextView.VERTICAL_TEXT_WIDTH);
				// The param types follow the parents. The click layout sits inside the
				// RelativeLayout overlay, and the label sits inside the LinearLayout click layout.
				clickLayout.setLayoutParams(clickLayoutParams);

				// Decides from the current state whether the rebuilt tab slides back on or stays
				// hidden.
				handleTab();
			}
		});
	}
}
