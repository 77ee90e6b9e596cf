/*
 * Routes a tap on a push notification to the right screen. onCreate reads the extras set by the
 * receiver's notification intents. An UPDATE-MESSAGE URL is opened in a viewer. Otherwise the
 * stream and member IDs are checked against the member known on this device, and the stream's info
 * and live status are fetched from DataCenter before one of gotoWebView, gotoWatchScreen or
 * gotoPlayScreen is chosen. Every path ends in finish(), so the handler shows no UI of its own,
 * and the shared WorkingSession singleton supplies the logged member and receives the stream to
 * play.
 */
package tv.allevik.omnideo.gcm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;

import logger.Log;

import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.DataCenter;
import tv.allevik.omnideo.FirstRun;
import tv.allevik.omnideo.Home;
import tv.allevik.omnideo.PlayStreamVP;
import tv.allevik.omnideo.R;
import tv.allevik.omnideo.SharedPref;
import tv.allevik.omnideo.WorkingSession;

public class NotificationHandler extends Activity {
	private final String TAG = "NotificationHandler";
	private DataCenter _dc = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Permits every operation on the main thread so the DataCenter calls below, which return
		// their results directly inside onCreate, are not refused by StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
        StrictMode.setThreadPolicy(policy);
        
		_dc = new DataCenter(this.getString(R.string.data_ws));
		
		Intent curIntent = getIntent();
		// Both IDs default to 0 when the extra is absent; a stream ID of 0 ends the handler below.
		int streamIDFromNotification = curIntent.getIntExtra("STREAM-ID", 0);
		int memberIDFromNotification = curIntent.getIntExtra("MEMBER-ID", 0);
		String updateMessage = curIntent.getStringExtra("UPDATE-MESSAGE");
		
		// Update notifications carry only a URL, so they are handled before any stream checks.
		if(updateMessage != null && !updateMessage.isEmpty()){
			Log.d(TAG, "[onCreate] Go To Google play");
			gotoWebView(updateMessage);
			return;
		}
		
		Log.d(TAG, "[onCreate] streamIDFromNotification: "+streamIDFromNotification);
		
		// With no stream to open (a missing or non-positive ID), the handler closes without
		// starting anything.
		if (streamIDFromNotification <= 0) {
			finish();
			return;
		}		
		
		SharedPref sharedPref = new SharedPref(this);
		// The saved LastMemberID is the fallback, and a logged-in session's ID overrides it: with
		// 12 saved and 15 logged in, the comparison below uses 15.
		int currentMemberID = sharedPref.getIntValue("LastMemberID", 0);
		
		if (WorkingSession.getInstance().LoggedMember != null && WorkingSession.getInstance().LoggedMember.SocialNetworkInfo != null) {
			currentMemberID = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID;
		}		

		// A notification addressed to another member does not open the stream, only the home or
		// login screen.
		if (currentMemberID != memberIDFromNotification) {
			Log.d(TAG, String.format("[onCreate] memberIDFromNotification != currentMemberID --> %d != %d", memberIDFromNotification, currentMemberID));
			gotoWatchScreen();
			return;			
		}	
		
		ResponeStreampublish respone = _dc.GetStreamInfo(streamIDFromNotification, currentMemberID);
		if(respone == null || respone.PublishStatus.equalsIgnoreCase("Error")) {
			Log.d(TAG, "[onCreate] Could not get play stream information: "+streamIDFromNotification);
			gotoWatchScreen();
			return;
		}
		
		StreamPublish streamPlay = ResponeStreampublish.ConvertToStreamPublic(respone);
		
		Log.d(TAG, "[onCreate] check stream still live...");
		int liveStatus = _dc.IsStreamLive(streamIDFromNotification);
		
		// For -1 the watch screen always opens. For 0 a public share opens as a replay and
		// anything else goes to the watch screen. Any other status, such as 1, falls through to
		// live playback.
		if(liveStatus == 0 || liveStatus == -1){
			Log.d(TAG, "[onCreate] Stream was stopped. Go to Watch screen"); 
			
			if(liveStatus == -1)
				gotoWatchScreen();
			else
            if(streamPlay.IsPublicShare)
				gotoPlayScreen(streamPlay, true);	// for replay stream
			else
			    gotoWatchScreen();
			
			return;
		}
		
		gotoPlayScreen(streamPlay, false);
	}
	
	/**
	 * Sends the user home when logged in, or otherwise to FirstRun as a new task; RETURN-FROM-TAB
	 * 2 is passed in both cases.
	 */
	private void gotoWatchScreen() {
		Intent intent = null;
		
		if (WorkingSession.getInstance().LoggedMember != null && WorkingSession.getInstance().LoggedMember.SocialNetworkInfo != null) {
			Log.d(TAG, "[gotoWatchScreen] Go to watch screen");
			intent = new Intent(this, Home.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        } else {
        	Log.d(TAG, "[gotoWatchScreen] Go back to login screen");
        	intent = new Intent(this, FirstRun.class);			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
		
		WorkingSession.ExitRequesting = false;
		intent.putExtra("RETURN-FROM-TAB", 2);
		startActivity(intent);
		finish();
	}
	
	/**
	 * When logged in this opens PlayStreamVP, otherwise FirstRun with isKillApp set. In both cases
	 * the stream is stored in WorkingSession.MyPlayingStream and its ID is passed as STREAM-ID.
	 */
	private void gotoPlayScreen(StreamPublish streamPlay, boolean isReplay){
		Intent intent = null;
		
		if (WorkingSession.getInstance().LoggedMember != null && WorkingSession.getInstance().LoggedMember.SocialNetworkInfo != null) {
			Log.d(TAG, "[gotoPlayScreen] Go to play screen");
			
			intent = new Intent(this, PlayStreamVP.class);
			// IsVideoPortrait 0 asks the player to rotate; any other value, e.g. 1, does not.
			intent.putExtra("MUST-BE-ROTATED", streamPlay.IsVideoPortrait == 0 ? true : false);
			
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);	
        } else {
        	Log.d(TAG, "[gotoPlayScreen] Go to login screen");
        	
        	WorkingSession.isKillApp = true;
        	intent = new Intent(this, FirstRun.class);			
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
		
		if(isReplay)
			intent.putExtra("replay", 1);
		
		// If a player is already the current activity, it is finished and this thread waits 500 ms
		// before the new player is started.
		if(WorkingSession.getInstance().CurrentActivity != null && WorkingSession.getInstance().CurrentActivity.getClass() == PlayStreamVP.class) {
			Log.d(TAG, "[gotoPlayScreen] Finish current player");
			
			try {
				WorkingSession.getInstance().CurrentActivity.finish();
				Thread.sleep(500);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		WorkingSession.ExitRequesting = false;
		WorkingSession.getInstance().MyPlayingStream = streamPlay;
		intent.putExtra("FROM-NOTIFICATION", true);
		intent.putExtra("STREAM-ID", streamPlay.ID);
		
		Log.d(TAG, "[gotoPlayScreen] Start player");
		
		startActivity(intent);
		finish();
	}
	
	/**
	 * Opens the URL with whatever app handles ACTION_VIEW for it, then closes the handler.
	 */
	private void gotoWebView(String url){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
		finish();
	}
}
