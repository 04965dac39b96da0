package com.evdedex.mobile.android.service.visit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.evdedex.mobile.android.ILPMobileService;
import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.LPMobileProperties;
import com.evdedex.mobile.android.model.LPMobileAppSettings;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.model.LPMobileHttpResponse;
import com.evdedex.mobile.android.model.LPMobileVisit;
import com.evdedex.mobile.android.model.LocalizedStrings;
import com.evdedex.mobile.android.model.Skill;
import com.evdedex.mobile.android.networking.LPNetworkException;
import com.evdedex.mobile.android.networking.NetworkCallback;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.networking.visit.VisitRequestHandler;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.LPMobilePreferences;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.ServicesSharedPreferences;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpStatus;

/**
 * Service that manages the user visit while the application is in the foreground.
 */
public class VisitService extends Service implements NetworkCallback {

    private static final int MAX_RETRY = 3;
    private static String APP_LAUNCHER_URL = "https://%s/api/v1/app/launch";

    private static LPMobileVisit visit = new LPMobileVisit();
    private static LPMobileAppSettings appSettings = new LPMobileAppSettings();
    private static TabOverlayHandler tabOverlayHandler;

    private static boolean isTabShowing = false;
    private static boolean agentAvailability = false;
    private static VisitService currentVisitService = null;
    private static String visitDomain;
    private static String currentSkill;

    private static Map<String, Object> extras = new HashMap<String, Object>();
    private static Object extrasLock = new Object();

    private static int numberOfPendingCalls = 0;
    private static Object pendingCallLock = new Object();

    private String visitBaseURL;
    private LPMobileEnvironment env = new LPMobileEnvironment();
    private Handler serviceMessageHandler = new Handler();
    private int numOfRetry = 0;
    private int nextDefaultInterval = 30;
    // Set when the periodic loop ends (offline or out of retries); onNetworkStateChange restarts it.
    private volatile boolean loopStopped = false;

    /**
     * We want to block multiple pending (and in-flight) calls that might be queued
     * up because of re-try mechanism.
     * @return true if no pending calls queued up
     */
    private static boolean startPendingCall() {
    	synchronized(pendingCallLock) {
    		if (numberOfPendingCalls > 0) {
    			return false;
    		}
    		numberOfPendingCalls++;
			return true;    		
    	}
    }
    
    /**
     * Must be called exactly once for each successful startPendingCall, or the slot stays taken
     * and all later one-shot requests are refused.
     */
    private static synchronized void endPendingCall() {
    	synchronized(pendingCallLock) {
    		numberOfPendingCalls--;
    	}
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        if (!ServiceHelper.compatibilityCheck(this.getResources())) {
            LPMobileLog.e("<VisitService.onCreate> This version is not supported by the LPMobile library");
            stopSelf();
        } else {
            currentVisitService = this;
            LPMobileLog.i("<VisitService.onCreate> LPMobile visit service started");
            //Check the availability of the application life cycle handler
            if (!ApplicationLifecycleHandler.isMyLifecycleHandlerInit()) {
                LPMobileLog.d("Notification not supported - Call 'registerActivityLifecycleCallbacks(new ApplicationLifecycleHandler());' to initialize notification");
            }
            //Load all the customer environment properties
            LPMobilePreferences.load(this, appSettings);
            updateEnv(env);
            LPMobileLog.d("<VisitService.onCreate> App bundleID " + env.getAppID());
            visitDomain = ServicesSharedPreferences.retrieveIsProductionEnv(this) ?
                    LPMobileProperties.getVisitProdDomain() : LPMobileProperties.getVisitStagDomain();
            visitBaseURL = String.format(APP_LAUNCHER_URL, visitDomain);

            //init the service - start monitor visit and update last used resource
            runVisitRequest(false, 0);
            LPMobilePreferences.setLastUsedTime(this);
            NetworkConnectionHandler.getInstance().init(this);
            NetworkConnectionHandler.getInstance().register(this);
            // The tab handler is created after the first request is posted; that request runs on
            // another thread and uses tabOverlayHandler, so this order matters if it is changed.
            tabOverlayHandler = new TabOverlayHandler(getApplicationContext());
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LPMobileLog.d("<VisitService.onDestroy> destroy the visit service");
        // The static reference is cleared only if it still points to this instance, so a newer
        // instance is not unregistered by an older one's destroy.
        if (currentVisitService == this) {
            currentVisitService = null;
        }
        // Stop listening and drop the posted requests, so a destroyed service sends nothing more.
        NetworkConnectionHandler.getInstance().unregister(this);
        serviceMessageHandler.removeCallbacksAndMessages(null);
        if (tabOverlayHandler != null) {
            tabOverlayHandler.onDestroy();
        }
    }

    /**
     * Runs on a fresh worker thread for every scheduled call; being synchronized on the instance
     * keeps two requests from reading and writing env, visit and numOfRetry at the same time.
     */
    private synchronized void launchOrContinueHttpCall(boolean runOnce) {
        boolean isOfflineError = false;
        Map<String, Object> localExtras = null;
        try {
            // Release the pending call slot
        	if (runOnce) {
        		endPendingCall();
        	}
            if (NetworkConnectionHandler.getInstance().isOnline()) {
                if (ApplicationLifecycleHandler.isAppForeground()) {
                	// Start a new session, clear last session info
                	if (ServicesSharedPreferences.retrieveIsSettingsChanged(this)) {
                		ServicesSharedPreferences.saveIsSettingsChanged(this,false);
                        visitDomain = ServicesSharedPreferences.retrieveIsProductionEnv(this) ?
                                LPMobileProperties.getVisitProdDomain() : LPMobileProperties.getVisitStagDomain();
                        visitBaseURL = String.format(APP_LAUNCHER_URL, visitDomain);
                        // Save the newly set env values and visit
                        updateEnv(env);
                        visit.setVisitID("");
                        visit.setContinueURL("");
                        visit.setHotleadFunnelReported(false);
                        visit.setInvitationFunnelReported(false);
            			StateHandler.setVisitLifeCycle(StateHandler.VisitLifeCycle.VISIT_INIT);
            			tabOverlayHandler.hideTab();
            			LPMobileLog.d("<VisitService.launchOrContinueHttpCall> Visit setting was changed, start new visit - app id: " +
            				env.getAppID()  + ", Skill Id:" + env.getSkillId() + ", visit base url: " + visitBaseURL + "********");
                	}
                    // Save the current set of extras, to recover in case of failure
                    localExtras = getAndDeleteExtras();
                    setIsAccessibilityActive();
                    LPMobileHttpResponse response = VisitRequestHandler.sendVisitRequest(env, localExtras, visit, visitBaseURL);
                    if (response.isSuccess()) {
                        //Reset the retry counter
                        numOfRetry = 0;
                        // handleTab runs only on the move into VISIT_LAUNCHED, not on every
                        // successful poll.
                        if (StateHandler.getVisitLifeCycle() != StateHandler.VisitLifeCycle.VISIT_LAUNCHED) {
                            StateHandler.setVisitLifeCycle(StateHandler.VisitLifeCycle.VISIT_LAUNCHED);
                            tabOverlayHandler.handleTab();
                        }
                        // update tab state
                        runTabUpdate();
                        // check settings change
                        if (appSettings.isChanged()) {
                            LPMobileLog.d("<VisitService.launchOrContinueHttpCall> Handle application settings changed");
                            // reset is changed variable
                            appSettings.resetIsChanged();
                            //save new app settings
                            LPMobilePreferences.savePreferences(this, appSettings);
                            ServicesSharedPreferences.saveVisitId(this, visit.getVisitID());
                            tabOverlayHandler.updateTabSettings();
                        }
                        //need to update Localized Strings
                        if (appSettings.isLocalizationChanged()) {
                            LPMobileLog.d("<VisitService.launchOrContinueHttpCall> Localized Strings was changed - saving it to local storage");
                            appSettings.resetisLcalizationChanged();
                            //save to local storage
                            ServicesSharedPreferences.saveLocalizedStringToFile(this, appSettings.getLocalizedStrings(), env.getSdkVersion());
                            // update the environment with the new hash
                            env.setLocalizedHashStr(appSettings.getLocalizedStrings().getStringHash());
                            // reset the localized strings map from the appSettings since the map is already saved to disk
                            appSettings.getLocalizedStrings().clear();
                            // update the tab state (if needed) with the new button text
                            tabOverlayHandler.updateTabSettings();
                        }
                    }
                } else {
                    //application is in background
                    LPMobileLog.d("<VisitService.launchOrContinueHttpCall> application background next interval in " + nextDefaultInterval + " sec");
                    //need to update the tab to reflect all changes in case application entered background
                    // while there was already an open overlay (in chat mode)
                    if (StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED) {
                        //visit existed and now switching to suspended
                        StateHandler.setVisitLifeCycle(StateHandler.VisitLifeCycle.VISIT_SUSPENDED);
                        updateTabState();
                    }
                    // In the background no request is sent; the loop keeps polling at the default
                    // interval (30 seconds) so it resumes when the app returns to the foreground.
                    visit.setNextInterval(nextDefaultInterval);
                }
            } else {
                // An interval of 0 together with isOfflineError ends the loop;
                // onNetworkStateChange starts it again.
                visit.setNextInterval(0);
                LPMobileLog.d("<VisitService.launchOrContinueHttpCall> Failed to find network connection - Stop visit request monitor");
                isOfflineError = true;
            }
        } catch (Throwable t) {
        	LPMobileLog.d("<VisitService.launchOrContinueHttpCall> HTTP connection failed for the " + numOfRetry + " time");
            LPMobileLog.d(t);
            runTabUpdate();
            // on 404 (session expired) don't retry, restart the session
            boolean isSessionExpiredError = false;
            if (t instanceof LPNetworkException) {
                LPNetworkException e = (LPNetworkException) t;
                // A 404 counts as an expired session only while the visit is VISIT_LAUNCHED; a 404
                // while resuming from SUSPENDED goes through the normal retry count.
                if ((e.responseCode == HttpStatus.SC_NOT_FOUND) && StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED) {
                    // if it's an active session (and not a resume from background case)
                    isSessionExpiredError = true;
                }
            }

            // Failed to send the request - recover all extras
            if (!isSessionExpiredError && localExtras != null) {
            	mergeIntoExtras(localExtras);
            }

            // Post-increment compares the old value, so with MAX_RETRY 3 the failures with counts
            // 0, 1 and 2 retry and the fourth consecutive failure stops the loop. The counter is
            // only reset by a successful response.
            if (numOfRetry++ >= MAX_RETRY || isSessionExpiredError) {
                //stop retry
            	LPMobileLog.e("<VisitService.launchOrContinueHttpCall> Failed to issue visit request stop trying after 3 times");
                visit.setNextInterval(0);
                // clear current visit variables
                visit.setVisitID("");
                visit.setContinueURL("");
                visit.setHotleadFunnelReported(false);
                visit.setInvitationFunnelReported(false);
                StateHandler.setVisitLifeCycle(StateHandler.VisitLifeCycle.VISIT_INIT);
                // A 404 on a launched visit clears the visit and keeps the loop alive, so the next
                // call starts a new visit instead of stopping.
                if (isSessionExpiredError) {
                    // keep scheduling so a new visit is started
                    isOfflineError = false;
                } else {
                    isOfflineError = true;
                }
            } else {
                visit.setNextInterval(nextDefaultInterval);
            }
        } finally {
        	// Only the periodic loop reschedules itself. One-shot calls (custom variables, forced
        	// resume, network back while the loop runs) never start a second loop; a loop that an
        	// offline result or the last retry stopped is marked, and onNetworkStateChange starts it
        	// again when the network returns. A destroyed service's loop ends.
        	if (!runOnce && !isOfflineError && currentVisitService == this) {
                LPMobileLog.d("<VisitService.launchOrContinueHttpCall> HTTP next-call in " + visit.getNextInterval());
        		runVisitRequest(false, visit.getNextIntervalInMilliSeconds()); 
        	} else if (!runOnce) {
        		loopStopped = true;
        	}
        }
    }

    private void setIsAccessibilityActive() {
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean isAccessibilityEnabled = am.isEnabled();
        boolean isExploreByTouchEnabled = am.isTouchExplorationEnabled();
        // only if both properties are on, we will set it as true
        env.setAccessibilityActive(isAccessibilityEnabled && isExploreByTouchEnabled);
    }

    private void runTabUpdate() {
        LPMobileLog.d("Sending tab visibility message");
        serviceMessageHandler.post(tabRunnable);
    }
    
    /**
     * With runOnce the call is refused (false) while another one-shot call is pending. The Handler
     * posts to the thread that created the service, and the network work runs on a new thread so
     * that thread is never blocked.
     */
    private boolean runVisitRequest(final boolean runOnce, long initialDelay) {
    	// Block any other calls until the current is done
    	if (runOnce && !startPendingCall()) {
    		return false;
    	}
    	    
        final Runnable httpRunnable = new Runnable() {
			public void run() {
				new Thread(new Runnable() {
					public void run() {
						launchOrContinueHttpCall(runOnce);
					}
				}).start();
			}
		};
        
        // A delay of 0 or less runs on the next pass of the Handler's queue.
        if (initialDelay > 0) {
        	serviceMessageHandler.postDelayed(httpRunnable, initialDelay);
        } else {
        	serviceMessageHandler.post(httpRunnable); //run the visit task
        }    
        
        return true;
    }

    Runnable tabRunnable = new Runnable() {
        public void run() {
			new Thread(new Runnable() {
				public void run() {
					setTabShowing();
				}
			}).start();
        }
    };

    public static LPMobileVisit getCurrentVisit() {
        return visit;
    }

    public static LPMobileAppSettings getAppSettings() {
        return appSettings;
    }

    public void updateEnv(LPMobileEnvironment env) {
        env.setPlatform("Android");
        // A stored package name takes priority over the package of the running application.
        String pkgName = ServicesSharedPreferences.retrievePackageName(this);
        if(pkgName != null) {
            env.setAppID(pkgName);
        } else {
            env.setAppID(getApplication().getPackageName());
        }
        env.setDeviceID(Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        String hashStr = ServicesSharedPreferences.retrieveLocalizedHashStrings(this, env.getSdkVersion());
        // With no stored hash, the default strings are built from the bundled file and kept in
        // appSettings, so the hash sent matches strings that can be saved later.
        if (hashStr == null || hashStr.isEmpty()) { //if hash do not exist
            LPMobileLog.d("Localized string not exist in local storage - calculate the default from static file");
            LocalizedStrings localizedStrings = LocalizedStringsHandler.buildDefaultLocalizedStrings(this.getApplicationContext());
            appSettings.setLocalizedStrings(localizedStrings);
            hashStr = localizedStrings.getStringHash(); //load default
        }
        env.setLocalizedHashStr(hashStr);

        //register the current timezone offset
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // getOffset gives milliseconds including daylight saving at this moment; for example UTC+2
        // gives 7200000 ms, which is sent as "7200".
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000; // get the seconds format
        env.setTzOffset(String.valueOf(offsetFromUtc));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LPMobileLog.d("LookIOService got called with " + intent);
        return START_NOT_STICKY;
    }

    /**
     * Static synchronized, so calls from setCurrentSkill on the caller's thread and from tab
     * worker threads are serialized.
     */
    private static synchronized void setTabShowing() {
        LPMobileLog.d("<setTabShowing> last agentAvailability state is: " + agentAvailability);
        boolean newAgentAvailability = false;
        if (NetworkConnectionHandler.getInstance().isOnline()) {
            // While a chat is active or waiting for an agent, the tab counts as available whatever
            // the skill list says.
            if (StateHandler.isInActiveChat() || StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.WAITING_AGENT_ACCEPT) {
                //in active chat - set the tab to true independent to the availability
                newAgentAvailability = true;
                LPMobileLog.d("<setTabShowing> Chat is active - show tab if chat is in background");
            } else if (StateHandler.isChatDisabledByAPI()) {
            	LPMobileLog.d("<setTabShowing> Chat is Disable by the API - hide tab");
                newAgentAvailability = false;
            } else {
                if (StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED) {
                    if (visit.getSkills() == null || visit.getSkills().isEmpty()) {
                        LPMobileLog.d("<setTabShowing> Agent is not available for any skill - skill list is empty");
                    } else {
                        if (currentSkill != null) {
                            //check availability for the currentSkill
                            Skill skill = visit.getSkills().get(currentSkill);
                            if (skill != null && skill.isEnabled()) {
                                newAgentAvailability = true;
                                LPMobileLog.d("<setTabShowing> Agent available  for set skill: " + currentSkill);
                            }
                        } else {
                            //check availability for the default skill
                            if (visit.getSkills().containsValue( new Skill(true, true))) {
                                newAgentAvailability = true;
                                LPMobileLog.d("<setTabShowing> Agent available  for default skill");
                            } else {
                                LPMobileLog.d("<setTabShowing> Agent is not available  for any skill");
                            }
                        }
                    }
                } else {
                    LPMobileLog.d("<setTabShowing> skip set Agent availability - visit state is not in VISIT_LAUNCHED");
                }
            }
        } else {
            LPMobileLog.d("<setTabShowing> skip set Agent availability - network is not connected");
        }

        // The handler, delegate and hot-lead funnel event are only triggered when availability
        // changes, so repeated polls with the same result stay silent.
        if (agentAvailability != newAgentAvailability) {
            LPMobileLog.d("<setTabShowing> Agent availability change from: " + isTabShowing + ", to: " + newAgentAvailability + ", For skill: " + currentSkill);
            agentAvailability = newAgentAvailability;
            // With button visibility 0 or less, isTabShowing is left unchanged and only
            // agentAvailability follows the new value.
            if (appSettings.getButtonVisibility() > 0) {
                isTabShowing = newAgentAvailability;
            }
            // update tab visibility
            TabOverlayHandler supportOverlay = getTabOverlayHandler();
            if (supportOverlay != null) {
                supportOverlay.handleTab();
            }

            // update delegate
            LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
            if(delegateAPI != null) {
                LPMobileLog.d("<setTabShowing> Delegate Method> set onAgentAvailabilityChanged to " + agentAvailability + " - in setTabShowing");
                delegateAPI.onAgentAvailabilityChanged(agentAvailability);
            }
            // report funnel event - is-hotlead
            if (newAgentAvailability) {
                reportFunnelEvent(VisitRequestHandler.FUNNEL_HOT_LEAD_EVENT);
            }
        }
    }

    // interface methods implementation
    //------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onNetworkStateChange(boolean networkAvailable) {
        if (networkAvailable) {
            //run immediate: restart the loop if it stopped, else a one-shot call
            visit.setNextInterval(1);
        	runVisitRequest(!loopStopped, 0);
        	loopStopped = false;
        } else {
            LPMobileLog.d("VisitService - network is not available, set next interval to '0'");
            visit.setNextInterval(0);
            runTabUpdate();
        }
    }

    public static boolean isTabShowing() {
        return isTabShowing;
    }

    public static boolean isAgentAvailable() {
        return agentAvailability;
    }

    public static void updateTabState() {
        if (currentVisitService != null) {
            LPMobileLog.d("Sending forced tab update to VisitService");
            currentVisitService.runTabUpdate();
        }
    }

    public static void launchOrResume() {
        if (currentVisitService != null) {
            LPMobileLog.d("Sending forced launch or resume request to VisitService");
            currentVisitService.runVisitRequest(true, 0);
        }
    }

    public static void setCustomVariable(String key, Object value) {
    	Map<String, Object> vars = new HashMap<String, Object>();
    	vars.put(key, value);
    	setCustomVariables(vars);
    }
    
    public static void setCustomVariables(Map<String, Object> customVariables) {
    	// Before onCreate has finished, or after onDestroy, variables are dropped and not queued.
    	if (currentVisitService != null) {
    		// Update the extras with the new variables
    		currentVisitService.mergeIntoExtras(customVariables);
    		
    		// Trigger a new visit request
    		launchOrResume();
    	}
    }

    public static String getCurrentSkill() {
        return currentSkill;
    }

    /**
     * Sets the skill used to check agent availability and updates the tab accordingly.
     *
     * @param newSkill the skill to use
     */
    public static void setCurrentSkill(String newSkill) {
    	currentSkill = newSkill;
        setTabShowing();
    }
    
    //------------------------------------
    // private methods
    
    private void mergeIntoExtras(Map<String, Object> vars) {
    	synchronized(extrasLock) {
			for (Iterator<Map.Entry<String, Object>> i=vars.entrySet().iterator(); i.hasNext();) {
				Map.Entry<String, Object> e = i.next();
				// Null values are skipped, so passing null cannot clear a variable that is already
				// queued.
				if (e.getValue() != null) {
	    			extras.put(e.getKey(), e.getValue());	
				}
    		}
    	}
    }
    
    private Map<String, Object> getAndDeleteExtras() {
    	synchronized(extrasLock) {
    		Map<String, Object> result = extras;
    		extras = new HashMap<String, Object>();
			
    		return result;
		}
    }

    /**
     * Report the event to the visit domain. the request will be send in thread to separate the
     * GUI thread from the networking

     * @param event string that define the event (envoke tracking / hot lead)
     */
    public static void reportFunnelEvent(final String event) {
            new Thread(new Runnable() {
                public void run() {
                    VisitRequestHandler.sendFunnelEvent(event, visit, visitDomain);
                }
            }).start();
    }

    //------------------------------------
    // service binder        
    
    /**
     * The IRemoteInterface is defined through IDL
     */
    private final ILPMobileService.Stub mBinder = new ILPMobileService.Stub() {
        public int getPid() {
            return 42;
        }
    };

    public static TabOverlayHandler getTabOverlayHandler() {
        return  tabOverlayHandler;
    }


}
