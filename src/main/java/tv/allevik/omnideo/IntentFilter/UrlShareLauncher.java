/*
 * Handles a URL shared into the app by resolving it to a published stream through DataCenter,
 * checking that stream with the server and storing its info in WorkingSession, then opening the
 * player or falling back to the home or first-run screen. onCreate does all of this server work
 * synchronously. gotoWatchScreen and gotoPlayScreen each start the next activity and finish this
 * one, choosing the target by whether WorkingSession holds a logged-in member with
 * SocialNetworkInfo. gotoPlayScreen reads MyPlayingStream, so it must run only after onCreate has
 * set it.
 */
package tv.allevik.omnideo.IntentFilter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;

import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.StreamByUrl;
import tv.allevik.omnideo.DataCenter;
import tv.allevik.omnideo.FirstRun;
import tv.allevik.omnideo.Home;
import tv.allevik.omnideo.PlayStreamVP;
import tv.allevik.omnideo.R;
import tv.allevik.omnideo.SharedPref;
import tv.allevik.omnideo.WorkingSession;

/**
 * Launches a stream from a shared URL passed as the intent data.
 */

public class UrlShareLauncher extends Activity {
    private final String TAG = "UrlShareLauncher";

    private DataCenter dataCenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allows everything on this thread, so the DataCenter network calls below can run directly
        // on the main thread inside onCreate without StrictMode thread-policy checks.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Kept in a field because gotoPlayScreen queries the stream status again after onCreate.
        dataCenter = new DataCenter(getString(R.string.data_ws));

        Intent data = getIntent();
        if (data.getData() != null) {
            Uri _uri = data.getData();
            List<String> params = _uri.getPathSegments();
            for (String param : params) {
                Log.i(TAG, "[param] " + param);
                Log.i(TAG, "[host] " + _uri.getHost());
            }

            SharedPref sp = new SharedPref(this);
            // Falls back to the last stored member ID, or 0 when none was saved; a logged-in
            // member's social ID below takes precedence.
            int memberID = sp.getIntValue("LastMemberID", 0);

            // Check if session is being logged in
            if (WorkingSession.getInstance().LoggedMember != null && WorkingSession.getInstance().LoggedMember.SocialNetworkInfo != null)
                memberID = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID;

            Log.d(TAG, "[shareURL]" + _uri.toString());
            // The full shared URI, not just its path segments, is sent to the server to find the
            // stream.
            StreamByUrl streamByUrl = new StreamByUrl(memberID, _uri.toString());
            streamByUrl = dataCenter.getStreamFromUrl(streamByUrl);
            if (streamByUrl == null ) {
                Log.d(TAG, "[onCreate] Stream is null. Go to Watch screen");
                gotoWatchScreen();
                return;
            }

            int streamPublishID = streamByUrl.PublishID;

            Log.d(TAG, "[onCreate] streamIDFromUrl: " + streamPublishID);
            // A resolved result without a positive PublishID just closes this activity, without
            // opening another screen.
            if (streamPublishID <= 0) {
                finish();
                return;
            }

            Log.d(TAG, "[onCreate] check stream die...");
            int status = dataCenter.IsStreamLive(streamPublishID);
            // Only -1 diverts to the watch screen here; any other status continues, and
            // gotoPlayScreen checks for 0 separately.
            if (status == -1) {
                Log.d(TAG, "[onCreate] Stream was stopped. Go to Watch screen");
                gotoWatchScreen();
                return;
            }

            // Get Info
            ResponeStreampublish info = dataCenter.GetStreamInfo(streamPublishID, memberID);
            if (info == null) {
                Log.d(TAG, "[onCreate] Could not get play stream information: " + streamPublishID);
                gotoWatchScreen();
                return;
            }

            // Must be set before gotoPlayScreen, which reads IsVideoPortrait from this stream.
            WorkingSession.getInstance().MyPlayingStream = ResponeStreampublish.ConvertToStreamPublic(info);

            gotoPlayScreen(streamPublishID);
        }
    }

    private void gotoWatchScreen() {
        Intent i;
        // Reset to false on every fallback path, whichever screen follows.
        WorkingSession.getInstance().ExitRequesting = false;
        // Check if session is being logged in
        if (WorkingSession.getInstance().LoggedMember != null && WorkingSession.getInstance().LoggedMember.SocialNetworkInfo != null) {
            Log.d(TAG, "[gotoWatchScreen] Go to watch screen");
            i = new Intent(this, Home.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        } else {
            Log.d(TAG, "[gotoWatchScreen] Go back to login screen");
            i = new Intent(this, FirstRun.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        i.putExtra("RETURN-FROM-TAB", 2);
        startActivity(i);
        finish();
    }
    private void gotoPlayScreen(int streamID) {
        Intent i;
        // Check if session is being logged in
        if (WorkingSession.getInstance().LoggedMember != null && WorkingSession.getInstance().LoggedMember.SocialNetworkInfo != null) {
            Log.d(TAG, "[gotoPlayScreen] Go to play screen");
            // should rotate the main screen from portrait to landscape
            i = new Intent(this, PlayStreamVP.class);
            // MUST-BE-ROTATED is true exactly when IsVideoPortrait equals 0.
            boolean isVideoPortrait = WorkingSession.getInstance().MyPlayingStream.IsVideoPortrait == 0;
            i.putExtra("MUST-BE-ROTATED", isVideoPortrait);
            Log.d(TAG, "[onCreate] check stream status alive or stoped...");
            // Status is fetched again rather than reused from onCreate; only 0 adds replay=1, and
            // other values add no replay extra.
            int status = dataCenter.IsStreamLive(streamID);
            if (status == 0) {  // If Stream was stopped
                i.putExtra("replay", 1);
            }
            i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        } else {
            Log.d(TAG, "[gotoPlayScreen] Go to login screen");
            i = new Intent(this, FirstRun.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d(TAG, "[onCreate] check stream status alive or stoped...");
            // The login path also carries the replay flag and STREAM-ID, so FirstRun receives the
            // same stream details the player would.
            int status = dataCenter.IsStreamLive(streamID);
            if (status == 0) {  // If Stream was stopped
                i.putExtra("replay", 1);
            }
        }

        i.putExtra("STREAM-ID", streamID);
        startActivity(i);
        finish();
    }
}
