/*
 * Wraps the Facebook SDK login: the constructor registers a LoginManager callback, the host
 * activity forwards results through SetonActivityResult, and a successful login fetches the user's
 * profile with a blocking Graph "me" request that builds a Member. The access token is persisted
 * as Gson JSON in private SharedPreferences together with the Facebook user id and a last-login
 * marker, and GetUserInfo later restores a session from that stored token. processStatus,
 * isLoggedIn and loggedInUserProfile are the state the callbacks update and the getters expose. A
 * Graph response carrying error code 190 triggers a blocking token refresh that rewrites the
 * stored token.
 */
package tv.allevik.omnideo.Social.Facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.ExecutionException;

import logger.Log;

import org.json.JSONObject;

import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.SocialTypeEnum;

/**
 * Using Facebook API to log a user into the application.
 */

public class FacebookUtility {

    // Define the request code that the callback will be triggered
    public static final int FACEBOOK_REQUEST_CODE = 64206;

    /**
     * Result of the last login or restore step: 0 reset or pending, 1 login succeeded with a
     * profile, -1 login error, failed profile fetch or no stored token, -2 login cancelled, -3
     * stored token could not be restored.
     */
    private int processStatus;

    // MyActivity that displays Facebook contents
    private Activity MyActivity;

    // Facebook's Callback Manager
    private CallbackManager callbackManager;

    // Boolean revealing whether a user is logged in
    private boolean isLoggedIn;

    // The user information if logged in
    private Member loggedInUserProfile;

    // For persisting login state
    private static final String PREF_NAME = "temporary_store";
    public SharedPreferences sp;
    /**
     * The value written under the LAST_LOGIN key is the Facebook name from SocialTypeEnum, not the
     * key text itself.
     */
    private static final String LAST_LOGIN = SocialTypeEnum.Facebook.toString();
    private final String TAG = "FacebookUtility";

    /**
     * Opens the persisted login state and registers the Facebook login callback.
     */
    public FacebookUtility(Activity activity) {
        MyActivity = activity;
        sp = MyActivity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        isLoggedIn = false;
        // Registration happens here because SetonActivityResult uses the callbackManager this call
        // creates.
        LoginFacebook();
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public Member getLoggedInUserProfile() {
        return loggedInUserProfile;
    }

    public int getProcessStatus() {
        return processStatus;
    }

    public String getAccessToken() {
        // Returns an empty string rather than null when no profile is loaded.
        if (loggedInUserProfile != null)
            return loggedInUserProfile.APIAccessToken;
        else
            return "";
    }

    /**
     * Holds the profile built inside the Graph callback so GetMyProfile can return it after the
     * request finishes.
     */
    private Member mb = null;
    private Member GetMyProfile(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                Log.d(TAG, "[onCompleted] response: ");
                try {
                    // A response whose text contains errorCode 190 counts as invalid: the token is
                    // refreshed and this call yields null.
                    if (checkValid(response.toString())) {
                        JSONObject meJsonObject = new JSONObject(response.getJSONObject().toString());
                        mb = new Member();
                        // The token stored in the Member and in preferences is the SDK's current
                        // token, which may differ from the accessToken argument the request was
                        // made with.
                        mb.APIAccessToken = AccessToken.getCurrentAccessToken().getToken();
                        mb.Username = meJsonObject.getString("name");
                        // The Graph id is kept as ScreenName and later persisted as idaccfacebook.
                        mb.ScreenName = meJsonObject.getString("id");
                        JSONObject picObject = meJsonObject.getJSONObject("picture");
                        JSONObject picDataObject = picObject.getJSONObject("data");
                        String profilePictureUrl = picDataObject.getString("url");
                        mb.ProfileImage = profilePictureUrl;
                        mb.SocialNetworkType = "Facebook";
                        // Assigned before saving so saveInfoToReference can write this profile's
                        // id.
                        loggedInUserProfile = mb;
                        saveInfoToReference(AccessToken.getCurrentAccessToken());
                        Log.d(TAG, "Get user Profile success");
                        Log.d(TAG, AccessToken.getCurrentAccessToken().getPermissions().toString());
                    } else {
                        Refresh_AccessToken(accessToken);
                        mb = null;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "[GetMyProfile] " + e.toString());
                    e.printStackTrace();
                    // Any parsing or lookup exception clears the persisted login and yields null.
                    mb = null;
                    unSaveInfoToReference();
                    if (e.getMessage().contains("OAuthException - #190")) {

                    }
                }
            }
        });
        Bundle parameters = new Bundle();
        // picture{url} requests the nested picture.data.url object parsed in the callback.
        parameters.putString("fields", "id,name,first_name,last_name,picture{url}");
        request.setParameters(parameters);
        // Blocks the calling thread until the request completes; mb is read only after this
        // returns.
        request.executeAndWait();
        return mb;
    }

    public void LoginFacebook() {
        // initial variable
        isLoggedIn = false;
        processStatus = 0;
        // Resets state and creates a new CallbackManager each time, so a repeated call replaces
        // the manager that SetonActivityResult forwards to.
        FacebookSdk.sdkInitialize(MyActivity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        this.MyActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Registered on the host activity's UI thread; the callbacks only update fields,
                // so the outcome is seen through getProcessStatus, isLoggedIn and
                // getLoggedInUserProfile.
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "success");
                        processStatus = 0;
                        // Runs the blocking profile request inside the success callback; a null
                        // profile clears the stored login and marks failure.
                        loggedInUserProfile = GetMyProfile(loginResult.getAccessToken());
                        if (loggedInUserProfile != null) {
                            saveInfoToReference(loginResult.getAccessToken());
                            processStatus = 1;
                            isLoggedIn = true;
                        } else {
                            unSaveInfoToReference();
                            processStatus = -1;
                            isLoggedIn = false;
                        }
                    }

                    @Override public void onCancel() {
                        Log.e(TAG, "[onError] User cancelled");
                        processStatus = -2;
                    }

                    @Override public void onError(FacebookException exception) {
                        Log.e(TAG, "[onError] " + exception.getMessage());
                        processStatus = -1;
                    }
                });
            }
        });
    }

    /**
     * Get the user profile information from the stored access token.
     */
    public Member GetUserInfo() {
        Member mb;
        processStatus = 0;

        // Key matches the one written by saveInfoToReference and Refresh_AccessToken.
        String storedToken = sp.getString("access_token_facebook", null);
        if (storedToken != null) {
            try {
                Gson gson = new GsonBuilder().create();
                // Rebuilds the AccessToken from its Gson JSON; any parse or request exception sets
                // processStatus to -3.
                AccessToken accessToken = gson.fromJson(storedToken, AccessToken.class);
                mb = GetMyProfile(accessToken);
                if (mb == null) {
                    // Check current AccessToken
                    mb = GetMyProfile(AccessToken.getCurrentAccessToken());
                }
                // If both attempts return null, null is returned here without clearing preferences
                // or changing processStatus.
                loggedInUserProfile = mb;
                return loggedInUserProfile;
            } catch (Exception e) {
                Log.e(TAG, "[CheckValid] " + e.toString());
                processStatus = -3;
            }
        } else {
            processStatus = -1;
        }
        // Reached only when no token was stored or an exception was thrown; both cases clear the
        // persisted login.
        unSaveInfoToReference();
        return null;
    }

    /**
     * Using Facebook sdk configured onActivityResult to handle the callback.
     *
     * @param requestCode request code passed to the activity result
     * @param resultCode  result code passed to the activity result
     * @param data        result data
     */
    public void SetonActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the host activity's onActivityResult, passing its arguments
        // unchanged, for the registered login callback to fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void saveInfoToReference(AccessToken accessToken) {
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new GsonBuilder().create();
        // GetUserInfo deserializes this same JSON back into an AccessToken.
        editor.putString("access_token_facebook", gson.toJson(accessToken));
        try {
            // A null loggedInUserProfile throws here; the exception is logged and the token and
            // LAST_LOGIN are still written.
            editor.putString("idaccfacebook", loggedInUserProfile.ScreenName);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        editor.putString("LAST_LOGIN", LAST_LOGIN);
        // commit writes synchronously, so the values are on disk when this returns.
        editor.commit();
    }

    private void unSaveInfoToReference() {
        SharedPreferences.Editor editor = sp.edit();
        // Keys are overwritten with empty strings rather than removed.
        editor.putString("access_token_facebook", "");
        editor.putString("idaccfacebook", "");
        editor.putString("LAST_LOGIN", "");
        editor.commit();
    }

    private boolean checkValid(String response) {
        // Tests the text of the whole GraphResponse; any other response, including other errors,
        // is treated as valid.
        if (response.contains("errorCode: 190")) {
            return false;
        } else {
            return true;
        }
    }

    private void Refresh_AccessToken(final AccessToken accessToken) {
        try {
            // execute().get() makes the caller wait until the background loop ends, up to the 30 s
            // bound, so GetMyProfile returns only after the refresh attempt.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Starts the SDK's asynchronous refresh; the loop below watches for its result
                    // instead of taking a callback.
                    AccessToken.refreshCurrentAccessTokenAsync();
                    // Checks every 500 ms and exits once the SDK's current token differs from the
                    // old one, or after 30 s, when the refresh has failed.
                    for (int tries = 0; tries < 60; tries++) {
                        try {
                            Thread.sleep(500);
                            // Only the token JSON is rewritten; idaccfacebook and LAST_LOGIN keep
                            // their previous values.
                            if (!accessToken.equals(AccessToken.getCurrentAccessToken())) {
                                SharedPreferences.Editor editor = sp.edit();
                                Gson gson = new GsonBuilder().create();
                                editor.putString("access_token_facebook", gson.toJson(AccessToken.getCurrentAccessToken()));
                                editor.commit();
                                Log.d(TAG, "Change acces token succes");
                                break;
                            }
                        } catch (InterruptedException e) {
                            // An interrupted sleep is logged and counted as one try, so the loop
                            // keeps going.
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            }.execute().get();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

    }
}
