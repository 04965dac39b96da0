/*
 * Extends the Cocos2d-x activity and exposes static helpers that all act through the static
 * reference me, which a subclass sets in its onCreate. Push data is kept in the static fields
 * regId, messageCount and messageStr. The GCM service or triggerMessage writes those fields, and
 * the getters read them back. Dialog requests go as messages to a Handler built in onCreate, so
 * the dialog helpers need onCreate to have run first. The lifecycle callbacks pause and resume the
 * scanner, the PCM recorder and SDL together, and paused flags record which of them to restart.
 */
package com.fenbedor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.android.gcm.GCMRegistrar;
import com.evdedex.mobile.android.EvdeDex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.libsdl.app.SDLActivity;

public class MobileActivity extends Cocos2dxActivity {
	/**
	 * Must be set before any static helper that calls methods on it is used.
	 */
	public static Activity me=null;
	
	/**
	 * Captured in onCreate so the static saveToAlbum can insert into MediaStore.
	 */
	private static ContentResolver contentResolver=null;
	
    public static String regId = "";
    public static int messageCount = 0;
    public static String messageStr = "";
    public static String lpMessage = "";
	public static boolean admAvailable = false;
	

    private SDLActivity sdl;
	
    public static String getRegId() {
    	Log.d("SecureNet", "getRegId: "+regId);
        return regId;
    }

    /**
     * Passing true zeroes the counter first, so the call returns 0; false returns the number of
     * messages counted since the last reset.
     */
    public static int getMessageCount(boolean reset) {
    	if (reset) messageCount=0;
        return messageCount;
    }
    
    public static String getMessageStr() {
        return messageStr;
    }
    
    
	/**
	 * Read once: returns the current value and clears it, so a second call returns an empty string
	 * until lpMessage is set again.
	 */
	public static String getLPMsg() {
		String strVal=lpMessage;
		lpMessage="";
        return strVal;
    }
	
	public static String getDeviceName(){	
		return Build.MODEL;
	}
	
    public static String getUUID() {
    	// Returns a new random UUID on every call, not a stable device ID.
    	return UUID.randomUUID().toString();
    }

    public static void startRecording() {
        PCMRecorder.getInstance().startRecording();
    }
    
    public static void stopRecording() {
        PCMRecorder.getInstance().stopRecording();
    }
    
    public static void startScanning() {
         // Posted to the UI thread, so the scanner starts there whatever thread calls this method.
         me.runOnUiThread(new Runnable() {
             public void run() {
            	 Scanner.getInstance().start();
             }
       });
     }

     public static void endScanning() {
         me.runOnUiThread(new Runnable() {
             public void run() {
            	 Scanner.getInstance().stop();
             }
       });
     }
    
     public static String getCurrentSsid() {
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Returns null unless Wi-Fi is connected and reports a non-empty SSID.
        if (networkInfo.isConnected()) {
           final WifiManager wifiManager = (WifiManager) me.getSystemService(Context.WIFI_SERVICE);
           final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
           if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
              // The platform reports SSIDs inside double quotes; every quote character is removed,
              // so "Home" with quotes becomes Home.
              ssid = connectionInfo.getSSID().replaceAll("\"", "");
           } 
        } 
        return ssid;
     }
    
    /**
     * Message codes that the Handler built in onCreate switches on to choose the plain or confirm
     * dialog.
     */
    private static final int HANDLER_SHOW_DIALOG = 1;
    private static final int HANDLER_SHOW_CONFIRM_DIALOG = 2;
    private static Handler handler;

    public static void showMessageBox(String title, String message){
        // Routes the request through the handler so the dialog is built on the thread that created
        // it, whichever thread calls this method.
        Message msg = new Message();
        msg.what = HANDLER_SHOW_DIALOG;
        msg.obj = new DialogMessage(title, message);
        handler.sendMessage(msg);
    }

    public static void showConfirmMessageBox(String title, String message){
        Message msg = new Message();
        msg.what = HANDLER_SHOW_CONFIRM_DIALOG;
        msg.obj = new DialogMessage(title, message);
        handler.sendMessage(msg);
    }
    
    public static void openURL(String url){
        // Opens the URL in whichever app handles ACTION_VIEW for its scheme.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        me.startActivity(i);
    }

    public static void setCrittercismUsername(String username){
    }

    public static void lpBeginChat(){
        EvdeDex.open(me);
    }
    
    public static void loadRingDoorbell(){
    	
    	 // Launches the installed app for this package if there is one; otherwise it tries the
    	 // store app and then the store web page.
    	 Intent launchIntent = me.getPackageManager().getLaunchIntentForPackage("com.ringapp");
     	if(launchIntent == null){
     		  try {
     	          launchIntent = me.getPackageManager().getLaunchIntentForPackage("com.android.vending");
     	          // With no store app installed, the throw jumps to the same catch, so both
     	          // failure paths end at the web URL.
     	          if (launchIntent == null) {
     	              // No store app installed; fall back to the browser
     	              throw new ActivityNotFoundException();
     	          }
     	          ComponentName comp = new ComponentName("com.android.vending", 
     	                    "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
     	          launchIntent.setComponent(comp);
     	          launchIntent.setData(Uri.parse("market://details?id="+"com.ringapp"));
     	          me.startActivity(launchIntent);
     	          } catch (ActivityNotFoundException e) {
     	        	  me.startActivity(new Intent(Intent.ACTION_VIEW,
     	        			   Uri.parse("http://play.google.com/store/apps/details?id="+"com.ringapp")));
     	          }
     	}
     	else{
     		me.startActivity(launchIntent);
     	}    
    }
    
    public static boolean hasConnection()    {
        ConnectivityManager cm = (ConnectivityManager)me.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is only connecting still counts, so true does not mean traffic can flow
        // yet.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
    
    public static void playVideo(String url) {
        String extension = "mp4";
        try {
            // Takes the last three characters as the extension, so .../clip.mp4 gives mp4; a URL
            // shorter than three characters, or a null URL, throws here and the mp4 default is
            // kept.
            extension = url.substring(url.length() - 3, url.length());
        } catch (Exception e) {}

        // An unknown extension yields a null MIME type, leaving the intent typed only by its URI.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
        mediaIntent.setDataAndType(Uri.parse(url), mimeType);
        me.startActivity(mediaIntent);
    }
    
    public static void serverRegister(String senderId) {
    	// GCM registration runs only while admAvailable is false.
    	if (!admAvailable) {
        	try {
    			// checkDevice and checkManifest throw when the device or manifest cannot support
    			// GCM; the catch logs the error and registration is skipped.
    			GCMRegistrar.checkDevice(me);
    			GCMRegistrar.checkManifest(me);
        	    GCMRegistrar.getRegistrationId(me);
        	    // Registration completes asynchronously; the ID arrives in
        	    // GCMIntentService.onRegistered, which stores it in regId.
        	    GCMRegistrar.register(me, senderId);
        	} catch (Exception e) {
        		Log.d("SecureNet", "GCM Register exception: "+e);
        	}
    	}
    }

    public static void saveToAlbum(String imgPath){

    	String parentName=imgPath;
    	String saveName="";


		// Formats the current time as yyyyMMddHHmmss; dropping the first two characters below
		// leaves a 12-digit stamp with a two-digit year.
		SimpleDateFormat timeformat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
		  Date date = new Date(System.currentTimeMillis());

		  String temptime = timeformat.format(date);

		temptime=temptime.substring(2,temptime.length());

    	int length=parentName.length(); 
    	
    	// Keep only the file name after the last '/'
    	for (int i = 0; i < parentName.length(); i++) {         
    		// Every '/' overwrites saveName, so the last one wins and saveName holds the trimmed
    		// file name; a path with no '/' leaves it empty.
    		if (parentName.substring(i, i + 1).equals("/")) {             
                     saveName=parentName.substring(i+1,length).trim();             
            }     
    	} 

        String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        System.out.println("getExternalStorageDirectory: "+externalStorage);
        // The copy is named stamp.originalName, so saves of the same file get distinct names
        // unless they happen within the same second.
        saveName=temptime+"."+saveName;

        try {
		                        int byteread = 0; 
		                       
		                            InputStream inStream = new FileInputStream(imgPath); 
		                            // The DCIM/Camera directory must already exist;
		                            // FileOutputStream does not create it, and the resulting
		                            // FileNotFoundException ends the method.
		                            FileOutputStream fs = new FileOutputStream(externalStorage+"/"+"DCIM"+"/"+"Camera"+"/"+saveName);
		                            byte[] buffer = new byte[1024]; 
		                         
		                            // Copies in chunks of up to 1024 bytes until read returns -1
		                            // at end of file.
		                            while ( (byteread = inStream.read(buffer)) > 0) { 
		                              
		                                fs.write(buffer, 0, byteread);
		                            } 
		                            inStream.close(); 
		                            fs.close();
		                            System.out.println("File copied.");
                    
			}catch (FileNotFoundException e) {
	            System.out.println(e.getMessage());
	            // Any copy failure returns before the gallery entry is created.
	            return;
	        } catch (IOException e) {
	        	System.out.println(e.getMessage());
	        	return;
	        }

	

            // Registers the copy with MediaStore so it appears in the gallery; the MIME type is
            // recorded as image/jpeg whatever the source file is.
            ContentValues values = new ContentValues();
            try {
   		        File f = new File(externalStorage+"/"+"DCIM"+"/"+"Camera"+"/"+saveName);
   		        File parent = f.getParentFile();
   		        String path = parent.toString().toLowerCase();
   		        String name = parent.getName().toLowerCase();

   		        values.put(MediaStore.Images.ImageColumns.TITLE, temptime);
   		        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, saveName);
   		        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "live video");
   		        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
   		        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
   		        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
   		        // The bucket ID is the hash of the lower-cased parent directory path, and the
   		        // bucket name is that directory's lower-cased name.
   		        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
   		        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,  name);
   		        // Read after both streams are closed, so this is the copied file's full size in
   		        // bytes.
   		        values.put(MediaStore.Images.ImageColumns.SIZE, f.length());
   		        values.put(MediaStore.MediaColumns.DATA,externalStorage+"/"+"DCIM"+"/"+"Camera"+"/"+saveName);
   		
   		        contentResolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
   		} catch (Exception e) {
   				System.out.println(e.getMessage());
   		}

    }


    public static void hideSystemStatusBar(boolean isHide){

    }

    public static void callTheNumber(String phoneNum){
        try{
            // ACTION_CALL dials immediately and needs the call-phone permission; any exception,
            // including a missing permission, is ignored.
            Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + phoneNum));
            me.startActivity(intent);
        }catch(Exception e){

        }
    }

    /**
     * Only the Ok button reports back, sending UI_Confirm to native code; Cancel just closes the
     * dialog.
     */
    private void showConfirmDialog(String title, String message){
        Dialog dialog = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                nativeCallBack("UI_Confirm");
            }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            
             @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                
            }
            })
            .create();
        dialog.show();
    }

    /**
     * These methods are implemented in the native libraries loaded by the static block below.
     */
    public static native void nativeSendImageData(int width, int height, byte[] buffer, boolean alpha);
    public static native void nativeSendAudioData(byte[] buffer);
    private static native void nativeCallBack(String msg);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
		getActionBar().hide();
		
	    contentResolver = getContentResolver();
	    
        // Kept so that onDestroy can forward to it.
        sdl = new SDLActivity();
        // Created on the thread running onCreate, so dialogs requested from any thread are shown
        // there; both cases cast obj to DialogMessage.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case HANDLER_SHOW_DIALOG:
                        MobileActivity.this.showDialog(((DialogMessage)msg.obj).title, ((DialogMessage)msg.obj).message);
                        break;
                    case HANDLER_SHOW_CONFIRM_DIALOG:
                        MobileActivity.this.showConfirmDialog(((DialogMessage)msg.obj).title, ((DialogMessage)msg.obj).message);
                        break;
                }
                
            }
        };
		// Covers a launch from a notification tap by reading the extras that GCMIntentService put
		// on the intent.
		triggerMessage(getIntent());
		EvdeDex.init(this);
    }

    /**
     * Loads the native libraries in this fixed order when the class initializes; a library that
     * cannot be found throws UnsatisfiedLinkError, and class initialization fails.
     */
    static
    {
    	System.loadLibrary ( "fdk-aac" );
    	System.loadLibrary ( "iconv" );
    	System.loadLibrary ( "zbarjni" );
    	System.loadLibrary ( "opencv_java3" );
    	System.loadLibrary ( "SEP2P_AppSDK" );
    	System.loadLibrary ( "SEAT_API" );
    	System.loadLibrary ( "SDL2" );
    	System.loadLibrary ( "helloworld" );

    }
    
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        // The paused flag records that onPause stopped the scanner, so onResume restarts it only
        // in that case.
        if (Scanner.getInstance().isRunning) {
        	 Scanner.getInstance().paused = true;
        	 Scanner.getInstance().stop();
        }
        if (PCMRecorder.getInstance().isRecording) {
            PCMRecorder.getInstance().paused = true;
       	 PCMRecorder.getInstance().stopRecording();
       }
        // The mIsPaused check keeps nativePause from being called twice in a row.
        if (!SDLActivity.mIsPaused) {
            SDLActivity.mIsPaused = true;
            SDLActivity.nativePause();
        }
    }
    
	@Override
	protected void onNewIntent(Intent intent)   {
		super.onNewIntent(intent);
		// Lets later getIntent calls see the new intent; the message extras on it are not parsed
		// here.
		setIntent(intent);
	}
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Restarts the scanner on the UI thread only when onPause was the one that stopped it.
        if (Scanner.getInstance().paused) {
       	 Scanner.getInstance().paused = false;
            me.runOnUiThread(new Runnable() {
                public void run() {
               	 Scanner.getInstance().start();
                }
          });
   	 }
        // Recording restarts only when onPause stopped it.
        if (PCMRecorder.getInstance().paused) {
          	 PCMRecorder.getInstance().paused = false;
          	PCMRecorder.getInstance().startRecording();
          }
        // Runs on every resume, including the first one after onCreate.
        SDLActivity.startApp();
    }
    
	private void triggerMessage(Intent intent) 
	{
		
       // Builds messageStr with the same field order and count increase as
       // GCMIntentService.onMessage.
       if (intent.getStringExtra("message") != null) {
			Log.d("SecureNet", "pending message: "+intent.getStringExtra("message"));
        	messageCount++;
        	messageStr= intent.getStringExtra("message")+"|"+intent.getStringExtra("i")+"|"+intent.getStringExtra("k")+"|"+intent.getStringExtra("t")+"|"+intent.getStringExtra("v");
		} 
		 
	}


    @Override
    protected void onDestroy()
    {
        // Forwards the destroy call to the SDL activity and then kills the whole process, so
        // static state such as regId and messageCount is lost.
        sdl.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
