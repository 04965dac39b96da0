/*
 * Shows a top bar whose content swaps between a "powered by" logo view and short text messages,
 * using slide animations. animateInText and animateInLogo each queue an out step and an in step,
 * and nextAnimation starts the head of the queue only while currentlyAnimating is false.
 * Animation-end listeners clear that flag and pull the next request, so queued steps run one at a
 * time in order. The out step slides currentView up and sets it GONE; the in step adds a new child
 * that slides in from the left. A text message queues a return to the logo after three seconds if
 * it is still visible.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.PxDpConverter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

public class AnimatedTopChatBar extends FrameLayout {

	/**
	 * Request type codes, matched in the switch in animate.
	 */
	private static final int TYPE_CONTENT_OUT = 1;

	private static final int TYPE_CONTENT_IN = 2;

	private static final int TYPE_CONTENT_IN_LOGO = 3;

	private static int ANIMATE_UP_OFFSCREEN_DURATION = 500;

	/**
	 * Milliseconds a text stays before the timer set in the TYPE_CONTENT_IN case queues
	 * animateInLogo.
	 */
	private static final int ALERT_MAX_ONSCREEN_TIME = 3000;

	private static final int ANIMATE_IN_DURATION = 500;

	/**
	 * FIFO of pending steps; the public methods add to it and nextAnimation removes from its head.
	 */
	private Queue<AnimationRequest> animationPipeline = new LinkedList<AnimationRequest>();

	private PxDpConverter pxDp;

	private int displayWidthPixels;

	/**
	 * True from the start of a step until its animation ends.
	 */
	protected boolean currentlyAnimating;

	/**
	 * The child being shown or animated; null between the end of an out step and the next in step.
	 */
	LinearLayout currentView;

	private Context context;

	private Activity activity;

	public AnimatedTopChatBar(Context context, Activity activity) {
		super(context);
		this.pxDp = new PxDpConverter(activity);
		this.context = context;
		this.activity = activity;
		// The bar starts with the logo showing, so the first animateInText has a view to send out.
		addView(currentView = newLogoView());
		this.setBackgroundDrawable(UIHelper.getGradientBlackBackground());
	}

	/**
	 * Prefers lp_header.png from the chat main activity's assets and falls back to the classpath
	 * resource next to LPMobileResource when opening fails.
	 */
	private Bitmap getLogoBitmap() {
		InputStream is = null;
		try {
			ChatMainActivity chatMainActivity = ChatServiceFactory.getInstance().getChatService(null).getChatMainActivity();
			is = chatMainActivity.getAssets().open("lp_header.png");
		} catch (FileNotFoundException e) {
		} catch (IOException e) {}

		if (is == null) {
			is = LPMobileResource.class.getResourceAsStream("lp_header.png");
		}

		Bitmap logo = BitmapFactory.decodeStream(is);
		try {
			if (is != null) is.close();
		} catch (IOException e) {}
		return logo;
	}

	/**
	 * A text message is always two steps, out then in; two quick calls queue four steps, which run
	 * in order.
	 */
	public synchronized void animateInText(String string) {
		animationPipeline.add(new AnimationRequest(TYPE_CONTENT_OUT));
		animationPipeline.add(new AnimationRequest(TYPE_CONTENT_IN, string));
		nextAnimation();
	}

	public synchronized void animateInLogo() {
		animationPipeline.add(new AnimationRequest(TYPE_CONTENT_OUT));
		animationPipeline.add(new AnimationRequest(TYPE_CONTENT_IN_LOGO));
		nextAnimation();
	}

	/**
	 * Starts only the head of the queue, and only when idle; otherwise the request waits until an
	 * animation-end listener calls this again.
	 */
	private void nextAnimation() {
		if (!currentlyAnimating) {
			AnimationRequest request = animationPipeline.poll();
			if (request != null)
				animate(request);
		}
	}

	/**
	 * Each known type posts its work to the UI thread and returns with currentlyAnimating still
	 * true, leaving the animation listeners to clear it; only an unknown type reaches the reset at
	 * the end.
	 */
	protected synchronized void animate(final AnimationRequest task) {
		if (task != null) {
			currentlyAnimating = true;
			switch (task.type) {
				case TYPE_CONTENT_OUT: {
					post(new Runnable() {
						public void run() {
							LPMobileLog.d("task- animating content out " + currentView);
							if (currentView != null) {
								currentView.startAnimation(sendCurrentViewOffscreen());
							}
						}
					});
					return;
				}
				case TYPE_CONTENT_IN: {
					post(new Runnable() {
						public void run() {
							LPMobileLog.d("task- animating content in " + task.text);
							addView(currentView = newTextView(task.text));
							currentView.startAnimation(sendInNewView(task));
							View ref = currentView; // keep this view, currentView may change in the meantime
							// The check on ref skips texts that were replaced in the meantime. For
							// example, text A shows at 0.5 s and text B is requested at 1 s: A is
							// GONE by 1.5 s, so A's timer at 3.5 s does nothing, and B's timer at
							// about 4.5 s brings the logo back.
							postDelayed(
								new Runnable() {
									public void run() {
										if (ref.getVisibility() == VISIBLE)
											animateInLogo();
									}}
							,ALERT_MAX_ONSCREEN_TIME);
						}
					});
					return;
				}
				case TYPE_CONTENT_IN_LOGO: {
					post(new Runnable() {
						public void run() {
							LPMobileLog.d("task- animating content in logo");
							addView(currentView = newLogoView());
							currentView.startAnimation(sendInNewView(task));
						}
					});
					return;
				}
			}
			currentlyAnimating = false;
		}
	}

	/**
	 * A centered row of the localized powered-by text at 14 sp followed by the logo image; unlike
	 * newTextView, it is visible from the start.
	 */
	protected LinearLayout newLogoView() {
		LinearLayout inner = new LinearLayout(context);
		ImageView image = new ImageView(getContext());
		TextView textView = new TextView(context);
		textView.setText(LocalizedStringsHandler.getStringMsg("ChatView.PoweredByNotificationStr"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		image.setImageBitmap(getLogoBitmap());
		image.setContentDescription("Evdedex mobile");
		inner.addView(textView);
		pxDp.setPaddingDp(image, 0, 1.0f, 0, 0);
		inner.addView(image);
		inner.setGravity(Gravity.CENTER);
		return inner;
	}

	private LinearLayout newTextView(String text) {
		LinearLayout inner = new LinearLayout(context);
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		inner.addView(textView);
		inner.setGravity(Gravity.CENTER);
		// Starts invisible so it does not flash at its final place before the slide begins; the
		// start listener in sendInNewView makes it visible.
		inner.setVisibility(INVISIBLE);
		return inner;
	}

	protected Animation sendInNewView(final AnimationRequest task) {
		// Slides from one full display width to the left into place over ANIMATE_IN_DURATION ms;
		// the fill flags hold the start offset before the run and the final place afterwards.
		TranslateAnimation t = new TranslateAnimation(-pxDp.getDisplayMetrics().widthPixels, 0, 0, 0);
		t.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				currentlyAnimating = true;
				currentView.setVisibility(VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				currentlyAnimating = false;
				nextAnimation();
			}
		});
		t.setDuration(ANIMATE_IN_DURATION);
		t.setRepeatCount(0);
		t.setFillBefore(true);
		t.setFillAfter(true);
		t.setFillEnabled(true);
		return t;
	}

	protected Animation sendCurrentViewOffscreen() {
		// Moves the view up by 100 pixels; the later setDuration call sets the duration that
		// applies.
		final TranslateAnimation t = new TranslateAnimation(0, 0, 0, -(100));
		t.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				currentlyAnimating = true;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// With fillAfter false the view would snap back when the slide ends, so it is
				// hidden here; it stays a child of the bar.
				currentView.setVisibility(GONE);
				currentView = null;
				currentlyAnimating = false;
				nextAnimation();
			}
		});
		t.setDuration(0);
		t.setRepeatCount(0);
		t.setDuration(ANIMATE_UP_OFFSCREEN_DURATION);
		t.setFillAfter(false);
		return t;
	}

	/**
	 * Holds a type code, plus text that only TYPE_CONTENT_IN uses; text is null for the other
	 * types.
	 */
	private static class AnimationRequest {
		int type;

		String text;

		public AnimationRequest(int type) {
			this(type, null);
		}

		public AnimationRequest(int type, String text) {
			this.type = type;
			this.text = text;
		}
	}

}
