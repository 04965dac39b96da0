/*
 * Counts activity lifecycle callbacks in static counters and uses them to track whether the app is
 * in the foreground, which activity is on top, and the last host-app activity. Android calls the
 * callback methods once this object is registered as the application's lifecycle listener. The
 * constructor sets init and creates the six counters that the static queries read; until it runs,
 * those queries return fixed defaults. A resume marks the app foreground at once. A pause only
 * posts a delayed check, which compares resume and pause counts on a worker thread and clears the
 * foreground flag when pauses have caught up. All of this state is static, so every instance and
 * every caller share the same values.
 */
package com.evdedex.mobile.android.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.visit.VisitService;

/**
 * This class represent a tool which helps to determine if an application is in the foreground
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Milliseconds added to the current time when the query methods test the counters' last update
     * times.
     */
    private static final long THRESHOLD = 1000;

    /**
     * Set by the constructor; until then the counters are null, and the query methods
     * short-circuit on this flag and return their defaults.
     */
    private static boolean init = false;
    /**
     * Created when the class is first loaded, so it binds to that thread's looper;
     * setAppBackground posts its delayed check through it.
     */
    private static Handler appHandler = new Handler();
    /**
     * Raised on every resume and lowered only by the delayed background check, so it stays true
     * for at least 150 ms after a pause even when nothing resumes.
     */
    private static boolean appForeground = false;
    /**
     * Last activity passed to onActivityResumed; pause and destroy never clear it, so it can point
     * at an activity no longer shown.
     */
    private static Activity currentForeGroundActivity = null;

    /**
     * In case the application contain tab in the layout, the last app activity is always the tab parent,
     * and therefore, we should not update the lastAppActivity when a tab activity switched.
     */
    private boolean lastAppActivityIsTab = false;

    /**
     * Last resumed activity for which isLPActivity returned false; null until such an activity
     * resumes.
     */
    private static Activity lastAppActivity;

    /**
     * Paired counters: resumed/paused drive the foreground check, created/destroyed the destroyed
     * check, and started/stopped the stopped check.
     */
    private static activityState resumed;
    private static activityState paused;
    private static activityState created;
    private static activityState destroyed;
    private static activityState started;
    private static activityState stopped;
    /**
     * Monotonic counter with the time of its last increment; toString feeds the debug log lines.
     */
    private class activityState {
        private int count = 0;
        /**
         * Starts at construction time, so a counter that was never incremented still carries a
         * recent timestamp.
         */
        private long lastUpdate = System.currentTimeMillis();

        // update the count and the last update time
	    private void inc() {
            lastUpdate = System.currentTimeMillis();
            count++;
        }

        @Override
        public String toString() {
            return "activityState{" +
                    "count=" + count +
                    ", lastUpdate=" + lastUpdate +
                    '}';
        }
    }

    /**
     * Resets every counter to zero and marks the handler initialized; a second instance would
     * replace the counters and discard the counts gathered so far.
     */
    public ApplicationLifecycleHandler(){
        init = true;
        resumed = new activityState();
        paused = new activityState();
        created = new activityState();
        destroyed = new activityState();
        started = new activityState();
        stopped = new activityState();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        created.inc();
        LPMobileLog.d("ApplicationLifecycleHandler - Created " + activity.getComponentName().getShortClassName()+
                " created: "+created + ", destroyed: "+destroyed);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        destroyed.inc();
        LPMobileLog.d("ApplicationLifecycleHandler - Destroyed " + activity.getComponentName().getShortClassName()+
                " created: "+created + ", destroyed: "+destroyed);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed.inc();
        LPMobileLog.d("ApplicationLifecycleHandler - Resume " + activity.getComponentName().getShortClassName() +
                " resume: "+resumed + ", paused: "+paused);
        // Example: A resumed (resumed 1), A pauses (paused 1), B resumes within 150 ms (resumed
        // 2); the pending check then sees 2 > 1 and leaves the flag true.
        setAppForeground();

        EvdeDex.setCurrentActivity(activity);

        currentForeGroundActivity = activity;

        // Activities for which isLPActivity returns true leave lastAppActivity on the previous
        // activity.
        if (!EvdeDex.isLPActivity(activity)) {
            // A TabActivity always becomes the last app activity and turns on tab mode for the
            // children resumed after it.
            if (activity instanceof TabActivity) {
                lastAppActivityIsTab = true;
            } else if (lastAppActivityIsTab) {
                // In tab mode, a child whose parent has the same local class name as the stored
                // activity is skipped, so the tab host stays recorded; a child with no parent or a
                // different parent replaces it.
                Activity parent = activity.getParent();
                if ((parent != null) && lastAppActivity.getLocalClassName().equals(parent.getLocalClassName())) {
                    //Don't update last activity if appActivity was the tab parent and it same as the one requesting the update
                    return;
                }
            }

            lastAppActivity = activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused.inc();
        LPMobileLog.d("ApplicationLifecycleHandler - Pause " + activity.getComponentName().getShortClassName() +
                " resume: "+resumed + ", paused: "+paused);
		// The flag is not touched here, only a delayed check is scheduled, so a quick switch
		// between activities does not flip it to background.
		setAppBackground();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // empty implementation
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.inc();
        LPMobileLog.d("ApplicationLifecycleHandler - Start " + activity.getComponentName().getShortClassName() +
                " started: "+started + ", stopped: "+stopped);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stopped.inc();
        LPMobileLog.d("ApplicationLifecycleHandler - Stop " + activity.getComponentName().getShortClassName() +
                " started: "+started + ", stopped: "+stopped);
    }

    /**
     * Determine if application is in foreground
     * @return mode
     */
    private static boolean isApplicationInForeground(){

	    // Defaults to true when the handler is not initialized.
	    boolean state = true;
        long ct = System.currentTimeMillis();

        // A timestamp taken earlier always satisfies lastUpdate <= ct + THRESHOLD, so after init
        // the answer comes from the counts.
        if (init && (resumed.lastUpdate <= ct+ THRESHOLD || paused.lastUpdate <= ct + THRESHOLD)){
            // Foreground only while resumes outnumber pauses: resumed 3 and paused 3 gives false;
            // resumed 4 and paused 3 gives true.
            state = resumed.count <= paused.count ? false : true;
            LPMobileLog.d("ApplicationLifecycleHandler.isApplicationInForeground state is:" + state + ", current time: " + ct + ", resume: " + resumed + ", paused: " + paused);
        }
        else {
            LPMobileLog.d("ApplicationLifecycleHandler.isApplicationInForeground - return default true - not init or didn't pass the threshold");
        }

        return state;
    }

    /**
     * Determine if application is destroyed
     * @return mode
     */
    public static boolean isApplicationDestroyed(){

        boolean state = false;
        long ct = System.currentTimeMillis();

        if (init && (destroyed.lastUpdate <= System.currentTimeMillis()+ THRESHOLD || created.lastUpdate <= System.currentTimeMillis() + THRESHOLD)){
            // Destroyed once destroys have caught up with creates: created 2 and destroyed 2 gives
            // true; before any activity is created, 0 >= 0 also gives true.
            state = destroyed.count >= created.count ? true : false;
            LPMobileLog.d("ApplicationLifecycleHandler.isApplicationDestroyed state is: " + state + ", current time: " + ct +", created: " +created + ", destroyed: " + destroyed);
        }
        else {
            LPMobileLog.d("ApplicationLifecycleHandler.isApplicationDestroyed - return default false - not init or didn't pass the threshold");
        }

        return state;
    }

    public static boolean isMyLifecycleHandlerInit(){
        return init;
    }

    /**
     * Is the application stopped ?
     * @return True if stopped count >= started count - 1
     */
    public static boolean isApplicationStopped(){

        boolean state = false;
        long ct = System.currentTimeMillis();

        if (init){
            // One started activity may remain: started 3 and stopped 2 gives true (2 >= 2),
            // started 3 and stopped 1 gives false; with no starts, 0 >= -1 is true.
            state =  stopped.count >= started.count - 1 ? true : false;
        }

        LPMobileLog.d("ApplicationLifecycleHandler.isApplicationStopped state: " + state + ", current time: " + ct + ", started: " + started +
                ", stopped: " + stopped);

        return state;
    }

    /**
     * Set the application in background mode
     */
    private static void setAppBackground() {
        // The delayed runnable runs on the handler's thread and hands the count check to a new
        // thread, so handleTab runs off the handler's thread.
        Runnable backgroundRunnable = new Runnable() {

            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Counts are read when the check runs, not at pause time, so a resume that
                        // arrives within the delay keeps the app in the foreground.
                        if (!isApplicationInForeground()) {
                            appForeground = false;

                            // Let the tab overlay react to going to background
                            if (VisitService.getTabOverlayHandler() != null) {
                                VisitService.getTabOverlayHandler().handleTab();
                            }
                        }
                    }
                }).start();
            }
        };
        // The 150 ms delay gives the next activity time to resume during an in-app transition
        // before the counts are compared.
        appHandler.postDelayed(backgroundRunnable, 150);
    }

    /**
     * Set the application in foreground mode
     */
    private void setAppForeground(){
        appForeground = true;
    }

    /**
     * Retrieve if the application is in foreground
     * @return true/false
     */
    public static boolean isAppForeground() {
        // Unlike isApplicationInForeground, this can lag a pause by the 150 ms delay plus the
        // worker thread's start.
        return appForeground;
    }

    /**
     * Get the application current activity on top
     * @return Activity
     */
    public static Activity getCurrentForeGroundActivity(){
        return currentForeGroundActivity;
    }

    /**
     * Null until an activity for which isLPActivity returns false has resumed.
     */
    public static Activity getLastAppActivity() {
        return lastAppActivity;
    }
}
