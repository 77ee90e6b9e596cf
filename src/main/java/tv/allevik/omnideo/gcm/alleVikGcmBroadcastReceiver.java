/*
 * Turns Parse push payloads into in-app broadcasts or system notifications. onReceive first
 * broadcasts intent.notification.updateui and then parses the JSON under com.parse.Data. Kick and
 * block messages for the member in WorkingSession.MemberTemp become broadcasts to the play or
 * publish screens. Type 1 and 2 messages become plain notifications through
 * sendNotificationToGroupAdmin, with an optional URL. Other messages must match the saved
 * installation ID and member before sendNotification posts a notification that opens
 * NotificationHandler with the stream and member IDs. The type and url fields carry values from
 * onReceive into sendNotificationToGroupAdmin, and any exception is logged and the push dropped.
 */
package tv.allevik.omnideo.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.core.app.NotificationCompat;

import com.parse.ParsePushBroadcastReceiver;

import java.util.Calendar;

import logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

import tv.allevik.omnideo.R;
import tv.allevik.omnideo.SharedPref;
import tv.allevik.omnideo.WorkingSession;

public class alleVikGcmBroadcastReceiver extends ParsePushBroadcastReceiver {
	private static final String TAG = "alleVikBroadcastReceiver";
	private static final String PREF_NAME = "temporary_store";
	/**
	 * Set at the start of onReceive and read by both notification builders, so they can only run
	 * after onReceive has assigned it.
	 */
	Context ctx;	

	@Override
	public void onReceive(Context context, Intent intent) {		
		ctx = context;
		Intent intentBroad = new Intent();
		// Sent for every push, before parsing, so listeners are signalled even when the payload is
		// later rejected.
		intentBroad.setAction("intent.notification.updateui");
		context.sendBroadcast(intentBroad);
		
		Log.d(TAG, "[onReceive]...");
		
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
        StrictMode.setThreadPolicy(policy);
		
		Bundle extras = intent.getExtras();		
		
		try {
			Log.d(TAG, "[onReceive] com.parse.Data:--> "+extras.getString("com.parse.Data"));
			// memberId and message are required here; a missing key throws JSONException, which is
			// logged and ends handling.
			JSONObject json = new JSONObject(extras.getString("com.parse.Data"));
			int memberID = json.getInt("memberId");
			String message = json.getString("message");
			
			// type and url keep their previous values when absent from the payload (-1 and ""
			// initially), and url is read only when type is 1.
			if (json.has("type")){
				type = json.optInt("type", 0);
				
				if(type == 1){
					if(json.has("url")){
						url = json.optString("url", "");
					}
				}
			}
			
			if(WorkingSession.getInstance().MemberTemp != null)
			{
				// A kick applies only when it targets MemberTemp and the streamId string equals
				// MyPlayingStream's ID as text, e.g. "42" against 42.
				if (memberID == WorkingSession.getInstance().MemberTemp.ID && message.equalsIgnoreCase("kickuser") && 
					json.getString("streamId").equalsIgnoreCase(String.valueOf(WorkingSession.getInstance().MyPlayingStream.ID)))
				{	
					Log.d(TAG, "[onReceive] Internal message: "+message);
					
					Intent intentbroad = new Intent();
					intentbroad.setAction("intent.playstream");
					intentbroad.putExtra("type", "kickuser");
					context.sendBroadcast(intentbroad);
					return;
				}
				else
				if(message.equalsIgnoreCase("block stream") || message.equalsIgnoreCase("block user"))
				{
					if (memberID == WorkingSession.getInstance().MemberTemp.ID)
					{
						Log.d(TAG, "[onReceive] Internal message: "+message);
						
						Intent intentbroad = new Intent();
						intentbroad.setAction("intent.publishstream");
				    	
						if (message.equalsIgnoreCase("block user"))
				    		intentbroad.putExtra("type", "user");
						else
						    intentbroad.putExtra("type", "stream");
				    	
						context.sendBroadcast(intentbroad);
						return;
					}
				}
			}
			
			SharedPref sharePref = new SharedPref(ctx);
			String savedInstallationID = sharePref.getStringValue("parse.com.installationID");
			int currentMemberID = sharePref.getIntValue("LastMemberID", 0);
			
			Log.d(TAG, "[onReceive] saved memberID: "+currentMemberID);
			Log.d(TAG, "[onReceive] saved Parse.installationId: "+savedInstallationID);
			
			// Type 1 and 2 messages skip the installation and stream checks. A memberId of 0 is
			// shown on any device, otherwise only when it equals the saved member.
			if(type == 1 || type == 2)
			{
				Log.d(TAG, "[onReceive] Internal message: "+message);
				
				if((memberID == 0) || (memberID == currentMemberID))
					sendNotificationToGroupAdmin(message);
				
				return;
			}
			
			String parseInstallationId = json.getString("installationId");
			
			Log.d(TAG, "[onReceive] input memberID: "+memberID);
			Log.d(TAG, "[onReceive] input Parse.installationId: "+parseInstallationId);			
			
			// An empty saved installation ID accepts any incoming one; otherwise the two must be
			// equal.
			if(!savedInstallationID.isEmpty() && !savedInstallationID.equals(parseInstallationId))
			{
				Log.d(TAG, "[onReceive] different parseId: "+savedInstallationID+" <==> "+parseInstallationId);	
				return;
			}
			
			// With no saved member, the push is accepted only when it targets the member currently
			// logged in.
			if(currentMemberID == 0 &&
				(WorkingSession.getInstance().LoggedMember == null || WorkingSession.getInstance().LoggedMember.SocialNetworkInfo == null || memberID != WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID))
			{	
				Log.d(TAG, "[onReceive] no user logged in and no saved LastMemberID");
				return;
			}
			
			Log.d(TAG, "[onReceive] Last memberID: "+currentMemberID);
			
			// From here on memberID must equal the saved LastMemberID. With nothing saved, the
			// logged-in member's ID matched above.
			if(currentMemberID != 0 && currentMemberID != memberID){
				Log.d(TAG, "[onReceive] invalid memberID or no lastMemberID");
				return;
			}
			
			Log.d(TAG, "[onReceive] Logged memberID: "+(WorkingSession.getInstance().LoggedMember != null && WorkingSession.getInstance().LoggedMember.SocialNetworkInfo != null ? WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID : 0));
			
			// streamId is required at this point, and a value of 0 or less posts nothing.
			int streamId = json.getInt("streamId");
			if (streamId <= 0) return;			
			
			sendNotification(memberID, streamId, message);
		} catch (JSONException ex) {
			Log.d(TAG, "[onReceive] " + ex.toString());
			ex.printStackTrace();
		} catch (Exception ex) {
			Log.d(TAG, "[onReceive] Exception: " + ex.toString());
			ex.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void sendNotification(int memberID, int streamID, String message) {		
		Log.d(TAG, "[sendNotification] streamId: "+streamID+", message: "+message);
		
		Intent playIntent = new Intent(ctx, NotificationHandler.class);
		playIntent.putExtra("STREAM-ID", streamID);
		playIntent.putExtra("MEMBER-ID", memberID);
		playIntent.putExtra("STREAM-MESSAGE", message);
		// A unique action keeps each intent distinct for PendingIntent matching. With request code
		// 0 and FLAG_UPDATE_CURRENT, a new notification therefore does not overwrite the extras
		// behind an earlier one.
		playIntent.setAction(Long.toString(System.currentTimeMillis()));		

	    int requestID = 0;
	    PendingIntent pendingIntent = PendingIntent.getActivity(ctx, requestID, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    Log.d(TAG, "[sendNotification] init NotificationCompat.Builder");
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
	    builder.setContentIntent(pendingIntent);
	    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
	    builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		builder.setContentTitle(ctx.getString(R.string.app_name));
		builder.setContentText(message);
		builder.setLights(Color.RED, 400, 400);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_LIGHTS| Notification.DEFAULT_VIBRATE);

	    NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	    // The ID is the current time in milliseconds truncated to int, so each push normally gets
	    // its own entry rather than replacing the previous one.
	    int notificationID = (int) Calendar.getInstance().getTimeInMillis();
	    
	    Log.d(TAG, "[sendNotification] notify...");	    
	    mNotificationManager.notify(notificationID, builder.build());
	    
	    Log.d(TAG, "[sendNotification] Done");
	}
	
	/**
	 * Written by onReceive before sendNotificationToGroupAdmin reads them.
	 */
	private int type = -1;
	private String url = "";
	
	@SuppressWarnings("deprecation")
	private void sendNotificationToGroupAdmin(String message) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
		
		// Only a non-empty url attaches a content intent. It opens NotificationHandler with
		// UPDATE-MESSAGE set, which then launches the URL.
		if(!url.equalsIgnoreCase(""))	{
			Intent playIntent = new Intent(ctx, NotificationHandler.class);
			playIntent.putExtra("UPDATE-MESSAGE", url);
			playIntent.setAction(Long.toString(System.currentTimeMillis()));
			PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
		}
	    
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		builder.setContentTitle(ctx.getString(R.string.app_name));
		builder.setContentText(message);
		builder.setLights(Color.RED, 400, 400);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_LIGHTS| Notification.DEFAULT_VIBRATE);

	    NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	    int notificationID = (int) Calendar.getInstance().getTimeInMillis();
	    
	    Log.d(TAG, "[sendNotificationToGroupAdmin] notify...");	    
	    mNotificationManager.notify(notificationID, builder.build());
	    
	    Log.d(TAG, "[sendNotificationToGroupAdmin] Done");
	}
}
