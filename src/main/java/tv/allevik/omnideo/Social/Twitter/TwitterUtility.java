/*
 * Runs a Twitter OAuth login for an Android activity and keeps the resulting session in a private
 * preferences file. `login` first tries the session held in memory, then tokens stored in
 * preferences, and otherwise fetches a request token and opens `WebViewActivity` for the user to
 * sign in. The caller must pass its activity result to `setActivityResult`, which exchanges the
 * returned verifier for an access token, stores it and loads the user's profile. `request_token`
 * and `twitter` carry state between those two calls, so both must run on the same instance.
 */
package tv.allevik.omnideo.Social.Twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import logger.Log;

import tv.allevik.omnideo.DTO.SocialTypeEnum;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterUtility {


    private final String TAG = "TwitterUtility";

    /**
     * Request code given to `startActivityForResult`; `setActivityResult` logs and ignores results
     * with any other code.
     */
    public static final int WEBVIEW_REQUEST_CODE = 1000;

    private String ConsumerKey = null;
    private String ConsumerSecret = null;
    private String CallbackUrl = null;
    /**
     * When true, `login` skips both the in-memory and the stored session and always goes through
     * the web sign-in.
     */
    private boolean IsForceLogout;


    /**
     * Set by the web branch of `login` and read by `setActivityResult` to exchange the verifier
     * for an access token.
     */
    private RequestToken request_token;
    public Twitter twitter;
    private static final String PREF_NAME = "temporary_store";
    private static final String PREF_ACCESS_TOKEN = "twitter_access_token";
    private static final String PREF_ACCESS_TOKEN_SECRET = "twitter_access_token_secret";
    private static final String PREF_USER_ID = "twitter_user_id";
    private static final String PREF_SCREEN_NAME = "twitter_screen_name";
    private static final String PREF_IS_TWITTER_LOGIN = "is_twitter_logged_in";

    /**
     * Written under the literal preference key "LAST_LOGIN" on success and replaced with an empty
     * string whenever the session is wiped.
     */
    private static final String LAST_LOGIN = SocialTypeEnum.Twitter.toString();

    private boolean isLoggedIn = false;
    private long loggedInUserId = 0;
    private User loggedInUserInfo = null;
    private AccessToken loggedInUserAccessToken = null;

    private Activity theCaller;


    /**
     * Static and reassigned by every constructor, so all instances use the preferences of the
     * caller constructed most recently.
     */
    public static SharedPreferences mSharedPreferences;

    /**
     * These names serve both as intent extra keys and, for the verifier and token, as the query
     * parameter names read from the callback URL.
     */
    public static String OAUTH_VERIFIER_STRING = "oauth_verifier";
    public static String OAUTH_TOKEN = "oauth_token";
    public static String OAUTH_URL = "auth_url";
    public static String OAUTH_CALLBACK_URL = "callback_url";


    /**
     * The client gets only the consumer key and secret here; an access token is attached later by
     * `login` or `setActivityResult`.
     */
    public TwitterUtility(Activity theCaller, String ConsumerKey, String ConsumerSecret, boolean ForceLogout) {

        this.IsForceLogout = ForceLogout;

        // The chosen URL goes to the request-token call and to the web view, which watches each
        // loaded URL for it.
        if (ForceLogout)
            this.CallbackUrl = "http://api.twitter.com/oauth/authorize?force_login=true";
        else
            this.CallbackUrl = "http://app-callback.example";


        this.theCaller = theCaller;
        this.ConsumerKey = ConsumerKey;
        this.ConsumerSecret = ConsumerSecret;

        mSharedPreferences = theCaller.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        Configuration configuration = null;

        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(this.ConsumerKey);
        builder.setOAuthConsumerSecret(this.ConsumerSecret);
        configuration = builder.build();
        TwitterFactory factory = new TwitterFactory(configuration);
        this.twitter = factory.getInstance();


    }

    public boolean isLoggedIn() {
        return this.isLoggedIn;
    }


    public long getLoggedInUserId() {
        return this.loggedInUserId;
    }

    public User getLoggedInUserInfo() {
        return this.loggedInUserInfo;
    }

    public AccessToken getAccessToken() {
        return this.loggedInUserAccessToken;
    }

    /**
     * Returns 1 when a profile is already loaded in memory, 0 when a stored session was restored
     * or the web sign-in was started, and -1 when the request token could not be fetched.
     */
    public int login() {

        // Checks if access-token is already exits.
        if (this.isLoggedIn && this.loggedInUserInfo != null && !IsForceLogout) {
            return 1;
        }

        // Replaces the in-memory flag with the stored one, so a stored session is re-validated
        // rather than trusted from a previous call.
        this.isLoggedIn = mSharedPreferences.getBoolean(PREF_IS_TWITTER_LOGIN, false);

        // Access token has already been acquired. Let's create an object of
        // AccessToken and Twitter object
        if (this.isLoggedIn && (!IsForceLogout)) {
            String oauth_access_token = mSharedPreferences.getString(PREF_ACCESS_TOKEN, null);
            String oauth_access_token_secret = mSharedPreferences.getString(PREF_ACCESS_TOKEN_SECRET, null);
            this.loggedInUserId = mSharedPreferences.getLong(PREF_USER_ID, 0);

            // A missing token, missing secret or user id of 0 wipes the session; because the wipe
            // stores the flag as false, the re-entered `login` takes the web branch instead of
            // looping.
            if (oauth_access_token == null || oauth_access_token_secret == null || this.loggedInUserId == 0) {
                return resetAccessTokenAndDoAuthentication();
            }
            this.loggedInUserAccessToken = new AccessToken(oauth_access_token, oauth_access_token_secret);

            try {
                this.twitter.setOAuthAccessToken(this.loggedInUserAccessToken);
                // Fetching the profile also checks that the stored token still works; a
                // `TwitterException` here wipes the session and restarts the sign-in.
                this.loggedInUserInfo = this.twitter.showUser(loggedInUserId);
                SharedPreferences.Editor et = mSharedPreferences.edit();
                et.putString(PREF_SCREEN_NAME, this.loggedInUserInfo.getScreenName());
                et.putBoolean(PREF_IS_TWITTER_LOGIN, true);
                et.putString("LAST_LOGIN", LAST_LOGIN);
                et.commit();
                this.isLoggedIn = true;

            } catch (TwitterException e) {
                this.isLoggedIn = false;
                Log.e(TAG, "[login] " + e.getMessage());
                e.printStackTrace();
                return resetAccessTokenAndDoAuthentication();
            }
        } else {
            // This else condition will be executed only if user is not logged in yet.

            try {
                // Removes session cookies so the sign-in page does not reuse an earlier web
                // session.
                CookieSyncManager.createInstance(this.theCaller);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeSessionCookie();

                // Drops any access token left from a stored session before asking for a new
                // request token.
                this.twitter.setOAuthAccessToken(null);
                this.request_token = this.twitter.getOAuthRequestToken(this.CallbackUrl);
                Intent CallWebView = new Intent(this.theCaller, WebViewActivity.class);
                CallWebView.putExtra(OAUTH_URL, this.request_token.getAuthenticationURL());
                CallWebView.putExtra(OAUTH_CALLBACK_URL, this.CallbackUrl);
                // The outcome arrives in the caller's `onActivityResult`, which must forward it to
                // `setActivityResult`.
                this.theCaller.startActivityForResult(CallWebView, WEBVIEW_REQUEST_CODE);


            } catch (TwitterException e) {
                this.isLoggedIn = false;
                Log.e(TAG, "[login] " + e.getMessage());
                e.printStackTrace();
                return -1;
            }

        }

        // A 0 here does not say which branch ran; `isLoggedIn()` is true only after a stored
        // session was restored.
        return 0;
    }


    /**
     * Clears every stored session value and the in-memory flag and id, then returns the result of
     * a fresh `login`, which is 0 or -1.
     */
    private int resetAccessTokenAndDoAuthentication() {

        SharedPreferences.Editor et = mSharedPreferences.edit();
        et.putString(PREF_ACCESS_TOKEN, "");
        et.putString(PREF_ACCESS_TOKEN_SECRET, "");
        et.putString(PREF_SCREEN_NAME, "");
        et.putLong(PREF_USER_ID, 0);
        et.putBoolean(PREF_IS_TWITTER_LOGIN, false);
        et.putString("LAST_LOGIN", "");
        et.commit();

        this.isLoggedIn = false;
        this.loggedInUserId = 0;
        return login();

    }

    /**
     * Only the `WEBVIEW_REQUEST_CODE` request is handled.
     */
    public void setActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TwitterUtility.WEBVIEW_REQUEST_CODE) {
        } else
        {
            Log.e(TAG, "[setActivityResult] Not my request.");
            return;
        }


        if (resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            // The verifier comes from the callback URL's query string, as read by
            // `WebViewActivity`.
            String oauth_verifier = extras.getString(OAUTH_VERIFIER_STRING);

            try {
                // Get the access token
                this.loggedInUserAccessToken = this.twitter.getOAuthAccessToken(this.request_token, oauth_verifier);
                this.loggedInUserId = loggedInUserAccessToken.getUserId();
                // Shared Preferences
                SharedPreferences.Editor e = mSharedPreferences.edit();
                // After getting access token, access token secret
                // store them in application preferences
                e.putString(PREF_ACCESS_TOKEN, this.loggedInUserAccessToken.getToken());
                e.putString(PREF_ACCESS_TOKEN_SECRET, this.loggedInUserAccessToken.getTokenSecret());
                e.putString(PREF_SCREEN_NAME, this.loggedInUserAccessToken.getScreenName());
                e.putLong(PREF_USER_ID, this.loggedInUserId);
                // Store login status - true
                e.putBoolean(PREF_IS_TWITTER_LOGIN, true);
                e.putString("LAST_LOGIN", LAST_LOGIN);
                e.commit(); // save changes


                // The profile is fetched after the tokens are committed, and only a successful
                // fetch marks the session as logged in.
                this.loggedInUserInfo = this.twitter.showUser(this.loggedInUserId);
                this.isLoggedIn = true;

            } catch (TwitterException e) {
                // Exceptions are logged only; no result code is returned to the caller.
                Log.e(TAG, "[setActivityResult] " + e.getMessage());
                e.printStackTrace();
            }

        } else {
            // A cancelled or data-less result wipes the stored session the same way as
            // `resetAccessTokenAndDoAuthentication`, but does not start a new sign-in.
            SharedPreferences.Editor et = mSharedPreferences.edit();
            et.putString(PREF_ACCESS_TOKEN, "");
            et.putString(PREF_ACCESS_TOKEN_SECRET, "");
            et.putString(PREF_SCREEN_NAME, "");
            et.putLong(PREF_USER_ID, 0);
            et.putBoolean(PREF_IS_TWITTER_LOGIN, false);
            et.putString("LAST_LOGIN", "");
            et.commit();

            this.isLoggedIn = false;
            this.loggedInUserId = 0;

        }


    }

}
