/*
 * Game activity that also exposes static helper methods for links, email, ratings, video, a
 * text-entry dialog, a web view, toasts, memory, storage and network checks, and file downloads.
 * Every helper uses sContext, so onCreate must run before any of them. Downloads are started by
 * downloadFile, which hands DownloaderService a Messenger around handler; the handler stores the
 * latest percent, error flag and file name in statics that getPercentDownloaded and getErrors poll
 * by file name. Video and text-entry activities are launched for a result, and onActivityResult
 * clears or sets the flags their polling methods read.
 */
package com.jalromex.mmm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import com.AdX.tag.AdXConnect;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class MoshiMusic extends Cocos2dxActivity {
	
    /**
     * Loads the native game library when the class is initialised, before any native code is
     * needed.
     */
    static
    {
             System.loadLibrary("cocos2dcpp");
    }
    
	/**
	 * Set in onCreate; the static helpers all dereference it.
	 */
	private static Context sContext = null;
	/**
	 * Reused by getMemoryStat, which refills it on each call.
	 */
	private static ActivityManager.MemoryInfo m_MemoryInfo = null;
	
	/**
	 * Created in onCreate, so posted runnables run on that thread.
	 */
	private static Handler toastHandler;
	
	/**
	 * Must match the codes DownloaderService puts in arg1.
	 */
	private static final int MESSAGE_DOWNLOAD_PROGRESS = 1000;
	private static final int MESSAGE_DOWNLOAD_COMPLETE = 1001;
	private static final int MESSAGE_ENCOUNTERED_ERROR = 1002;

	/**
	 * Only one download is tracked: these hold whatever the last message reported, for the file
	 * named in mCurrentFile.
	 */
	static private int mPercentComplete=0;
	static private int mError=0;
	private static String mCurrentFile="";
	
	private static int mVideoPlaying = 0;
	private static int m_WebViewActive = 0;
	private static final int VIDEO_REQUEST = 1;
	private static final int WEB_REQUEST = 2;
	private static final int KEYBOARD_REQUEST = 3;
	
	private static int m_TextDialogCorrect = 0;
	/**
	 * Starts at 1 so a poll before any dialog opens reports it as closed.
	 */
	private static int m_ClosedTextEntry = 1;
	
	static private String sToastMessage = "";
	

	private static Handler handler = new Handler() {
		// handle down load messages, update variables with progress etc
		@Override
		public void handleMessage(Message message) {
			
			Object path = message.obj;
			// Every message replaces the tracked file name, so polls for another file stop
			// matching.
			mCurrentFile = path.toString();
			
			if( message.arg1 == MESSAGE_DOWNLOAD_COMPLETE )
			{
				if (path != null)
				{
					mPercentComplete = 100;
				}
			}
			else if (message.arg1 == MESSAGE_DOWNLOAD_PROGRESS ) 
			{
				mPercentComplete = message.arg2;
			}
			else if (message.arg1 == MESSAGE_ENCOUNTERED_ERROR) 
			{
				mError = 1;
			}
		}
	};
	
	//Toast method on UI thread
    static Runnable toastRunnable = new Runnable() {
        @Override
        public void run() {
        	Toast.makeText(MoshiMusic.sContext, sToastMessage, Toast.LENGTH_SHORT).show();        	
        }
    };	
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//keep a global version of the context
		sContext = this;
		
		m_MemoryInfo = new ActivityManager.MemoryInfo();
		
		AdXConnect.getAdXConnectInstance(sContext, true,0);
		
		toastHandler = new Handler();
				
	}
	
	public static Context getContext()
	{
		return sContext;
	}

	/**
	 * Blocking HTTP POST of a small JSON event; the response status is only logged, and any
	 * network failure propagates as an exception.
	 */
	public static void makeRequest(String affiliateID, String deviceID) throws Exception	{
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httpost = new HttpPost("http://eventing.studio.example/games/moshimonstersmusic/versions/1.0.3/events/adx_affiliate");	
		// values are quoted and escaped so they cannot break out of the JSON strings
		String jsonData = "{\"isDebug\": \"false\",\"fields\": {\"adx_affiliate_id\": " + JSONObject.quote(String.valueOf(affiliateID)) + "},\"userId\": " + JSONObject.quote(String.valueOf(deviceID)) + "}"; 
		
		// JSONObject.quote wraps each value in quotes and escapes it, e.g. affiliate id abc
		// becomes "abc" inside the fields object.
		StringEntity se = new StringEntity(jsonData);
		httpost.setEntity(se);
		 
		httpost.setHeader("Accept", "application/json");
		httpost.setHeader("Content-type", "application/json");

		HttpResponse response = httpclient.execute(httpost);
		StatusLine returnStatus = response.getStatusLine();
		int returnCode = returnStatus.getStatusCode();
		String returnReason = returnStatus.getReasonPhrase();
		Log.i("RESPONSE", "Code: " + returnCode + " Reason: " + returnReason);
  }
	
	public static String getAdXReferral() {
		String temp = AdXConnect.getAdXReferral(sContext,0);
        if (temp == null) {
            return null;
        }
        // An empty referral is returned as null so callers need test only one case.
        if (temp.length() == 0) {
            return null;
        }
        return temp;
	}
	
	public static String getAdXDeviceID() {
		String temp = AdXConnect.getAdXDeviceID(sContext);
        if (temp == null) {
            return null;
        }
        if (temp.length() == 0) {
            return null;
        }

        return temp;
	}	
	
	public static void openURL(final String www) 
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setData(Uri.parse(www));
		
		sContext.startActivity(myIntent);
		
	}
	
	public static void openEmail(final String email) 
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
		sContext.startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}
	
	public static void quitApp(final String data) 
	{
		// Brings the home screen forward without finishing this activity.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
	    startMain.addCategory(Intent.CATEGORY_HOME);
	    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    sContext.startActivity(startMain);
	}
	
	public static int getMemoryStat(final String data) 
	{
		 ActivityManager activityManager = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
		 activityManager.getMemoryInfo(m_MemoryInfo);
		 
		 // MemoryInfo reports bytes, so e.g. 536870912 bytes gives 524288 KB.
		 long availableKB = m_MemoryInfo.availMem / 1024;
		 
		 return (int) availableKB;		
	}
	
	public static void rateApp(final String url) 
	{
		// Opens the store listing for this package; the url argument is not used.
		Uri uri = Uri.parse("market://details?id=" + sContext.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
		// Without an app that handles the market scheme, a toast is shown instead.
		sContext.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) 
		{
			Toast.makeText(sContext, "Failed to launch the Market", Toast.LENGTH_LONG).show();
		}
	}
	
	public static void openVideo(final String file) 
	{
		Intent myIntent = new Intent();

		myIntent.setClass(sContext, VideoPlayer.class);
		
		myIntent.putExtra("FILENAME", file);
		// Set before launching; onActivityResult clears it when the player returns, which is what
		// videoPlaying polls.
		mVideoPlaying = 1;

		((Activity) sContext).startActivityForResult(myIntent, VIDEO_REQUEST);
	}
	
	public static int videoPlaying(final String data){
		
		return mVideoPlaying;
	}

	public static void openTextEntry() 
	{
		// Stays 0 until onActivityResult records the dialog's answer.
		m_ClosedTextEntry = 0;
		Intent myIntent = new Intent();
 
		myIntent.setClass(sContext, AlertDialogClass.class);

		((Activity) sContext).startActivityForResult(myIntent, KEYBOARD_REQUEST);
	}
	
	public static int textEntryCorrect(){
		
		Log.i("CALL","");
		// Read-and-clear: a second call after one result returns 0.
		int temp = m_TextDialogCorrect;

		m_TextDialogCorrect = 0;
		return temp;
	}
	
	public static int textEntryClosed(){
		
		int temp = m_ClosedTextEntry;

		m_ClosedTextEntry = 0;
		return temp;
	}
	
	public static void openWebView(final String webPage, final String device, final boolean isCrossPromo) 
	{
		Intent myIntent = new Intent();

		myIntent.setClass(sContext, WebActivity.class);

		myIntent.putExtra("LINK", webPage);		
		myIntent.putExtra("DEVICE", device);
		myIntent.putExtra("ISCROSSPROMO", isCrossPromo); // if coming from cross promo, we open a specific URL and append the device and locale		
		m_WebViewActive = 1;

		((Activity) sContext).startActivityForResult(myIntent, WEB_REQUEST);
	}
	
	static public void DisplayDialog(final String message)
	{
		((Cocos2dxHelper.Cocos2dxHelperListener) sContext).showDialog("",message);
	}
	
	static public void DisplayToast(final String message)
	{
		// toastRunnable reads this field when it runs, so it shows whatever message was stored
		// last.
		sToastMessage = message;
		toastHandler.post(toastRunnable) ;       
	}
	
	public static int getLocalFilesize(final String file) 
	{
		boolean externalStorage = false;
		if( sContext.getFilesDir() != null )
		{
			externalStorage = false;
		}
		// Same storage rule as DownloaderService: external app storage whenever it exists.
		if( sContext.getExternalFilesDir(null) != null )
		{
			externalStorage = true;
		}
		
		File fileToMeasure;
		int fileSizeKB=0;
		if( externalStorage == true )
		{
			fileToMeasure = new File(sContext.getExternalFilesDir(null) + "/" + file);
			// Integer division truncates, e.g. 1536 bytes gives 1; a missing file has length 0 and
			// gives 0.
			fileSizeKB = (int) (fileToMeasure.length() / 1024);
		}
		else
		{
			fileToMeasure = new File(sContext.getFilesDir() + "/" + file);
			fileSizeKB = (int) (fileToMeasure.length() / 1024);
		}
		return fileSizeKB;
	}
	
	
	public static int doesThisFileExist(final String file) 
	{
		boolean found=true;
		boolean externalStorage = false;
		if( sContext.getFilesDir() != null )
		{
			externalStorage = false;
		}
		if( sContext.getExternalFilesDir(null) != null )
		{
			externalStorage = true;
		}
		
		File fileToExist;
		
		if( externalStorage == true )
		{
			fileToExist = new File(sContext.getExternalFilesDir(null) + "/" + file);
			if( fileToExist.exists() == true )
			{
				found = true;
			}
			else
			{
				found = false;
			}
		}
		else
		{
			int filelen = file.length();
			String tempFileName = file.substring(0, filelen-4);
			tempFileName += "_TEMP.mp4";
			
			// Internal storage also counts the temporary partial file, e.g. "song.mp4" falls back
			// to "song_TEMP.mp4", so a partly downloaded file reports as present.
			fileToExist = new File(sContext.getFilesDir() + "/" + file);
			if( fileToExist.exists() == false )
			{
				fileToExist = new File(sContext.getFilesDir() + "/" + tempFileName);
			}
			
			if( fileToExist.exists() == true )
			{
				found = true;
			}
			else
			{
				found = false;
			}
		}
		
		int foundInt;
		if(found)
		{
			foundInt=1;
		}
		else
		{
			foundInt=0;
		}
		
		return foundInt;
	}
	public static int getOnlineFilesize(final String urlPath) 
	{
		URL url = null;
		try 
		{
			url = new URL(urlPath);
		} 
		catch (MalformedURLException e1) 
		{
		}

		URLConnection ucon = null;
		try 
		{
			ucon = url.openConnection();
		} 
		catch (IOException e) 
		{
		}
		// A content length of -1 for an unknown size divides to 0.
		int fileSizeKB = ucon.getContentLength()/1024;

		return fileSizeKB;
	}
	
	public static void deleteThisFile(final String file) 
	{
		boolean externalStorage = false;
		if( sContext.getFilesDir() != null )
		{
			externalStorage = false;
		}
		if( sContext.getExternalFilesDir(null) != null )
		{
			externalStorage = true;
		}
		
		File fileToRemove;
		
		if( externalStorage == true )
		{
			fileToRemove = new File(sContext.getExternalFilesDir(null) + "/" + file);
			if( fileToRemove.exists() == true )
			{
				fileToRemove.delete() ;
			}
		}
		else
		{
			// Only the final name is removed; an internal "_TEMP.mp4" partial file is left in
			// place.
			fileToRemove = new File(sContext.getFilesDir() + "/" + file);
			if( fileToRemove.exists() == true )
			{
				fileToRemove.delete() ;
			}
		}
	}
	
	
	public static int getSpace(String returnString)
	{
		boolean externalStorage = false;
		if( sContext.getFilesDir() != null )
		{
			externalStorage = false;
		}
		if( sContext.getExternalFilesDir(null) != null )
		{
			externalStorage = true;
		}

		File statSpace=null;
		int spaceSpare=0;
		if( externalStorage == true )
			
		{
			statSpace = (sContext.getExternalFilesDir(null));
			long l = statSpace.getUsableSpace();

			// Usable bytes converted to KB before narrowing to int.
			l = l/1024;
			
			spaceSpare = (int) l;
			
		}
		else
		{
			statSpace = sContext.getFilesDir();
			long l = statSpace.getUsableSpace();

			l = l/1024;
			
			spaceSpare = (int) l;			
		}			
		
		return spaceSpare;
	}
	
	public static void downloadFile(String filePath)
	{
		// The counters reset here, but mCurrentFile changes only when the service's first message
		// arrives, so polling the new file returns -1 until then.
		mError = 0;
		mPercentComplete = 0;
		Intent intent = new Intent(sContext, DownloaderService.class);

		Messenger messenger = new Messenger(handler);

		intent.putExtra("MESSENGER", messenger);
		// The data Uri supplies the file name (its last path segment) and the extra supplies the
		// URL to fetch.
		intent.setData(Uri.parse(filePath));
		intent.putExtra("urlpath", filePath);
		
		sContext.startService(intent);
	}
	
	public static int getPercentDownloaded(String fileName)
	{
		// -1 means the file is not the one most recently reported.
		int amount = -1;
		
		if( fileName.equals(mCurrentFile) == true )
		{
			amount = mPercentComplete;
		}
		
		return amount;
	}
	
	public static int getErrors(String fileName)
	{
		int amount=0;
				
		if( fileName.equals(mCurrentFile) == true )
		{
			amount = mError;
		}

		return amount;
	}
	
	public static int isPlatformOnline(String Info)
	{
		boolean b = false;
		try 
		{
				ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null)
			{
				// Requires the active network to be both available and connected; an exception
				// leaves the result at 0.
				if (info.isAvailable() && info.isConnected()) 
				{
					b = true;
				}
				else					
				{
					b = false;
				}
			}
			else									
			{
				b = false;
			}
		}
		catch (Exception e) 
		{
			System.out.println("CheckConnectivity Exception: " + e.getMessage());
		}
		
		int bInt;
		if(b)
		{
			bInt=1;
		}
		else
		{
			bInt=0;
		}
		
		return (bInt);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	     super.onActivityResult(requestCode, resultCode, data); 

	     // the video activity has closed
	     if (requestCode == VIDEO_REQUEST) {
	    	 mVideoPlaying = 0;
	     }
	     if (requestCode == KEYBOARD_REQUEST) 
	     {
	    	 // Only an exact "YES" (compareTo gives 0) counts as correct; any other answer stores
	    	 // 0.
	    	 m_TextDialogCorrect = data.getStringExtra("ReturnString").compareTo("YES");
		     if( m_TextDialogCorrect == 0 )
		     {
		    	 m_TextDialogCorrect = 1;
		     }
		     else
		     {
		    	 m_TextDialogCorrect = 0;
		     }
		     // Marks the dialog closed so textEntryClosed returns 1 once.
		     m_ClosedTextEntry = 1;
	     }
    }
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// create a stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}
}
