/*
 * Receives push callbacks from the GCM client library and hands their data to MobileActivity
 * through its static fields. A registration ID is stored in regId. Each push with a message extra
 * raises messageCount, is packed into messageStr and is posted as a system notification. Tapping
 * that notification reopens Main with the same five extras, so MobileActivity.triggerMessage can
 * rebuild the same pipe-joined string at launch.
 */
package com.cydetia.safeguardindia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.fenbedor.mobile.MobileActivity;

public class GCMIntentService extends GCMBaseIntentService {
	
    @Override 
    protected void onRegistered(Context context, String registrationId) {
    	// Overwrites any earlier ID; getRegId returns an empty string until this callback has run
    	// once.
    	MobileActivity.regId = registrationId;
    	Log.d("SecureNet","registrationId=" + registrationId);
    }
    
    @Override 
    protected void onUnregistered(Context context, String registrationId) {
    }

    @Override 
    protected void onMessage(Context context, Intent cIntent) {
        // Pushes without a message extra are ignored entirely: no count change, no string and no
        // notification.
        if (cIntent.getStringExtra("message") != null) {
			
        	try {
            	MobileActivity.messageCount++;
            	// Joins message, i, k, t and v with '|' in that fixed order; a missing extra
            	// appears as the text null, so message "hi" with only i set to "3" gives
            	// "hi|3|null|null|null".
            	MobileActivity.messageStr= cIntent.getStringExtra("message")+"|"+cIntent.getStringExtra("i")+"|"+cIntent.getStringExtra("k")+"|"+cIntent.getStringExtra("t")+"|"+cIntent.getStringExtra("v");
        			}
            	 catch (Exception e) {
            		 
            	}
        	
        	// Post notification of received message.
        	generateNotification(context, cIntent);

        }
    }
    
    @Override 
    protected void onDeletedMessages(Context context, int total) {
        
    }

    @Override 
    public void onError(Context context, String errorId) {
       
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // Returning false tells the library not to retry after a recoverable error.
        return false;
    }
    
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, Intent cIntent) {
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		String message=cIntent.getStringExtra("message");
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		
		String title = context.getString(R.string.app_name);
		
		Intent notificationIntent = new Intent(context, Main.class);
		// set intent so it does not start a new activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("message", cIntent.getStringExtra("message"));
		notificationIntent.putExtra("i", cIntent.getStringExtra("i"));
		notificationIntent.putExtra("k", cIntent.getStringExtra("k"));
		notificationIntent.putExtra("t", cIntent.getStringExtra("t"));
		notificationIntent.putExtra("v", cIntent.getStringExtra("v"));
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap always carries the latest message's fields.
		PendingIntent intent =
				PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, message, intent);
		// Auto-cancel removes the notification as soon as the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Play default notification sound
		notification.defaults |= Notification.DEFAULT_SOUND;
		
		// Vibrate if vibrate is enabled
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// The fixed ID 0 makes each new push replace the previous notification instead of adding
		// another.
		notificationManager.notify(0, notification);      

	}

}
