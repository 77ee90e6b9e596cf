/*
 * Lets the signed-in member link or unlink extra social accounts and shows the member's profile
 * header. onCreate binds an adapter to a new WorkingSession.ListSocial list, and onResume fills it
 * through SetData, which merges the server's linked nicks with placeholders for configured types.
 * Tapping an unlinked row starts a login runnable on a new thread; tapping a linked row opens an
 * add/remove dialog acting on the remembered row in sn. Facebook completion is polled inside its
 * runnable, while Twitter completes in onActivityResult. Both end in an AddToSocialNick method
 * that registers the nick with DataCenter, may replace the session's logged member, and reloads
 * the list on the UI thread.
 */
package tv.allevik.omnideo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.SocialNick;
import tv.allevik.omnideo.Social.Facebook.FacebookUtility;
import tv.allevik.omnideo.Social.Twitter.TwitterUtility;
import tv.allevik.omnideo.base.FullScreenActivity;

import twitter4j.Twitter;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class AddAccount extends FullScreenActivity {
    private final String TAG = "AddAccount";
    public static final int WEBVIEW_REQUEST_CODE = 1000;

    // Shared Preferences
    private boolean share_islogin;
    /**
     * The share_* fields, with share_islogin above, hold a snapshot of the Twitter preference
     * values and LAST_LOGIN taken in onActivityResult before a new Twitter result is processed, so
     * confirm_Addaccount_no_click can write the Twitter values back.
     */
    private String share_accessToken;
    private String share_accessTokenSecret;
    private String share_screenname;
    private long share_userid;
    private String share_lastlogin;
    /**
     * Set to true by both AddToSocialNick methods once the server returns a linked member.
     */
    private boolean flagCheckSocialNickLogin = false;
    /**
     * Copies of the last result received for WEBVIEW_REQUEST_CODE, stored by onActivityResult.
     */
    private int requestCode;
    private int resultCode;
    private Intent data;
    private int indexUpdate;

    // Shared Preferences
    private static SharedPreferences mSharedPreferences;
    private TextView tv_username, tv_location, tv_totallike, tv_slogan;
    private ImageView avatarCircle;
    private ListView listView;
    private LinearLayout ln_title, lnback;
    private ListAccountTypeAdapter adapter;
    private DataCenter dataCenter;
    private Member member;
    /////////just use for social nick///////////
    private SocialNick sn;
    /**
     * Reset to empty in onCreate and set to "facebook" or "twitter" when a login passes the
     * Checkuser rule; it is public static, so other classes can read it and it outlives this
     * activity instance.
     */
    public static String lastmember = "";
    /**
     * Built once in Setdialog and shown for rows that already have a ScreenName.
     */
    private AlertDialog alertDialog;
    /**
     * Created anew for each Facebook login attempt; onActivityResult forwards Facebook results to
     * it, so it must exist before that request code arrives.
     */
    private FacebookUtility m_facebookUtility;

    public static String OAUTH_CALLBACK_URL = "callback_url";
    public static String OAUTH_URL = "auth_url";
    public static String OAUTH_VERIFIER_STRING = "oauth_verifier";
    public static String OAUTH_TOKEN = "oauth_token";

    /**
     * Keys inside the PREF_NAME file; the remove, restore and snapshot code all read or write
     * these exact keys.
     */
    private static final String PREF_ACCESS_TOKEN = "twitter_access_token";
    private static final String PREF_ACCESS_TOKEN_SECRET = "twitter_access_token_secret";
    private static final String PREF_IS_TWITTER_LOGIN = "is_twitter_logged_in";
    private static final String PREF_USER_ID = "twitter_user_id";
    private static final String PREF_SCREEN_NAME = "twitter_screen_name";
    private static final String PREF_NAME = "temporary_store";
    /**
     * Static and assigned by doLoginByTwitter; onActivityResult dereferences it for
     * WEBVIEW_REQUEST_CODE, so a Twitter login must have started in this process before that
     * result arrives.
     */
    private static TwitterUtility twitterUtility;
    private String ConsumerKey = null;
    private String ConsumerSecret = null;
    private String CallbackUrl = null;
    private Twitter twitter;
    private RequestToken requestToken;

    private boolean isLoggedIn = false;
    private long loggedInUserId = 0L;
    private User loggedInUserInfo = null;
    private AccessToken loggedInUserAccessToken = null;

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public long getLoggedInUserId() {
        return loggedInUserId;
    }

    public User getLoggedInUserInfo() {
        return loggedInUserInfo;
    }

    public AccessToken getAccessToken() {
        return loggedInUserAccessToken;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_account);
        // Clears the previous link marker and the force-login flag each time the screen is
        // created.
        lastmember = "";
        WorkingSession.getInstance().IsForceLoginTwitter = false;
        // SetUI must run before the adapter wiring below because it looks up listView and the
        // header views.
        SetUI();
        Setdialog();
        dataCenter = new DataCenter(getString(R.string.data_ws));
        // A fresh list goes into the session and to the adapter; SetData later refills this same
        // instance with clear and addAll instead of replacing it, so the adapter keeps showing
        // what the session holds.
        WorkingSession.getInstance().ListSocial = new ArrayList<SocialNick>();
        adapter = new ListAccountTypeAdapter(AddAccount.this, R.layout.item_listview_account_type, WorkingSession.getInstance().ListSocial);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row is kept in sn because the dialog handlers and addacountclick act
                // on it after this method returns.
                sn = (SocialNick) parent.getAdapter().getItem(position);
                // A row with a ScreenName counts as already linked and gets the action dialog; any
                // other row goes straight to login for its type.
                if (sn.ScreenName != null) {
                    alertDialog.show();
                } else {
                    switch (sn.SocialNetworkType) {
                        case "Google+":

                            break;
                        case "Facebook":
                            // Login runs on a plain background thread because the Facebook
                            // runnable blocks while it polls for the result.
                            new Thread(doLoginByFacebook).start();

                            break;
                        case "Twitter":
                            new Thread(doLoginByTwitter).start();
                            break;
                    }
                }
            }
        });
    }

    //region SetUI

    private void SetUI() {
        tv_username = (TextView) findViewById(R.id.setting_tvusername);
        tv_location = (TextView) findViewById(R.id.setting_tvlocation);
        tv_totallike = (TextView) findViewById(R.id.setting_totallike);
        tv_slogan = (TextView) findViewById(R.id.setting_slogan);
        avatarCircle = (ImageView) findViewById(R.id.imageAvatarCircle);
        listView = (ListView) findViewById(R.id.listViewAccountType);
        ln_title = (LinearLayout) findViewById(R.id.setting_ln_title_template);
        // The title area opens the profile editor; the back area just finishes this screen.
        ln_title.setOnClickListener(ln_title_click);
        lnback = (LinearLayout) findViewById(R.id.setting_addaccount_lnbtnback);
        lnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Header text comes from the session's logged member and is set only here in onCreate;
        // concatenating with "" turns the numeric Likes into text, and a null value would appear
        // as the word null.
        tv_username.setText("" + WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Username);
        tv_location.setText("" + WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.LocationName);
        tv_totallike.setText("" + WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Likes);
    }

    //endregion

    //region SetData

    private void SetData() {
        tv_slogan.setText(String.valueOf(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Slogan));
        // Fetches the linked nicks for the logged member's ID synchronously and copies them into
        // the shared list in place.
        List<SocialNick> list = dataCenter.GetListSocialNetWork(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
        WorkingSession.getInstance().ListSocial.clear();
        WorkingSession.getInstance().ListSocial.addAll(list);
        String[] arrayStringSocialType = getResources().getStringArray(R.array.arraySocialType);
        // Adds a placeholder nick, with an empty DisplayName, for each type in
        // R.array.arraySocialType that isExist does not find, so every configured type is present
        // before sorting.
        for (int i = 0; i < arrayStringSocialType.length; i++) {
            if (!isExist(arrayStringSocialType[i], WorkingSession.getInstance().ListSocial)) {
                SocialNick sn = new SocialNick();
                sn.SocialNetworkType = arrayStringSocialType[i];
                sn.DisplayName = "";
                WorkingSession.getInstance().ListSocial.add(sn);
            }
        }
        // Sorts by SocialNetworkType with case-sensitive String.compareTo, so the pick below
        // always sees the same order.
        Collections.sort(WorkingSession.getInstance().ListSocial, new Comparator<SocialNick>() {
            @Override
            public int compare(SocialNick lhs, SocialNick rhs) {
                return lhs.SocialNetworkType.compareTo(rhs.SocialNetworkType);
            }
        });
        // Keeps only the first two sorted entries, in swapped order, and drops the rest; for
        // example sorted [Facebook, Google+, Twitter] becomes [Google+, Facebook]. The list needs
        // at least two entries or get(1) throws IndexOutOfBoundsException.
        List<SocialNick> firstTwo = new ArrayList<SocialNick>();
        firstTwo.add(WorkingSession.getInstance().ListSocial.get(1));
        firstTwo.add(WorkingSession.getInstance().ListSocial.get(0));
        WorkingSession.getInstance().ListSocial.clear();
        WorkingSession.getInstance().ListSocial.addAll(firstTwo);

        // The adapter is told after the in-place edits; the avatar loads through the session's
        // lazy image loader.
        adapter.notifyDataSetChanged();
        WorkingSession.getInstance().LazyImageLoader.DisplayImage(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ProfileImage, avatarCircle);
    }

    //endregion

    //region SetOnclickListener

    private View.OnClickListener ln_title_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // After the editor closes, onResume runs SetData, which refreshes the slogan and
            // avatar; the other header fields are not refreshed there.
            Intent i = new Intent(AddAccount.this, DialogSettingEditUserInfo.class);
            startActivity(i);
        }
    };

    //endregion

    //region Setdialog

    private void Setdialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddAccount.this);
        builder.setTitle("Select Action");
        // Item 0 of R.array.arrayconfirm re-runs login for the selected row; any other index
        // removes it.
        builder.setItems(R.array.arrayconfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    addacountclick();
                } else {
                    remove_accountclick();
                }

            }
        });
        alertDialog = builder.create();
    }

    private void remove_accountclick() {
        // Removing the nick whose type matches the logged member's type goes through a
        // confirmation, because its Yes handler wipes that login and restarts at FirstRun.
        if (sn.SocialNetworkType.equalsIgnoreCase(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType)) {
            WorkingSession.getInstance().ShowConfirmDialog(this, "Confirmation", "This is your logged in account. Do you want to continue?", "Yes", confirm_Removeaccountlogged_Yes_click, "No", confirm_Removeaccount_no_click);
        } else {
            // Other types are removed in an AsyncTask: server calls and preference writes run in
            // doInBackground, and the list reload runs in onPostExecute on the UI thread.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    int iIsOk = dataCenter.Removesocialnick(sn.ScreenName, sn.SocialNetworkType);
                    // A positive return from Removesocialnick means success; otherwise nothing
                    // else here runs, though onPostExecute still reloads the list.
                    if (iIsOk > 0) {
                        List<SocialNick> ListNet = dataCenter.GetListSocialNetWork(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
                        if (ListNet != null && ListNet.size() > 0) {
                            SharedPreferences preferences = getSharedPreferences("temporary_store", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed = preferences.edit();
                            // LAST_LOGIN becomes the type of the first nick the server still lists
                            // for this member; if none remain it is left unchanged and only a log
                            // line is written.
                            ed.putString("LAST_LOGIN", ListNet.get(0).SocialNetworkType);
                            ed.commit();
                        } else {
                            Log.d("AddAccount", "last login failed");
                        }
                        Log.d("AddAccount", "remove social nick success");
                        mSharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        // Only the removed network's credentials are cleared. Facebook keys are
                        // given null, which SharedPreferences.Editor.putString treats as removing
                        // the key. Twitter keys are blanked, and the session is flagged to force a
                        // fresh Twitter login.
                        if (sn.SocialNetworkType.equalsIgnoreCase("facebook")) {
                            editor.putString("access_token_facebook", null);
                            editor.putString("idaccfacebook", null);
                        } else if (sn.SocialNetworkType.equalsIgnoreCase("twitter")) {
                            editor.putString(PREF_ACCESS_TOKEN, "");
                            editor.putString(PREF_ACCESS_TOKEN_SECRET, "");
                            editor.putString(PREF_SCREEN_NAME, "");
                            editor.putLong(PREF_USER_ID, 0L);
                            editor.putBoolean(PREF_IS_TWITTER_LOGIN, false);
                            WorkingSession.getInstance().IsForceLoginTwitter = true;
                        }
                        editor.commit();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    SetData();
                }
            }.execute();
        }
    }

    private void addacountclick() {
        // Re-runs the same login runnables as the row click, on a new thread, for the row chosen
        // before the dialog.
        switch (sn.SocialNetworkType) {
            case "Google+":

                break;
            case "Facebook":
                new Thread(doLoginByFacebook).start();
                break;
            case "Twitter":
                new Thread(doLoginByTwitter).start();
                break;
        }
    }

    //endregion

    private Runnable doLoginByFacebook = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d(TAG, "start login by facebook");
                // Each attempt gets its own utility; the loop below waits on its process status.
                m_facebookUtility = new FacebookUtility(AddAccount.this);
                // first logout
                LoginManager.getInstance().logOut();
                // WEB_ONLY makes the Facebook SDK use its web login dialog, requesting
                // publish_actions.
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
                LoginManager.getInstance().logInWithPublishPermissions(AddAccount.this, Arrays.asList("publish_actions"));
                // Blocks this background thread, checking every 100 ms, until the status is
                // non-zero; the loop has no time limit of its own.
                while (m_facebookUtility.getProcessStatus() == 0) {
                    Thread.sleep(100);
                }
                // Only status 1 continues; any other non-zero status ends the attempt without a
                // message.
                if (m_facebookUtility.getProcessStatus() == 1) {
                    // Checkuser asks the server about this Facebook screen name. A non-negative
                    // result links at once; a negative result links only if it equals the logged
                    // member's ID, otherwise the stored Facebook token and LAST_LOGIN are blanked.
                    int iCheckUser = dataCenter.Checkuser(m_facebookUtility.getLoggedInUserProfile().ScreenName, DataCenter.SocialType.Facebook.toString());
                    if (iCheckUser < 0) {
                        if (iCheckUser == WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID) {
                            lastmember = "facebook";
                            AddToSocialNickFacebook();
                            saveFacebookInfoAndGoNext();
                        } else {
                            //delete
                            SharedPreferences mSharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = mSharedPreferences.edit();
                            editor.putString("access_token_facebook", "");
                            editor.putString("LAST_LOGIN", "");
                            editor.commit();
                        }
                    } else {
                        lastmember = "facebook";
                        AddToSocialNickFacebook();
                        saveFacebookInfoAndGoNext();
                    }
                }
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, ends in a generic error dialog
                // raised from this thread.
                Log.e(TAG, "[doLoginByFacebook] " + e.getMessage());
                e.printStackTrace();
                WorkingSession.getInstance().ShowErrorDialog(AddAccount.this, "Sign In Error", "System Error. Unable sign in to FaceBook");
            }
        }
    };

    private Runnable doLoginByTwitter = new Runnable() {
        @Override
        public void run() {
            try {
                // Assigns the static utility that onActivityResult relies on, using the key and
                // secret from the session's ServiceInfo.
                twitterUtility = new TwitterUtility(AddAccount.this, WorkingSession.getInstance().ServiceInfo.Twitter_ConsummerKey, WorkingSession.getInstance().ServiceInfo.Twitter_ConsummerSecret, true);
                int iResult = twitterUtility.login();
                // A negative login result dismisses the progress box and shows an error; otherwise
                // the result arrives later in onActivityResult under WEBVIEW_REQUEST_CODE.
                if (iResult < 0) {
                    WorkingSession.getInstance().DismissProgressBox(AddAccount.this);
                    WorkingSession.getInstance().ShowErrorDialog(AddAccount.this, "Sign In Error", "System Error. Unable sign in to Twitter");
                } else {
                    twitterUtility.isLoggedIn();
                }

            } catch (Exception e) {
                // Exceptions here are only logged; no dialog is shown.
                Log.e(TAG, "[btnTwitterClick] " + e.getMessage());
                e.printStackTrace();
            }
        }

    };

    // region Dialog Confirm Click

    //region Confirm_Addaccount_yes_click
    private DialogInterface.OnClickListener confirm_Addaccount_yes_click = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Links the selected type from whichever utility holds the finished login, then
            // refreshes the rows.
            switch (sn.SocialNetworkType) {
                case "Google+":

                    break;
                case "Twitter":
                    AddToSocialNickTwitter();
                    saveTwitterInfo();
                    break;
                case "Facebook":
                    AddToSocialNickFacebook();
                    saveFacebookInfoAndGoNext();
                    break;
            }
            adapter.notifyDataSetChanged();
        }
    };

    private void saveTwitterInfo() {

    }

    //endregion

    //region Confirm_Addaccount_no_click
    private DialogInterface.OnClickListener confirm_Addaccount_no_click = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            WorkingSession.getInstance().DismissProgressBox(AddAccount.this);
            // Writes back the Twitter snapshot taken in onActivityResult; it uses the static
            // mSharedPreferences, so that field must already have been assigned, as
            // onActivityResult does.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(PREF_ACCESS_TOKEN, share_accessToken);
            editor.putString(PREF_ACCESS_TOKEN_SECRET, share_accessTokenSecret);
            editor.putString(PREF_SCREEN_NAME, share_screenname);
            editor.putLong(PREF_USER_ID, share_userid);
            editor.putBoolean(PREF_IS_TWITTER_LOGIN, share_islogin);
            editor.commit();
        }
    };
    //endregion

    //region Confirm_Removeaccount_Yes_click
    private DialogInterface.OnClickListener confirm_Removeaccount_Yes_click = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // On success the whole temporary_store file is cleared, not only one network's keys,
            // and FirstRun is started with CLEAR_TOP before this screen finishes.
            int iIsOk = dataCenter.Removesocialnick(sn.ScreenName, sn.SocialNetworkType);
            if (iIsOk > 0) {
                SharedPreferences preferences = getSharedPreferences("temporary_store", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                editor.commit();
                Intent intent = new Intent(AddAccount.this, FirstRun.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    };
    //endregion

    //region Confirm_Removeaccount_no_click
    private DialogInterface.OnClickListener confirm_Removeaccount_no_click = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Declining only dismisses the progress box; nothing is removed.
            WorkingSession.getInstance().DismissProgressBox(AddAccount.this);
        }
    };
    //endregion

    //region Confirm_Removeaccountlogged_Yes_click
    private DialogInterface.OnClickListener confirm_Removeaccountlogged_Yes_click = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Runs in the dialog's click callback, so this server call happens on the UI thread.
            int iIsOk = dataCenter.Removesocialnick(sn.ScreenName, sn.SocialNetworkType);
            if (iIsOk > 0) {
                mSharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                // Clears the same per-network credentials as the background removal path.
                if (sn.SocialNetworkType.equalsIgnoreCase("facebook")) {
                    editor.putString("access_token_facebook", null);
                    editor.putString("idaccfacebook", null);
                } else if (sn.SocialNetworkType.equalsIgnoreCase("twitter")) {
                    editor.putString(PREF_ACCESS_TOKEN, "");
                    editor.putString(PREF_ACCESS_TOKEN_SECRET, "");
                    editor.putString(PREF_SCREEN_NAME, "");
                    editor.putLong(PREF_USER_ID, 0L);
                    editor.putBoolean(PREF_IS_TWITTER_LOGIN, false);
                    WorkingSession.getInstance().IsForceLoginTwitter = true;

                }
                // LAST_LOGIN is emptied because the logged account itself is gone.
                editor.putString("LAST_LOGIN", "");
                editor.commit();
                Intent intent = new Intent(AddAccount.this, FirstRun.class);
                // NEW_TASK with CLEAR_TASK replaces the whole task with FirstRun, so this activity
                // is removed without a finish call.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };
    //endregion

    // endregion

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the server whenever the screen becomes visible, including right after
        // onCreate and on return from the editor or a login screen.
        SetData();
    }

    /**
     * Linear scan that returns true when an entry's SocialNetworkType equals key exactly, case
     * included; entries with a null type are skipped, and an empty list gives false.
     */
    private boolean isExist(String key, List<SocialNick> arrSocialModel) {
        for (int i = 0; i < arrSocialModel.size(); i++) {
            if (arrSocialModel.get(i).SocialNetworkType != null && arrSocialModel.get(i).SocialNetworkType.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts nicks with a positive ID; for example IDs [5, 0, 12] give 2. A null list or element
     * throws inside the try, and the count so far is returned, which is 0 for a null list.
     */
    private int CountAccount(List<SocialNick> list) {
        int i = 0;
        try {
            for (SocialNick nick : list) {
                if (nick.ID > 0) {
                    i++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return i;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Twitter results are handled only when data is present; a Login extra equal to "error",
        // in any case, shows a credentials error and stops.
        if (requestCode == WEBVIEW_REQUEST_CODE && data != null) {
            if (data.getExtras().getString("Login", "").equalsIgnoreCase("error")) {
                WorkingSession.getInstance().ShowErrorDialog(this, "Sign Error", "The user name or password is incorrect");
                return;
            }
            if (requestCode == WEBVIEW_REQUEST_CODE) {
                this.requestCode = requestCode;
                this.resultCode = resultCode;
                this.data = data;
                // share data oauth for canccel case
                if (data == null) {
                    WorkingSession.getInstance().DismissProgressBox(this);
                } else {

                    // Snapshots the current Twitter preferences and LAST_LOGIN into the share_*
                    // fields before anything changes, for the restore handler.
                    mSharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    share_accessToken = mSharedPreferences.getString(PREF_ACCESS_TOKEN, null);
                    share_accessTokenSecret = mSharedPreferences.getString(PREF_ACCESS_TOKEN_SECRET, null);
                    share_screenname = mSharedPreferences.getString(PREF_SCREEN_NAME, null);
                    share_userid = mSharedPreferences.getLong(PREF_USER_ID, 0);
                    share_islogin = mSharedPreferences.getBoolean(PREF_IS_TWITTER_LOGIN, false);
                    share_lastlogin = mSharedPreferences.getString("LAST_LOGIN", null);

                    // The result goes to the Twitter utility first, because the calls below read
                    // the logged-in user from that same utility.
                    twitterUtility.setActivityResult(requestCode, resultCode, data);
                    // Same rule as Facebook: a non-negative Checkuser result links, and a negative
                    // one links only if it equals the logged member's ID. lastmember is set only
                    // when linking is attempted.
                    int iCheckUser = dataCenter.Checkuser(twitterUtility.getLoggedInUserInfo().getScreenName(), DataCenter.SocialType.Twitter.toString());
                    if (iCheckUser < 0) {
                        if (iCheckUser == WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID) {
                            AddToSocialNickTwitter();
                            lastmember = "twitter";
                        }
                    } else {
                        AddToSocialNickTwitter();
                        lastmember = "twitter";
                    }
                }
            }
        }
        // Facebook results are forwarded whatever happened above; m_facebookUtility exists only
        // once doLoginByFacebook has started.
        if (requestCode == FacebookUtility.FACEBOOK_REQUEST_CODE) {
            m_facebookUtility.SetonActivityResult(requestCode, resultCode, data);
        }
    }

    private void AddToSocialNickTwitter() {
        // Builds the nick from the user and access token held by twitterUtility; AlleVikMemberID
        // ties it to the logged member.
        SocialNick sn = new SocialNick();
        sn.SocialNetworkType = DataCenter.SocialType.Twitter.toString();
        sn.AlleVikMemberID = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID;
        sn.ProfileImage = twitterUtility.getLoggedInUserInfo().getProfileImageURL();
        sn.ScreenName = twitterUtility.getLoggedInUserInfo().getScreenName();
        sn.APIAccessToken = twitterUtility.getAccessToken().getToken();
        sn.APITokenSecret = twitterUtility.getAccessToken().getTokenSecret();
        sn.DisplayName = twitterUtility.getLoggedInUserInfo().getName();
        sn.TwitterID = String.valueOf(twitterUtility.getLoggedInUserInfo().getId());
        // A null return means the server did not link the account, and nothing else happens.
        Member member = dataCenter.AddAccountSocialNet2(sn);
        if (member != null) {
            // If the returned member's type matches the logged member's, the session member is
            // replaced and LastMemberID is saved. Otherwise, when the logged member is not a
            // Twitter account, UpdateStatusAddAccount is called with "facebook" then "twitter".
            if (member.SocialNetworkType.equalsIgnoreCase(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType)) {
                WorkingSession.getInstance().NameLastLogin = twitterUtility.getLoggedInUserInfo().getScreenName();
                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo = member;
                WorkingSession.getInstance().MemberTemp = member;

                mSharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = mSharedPreferences.edit();
                edit.putInt("LastMemberID", member.ID);
                edit.commit();
            } else {
                if (!WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType.equalsIgnoreCase("twitter")) {
                    int iup = dataCenter.UpdateStatusAddAccount(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, "facebook", "twitter");
                    if (iup > 0) {
                        Log.d(TAG, "update status succsess");
                    } else {
                        Log.d(TAG, "update status failed");
                    }
                }
            }
            Log.e(TAG, "AddAcounts success");
            flagCheckSocialNickLogin = true;
            // SetData touches views, so it is posted to the UI thread; runOnUiThread runs it at
            // once when already there, as in the onActivityResult path.
            AddAccount.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SetData();
                }
            });
        }
    }

    private void AddToSocialNickFacebook() {
        Member member = m_facebookUtility.getLoggedInUserProfile();
        // The profile's ID is replaced with the logged member's ID, so the nick's AlleVikMemberID
        // points at the logged member.
        member.ID = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID;
        SocialNick sn = new SocialNick();
        sn.SocialNetworkType = member.SocialNetworkType;
        sn.AlleVikMemberID = member.ID;
        sn.ProfileImage = member.ProfileImage;
        sn.ScreenName = member.ScreenName;
        sn.APIAccessToken = member.APIAccessToken;
        sn.APITokenSecret = member.APITokenSecret;
        // The Facebook Username becomes the DisplayName; unlike the Twitter version, no network
        // user ID is set.
        sn.DisplayName = member.Username;
        Member linkedMember = dataCenter.AddAccountSocialNet2(sn);
        if (linkedMember != null) {
            // Mirrors the Twitter version with the names swapped: "twitter" then "facebook" are
            // passed when the logged member is not a Facebook account.
            if (linkedMember.SocialNetworkType.equalsIgnoreCase(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType)) {
                WorkingSession.getInstance().NameLastLogin = m_facebookUtility.getLoggedInUserProfile().Username;
                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo = linkedMember;
                WorkingSession.getInstance().MemberTemp = linkedMember;

                mSharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = mSharedPreferences.edit();
                edit.putInt("LastMemberID", linkedMember.ID);
                edit.commit();

            } else {
                if (!WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType.equalsIgnoreCase("facebook")) {
                    int iup = dataCenter.UpdateStatusAddAccount(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, "twitter", "facebook");
                    if (iup > 0) {
                        Log.d(TAG, "update status succsess");
                    } else {
                        Log.d(TAG, "update status failed");
                    }
                }
            }
            Log.e(TAG, "AddAcounts success");
            flagCheckSocialNickLogin = true;
            // Needed here because this method is reached from the Facebook login thread, and
            // SetData must run on the UI thread.
            AddAccount.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SetData();
                }
            });
        }
    }

    private void saveFacebookInfoAndGoNext() {

    }

}
