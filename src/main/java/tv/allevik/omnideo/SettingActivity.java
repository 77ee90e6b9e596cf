/*
 * Shows and edits the logged-in member's settings: profile details, follow counts, and six on/off
 * options that are saved back to the server. onCreate builds the layout and a DataCenter, and
 * SetUI binds every view and click listener. Each onResume loads the member, linked networks and
 * saved Setting on a background thread, then SetData fills the views. Each option's current value
 * lives only in its ImageView tag ("1" or "0"): SetData writes it, the click listeners flip it,
 * and onPause reads it and posts a Setting. SetUI must run before SetData or onPause, since both
 * use the view fields it assigns.
 */
package tv.allevik.omnideo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import logger.Log;

import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.Setting;
import tv.allevik.omnideo.base.FullScreenActivity;

public class SettingActivity extends FullScreenActivity {
    /**
     * Tag passed to every Log call in this activity.
     */
    private final String TAG = "SettingActivity";
    /**
     * Name of the private preferences file opened in onCreate.
     */
    private static final String PREF_NAME = "temporary_store";
    private LinearLayout ln_title;

    private TextView tv_username;
    private TextView tv_location;
    private TextView tv_totallike;
    private TextView tv_slogan;
    private TextView tv_followingcount;
    private TextView tv_followercount;
    private TextView tv_blockedcount;
    private TextView tv_postbyfacebook;
    private TextView tv_postbytwitter;
    private LinearLayout ln_notification;
    private LinearLayout ln_sharelinkuppek;
    private LinearLayout ln_followtwitter;
    private LinearLayout ln_likefb;
    private LinearLayout ln_postbyfacebook;
    private LinearLayout ln_postbytwitter;
    private ImageView avatarCircle;
    private ImageView img_notification;
    private ImageView img_sharelink;
    private ImageView img_followtwitter;
    private ImageView img_likefacebook;
    private ImageView img_postbyFB;
    private ImageView img_postbyTwitter;
    private LinearLayout ln_folowing;
    private LinearLayout ln_folower;
    private LinearLayout ln_blocked;
    private LinearLayout ln_feedback;
    private LinearLayout ln_termofservice;
    private LinearLayout ln_privacypolicy;
    private LinearLayout ln_shareapp;
    private LinearLayout btnAddOrEditAccounts;

    /**
     * Fallback values that SetData renders when no Setting came back from the server; the two
     * posting flags are reset to false on every SetData call and only turned on by linked networks
     * or AddAccount.lastmember.
     */
    private boolean notification = true;
    private boolean sharelink = true;
    private boolean followtwitter = true;
    private boolean likefacebook = true;
    private boolean postbyfacebook = false;
    private boolean postbytwitter = false;

    private String memberlogin = "";

    private SharedPreferences mysetting;

    private DataCenter dataCenter;
    /**
     * Written by the background task in onResume and read by SetData after onPostExecute; it stays
     * null when the fetch gives nothing, and then the boolean fields above decide what is shown.
     */
    private Setting app_st;

    public SettingActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        // Opened in private mode, so only this app can read the store.
        mysetting = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The service address comes from a string resource and is used by every fetch and by the
        // save in onPause.
        dataCenter = new DataCenter(getString(R.string.data_ws));
        SetUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a logged-in member there is nothing to show or save, so the screen closes at
        // once; onPause then skips posting for the same reason.
        if (WorkingSession.getInstance().LoggedMember == null) {
            Log.e(TAG, "WorkingSession.getInstance().LoggedMember == null");
            finish();
        } else {
            // The progress box stays up until onPostExecute dismisses it, after SetData has filled
            // the views.
            WorkingSession.getInstance().ShowProgressBox(this, "Loading...");
            AsyncTask<Member, Void, Member> task = new AsyncTask<Member, Void, Member>() {
                @Override
                protected Member doInBackground(Member... member) {
                    // This overload takes the screen name and network type and returns a Member.
                    // The app_st call below uses another overload that takes an ID and returns a Setting.
                    Member updatedMember = dataCenter.GetMemberSetting(WorkingSession.getInstance().LoggedMember.ScreenName, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType);

                    if (updatedMember != null) {
                        // Only the profile image is copied into MemberTemp, and only when the
                        // fetch returned a member.
                        WorkingSession.getInstance().MemberTemp.ProfileImage = updatedMember.ProfileImage;
                    }
                    // Replaced on every resume; SetData walks this list with size() and get(), so
                    // it expects a non-null list here.
                    WorkingSession.getInstance().ListSocial = dataCenter.GetListSocialNetWork(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
                    // Stored in a field rather than returned, because the task's result type is
                    // the Member; SetData reads it on the main thread after this method ends.
                    app_st = dataCenter.GetMemberSetting(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
                    return updatedMember;
                }

                @Override
                protected void onPostExecute(Member updatedMember) {
                    super.onPostExecute(updatedMember);

                    if (updatedMember != null) {
                        Log.d(TAG, "get member info success");
                        // The fresh member replaces SocialNetworkInfo; when the fetch failed the
                        // previous values stay and SetData shows those instead.
                        WorkingSession.getInstance().LoggedMember.SocialNetworkInfo = updatedMember;
                    }
                    SetData();
                    WorkingSession.getInstance().DismissProgressBox(SettingActivity.this);
                }
            };
            // No arguments are passed; doInBackground reads everything from WorkingSession.
            task.execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (WorkingSession.getInstance().LoggedMember != null) {
            try
            {
                // The Setting is built from the image tags, not the boolean fields, because the
                // click listeners change only the tags; if SetData has not yet set a tag, getTag()
                // is null, toString() throws, and the catch below logs it so nothing is posted.
                Setting setting = new Setting();
                setting.MemberID = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID;
                // Tag "1" (any case) maps to 1 and any other tag to 0; for example a tag of "0"
                // sends Notifications = 0.
                setting.Notifications = img_notification.getTag().toString().equalsIgnoreCase("1") ? 1 : 0;
                setting.ShareLinkWithAlleVik = img_sharelink.getTag().toString().equalsIgnoreCase("1") ? 1 : 0;
                setting.FollowAlleVikAppOnTwitter = img_followtwitter.getTag().toString().equalsIgnoreCase("1") ? 1 : 0;
                setting.LikeAlleVikOnFacebook = img_likefacebook.getTag().toString().equalsIgnoreCase("1") ? 1 : 0;
                setting.PostToFacebook = img_postbyFB.getTag().toString().equalsIgnoreCase("1") ? 1 : 0;
                setting.PostToTwitter = img_postbyTwitter.getTag().toString().equalsIgnoreCase("1") ? 1 : 0;

                // A result greater than zero is logged as success, and zero or less as failure;
                // the outcome is only logged, never shown to the member.
                if (dataCenter.PostMemberSetting(setting) > 0) {
                    Log.d(TAG, "Post member setting info success");
                } else {
                    Log.d(TAG, "Post member setting info failed");
                }
            }
            catch(Exception e){
                Log.d(TAG, "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Looks up each view once and attaches its listener; all later methods use these fields, so
     * this runs in onCreate before the first onResume.
     */
    private void SetUI() {
        ln_title = (LinearLayout) findViewById(R.id.setting_ln_title_template);
        ln_title.setOnClickListener(ln_title_click);

        ln_folowing = (LinearLayout) findViewById(R.id.setting_ln_following);
        ln_folowing.setOnClickListener(ln_folowing_click);

        ln_folower = (LinearLayout) findViewById(R.id.setting_ln_follower);
        ln_folower.setOnClickListener(ln_folower_click);

        ln_blocked = (LinearLayout) findViewById(R.id.setting_ln_blocked);
        ln_blocked.setOnClickListener(ln_blocked_click);

        ln_feedback = (LinearLayout) findViewById(R.id.setting_ln_sendfeedback);
        ln_feedback.setOnClickListener(ln_feedback_click);

        ln_postbyfacebook = (LinearLayout) findViewById(R.id.setting_ln_postbyfacebook);
        ln_postbyfacebook.setOnClickListener(ln_postbyfacebook_click);

        ln_postbytwitter = (LinearLayout) findViewById(R.id.setting_ln_postbytwitter);
        ln_postbytwitter.setOnClickListener(ln_postbytwitter_click);

        ln_termofservice = (LinearLayout) findViewById(R.id.setting_ln_termofservice);
        ln_termofservice.setOnClickListener(ln_termofservice_click);

        ln_privacypolicy = (LinearLayout) findViewById(R.id.setting_ln_privacypolicy);
        ln_privacypolicy.setOnClickListener(ln_privacypolicy_click);

        ln_shareapp = (LinearLayout) findViewById(R.id.setting_ln_shareapp);
        ln_shareapp.setOnClickListener(ln_shareapp_click);

        ln_notification = (LinearLayout) findViewById(R.id.setting_ln_notification);
        ln_notification.setOnClickListener(ln_notification_click);

        ln_sharelinkuppek = (LinearLayout) findViewById(R.id.setting_ln_sharelink);
        ln_sharelinkuppek.setOnClickListener(ln_sharelink_click);

        ln_followtwitter = (LinearLayout) findViewById(R.id.setting_ln_followontwitter);
        ln_followtwitter.setOnClickListener(ln_followtwitter_click);

        ln_likefb = (LinearLayout) findViewById(R.id.setting_ln_likeonfb);
        ln_likefb.setOnClickListener(ln_likefb_click);

        // Display-only fields filled by SetData; they have no click listeners.
        tv_username = (TextView) findViewById(R.id.setting_tvusername);
        tv_location = (TextView) findViewById(R.id.setting_tvlocation);
        tv_totallike = (TextView) findViewById(R.id.setting_totallike);
        tv_slogan = (TextView) findViewById(R.id.setting_slogan);
        tv_followingcount = (TextView) findViewById(R.id.setting_tvfollowingcount);
        tv_followercount = (TextView) findViewById(R.id.setting_tvfollowercount);
        tv_blockedcount = (TextView) findViewById(R.id.setting_tvblockcount);

        avatarCircle = (ImageView) findViewById(R.id.imageAvatarCircle);

        // These six images carry the option state in their tags, and the two TextViews below carry
        // "enable" or "disable" for the posting options.
        img_notification = (ImageView) findViewById(R.id.setting_radionotification);
        img_sharelink = (ImageView) findViewById(R.id.setting_radiosharelink);
        img_followtwitter = (ImageView) findViewById(R.id.setting_radiofollowtwitter);
        img_likefacebook = (ImageView) findViewById(R.id.setting_radiolikeonfacebook);
        img_postbyFB = (ImageView) findViewById(R.id.setting_postbyfacebook);
        img_postbyTwitter = (ImageView) findViewById(R.id.setting_postbytwitter);
        tv_postbyfacebook = (TextView) findViewById(R.id.setting_tv_postbyfacebook);
        tv_postbytwitter = (TextView) findViewById(R.id.setting_tv_postbytwitter);

        btnAddOrEditAccounts = (LinearLayout) findViewById(R.id.linearlayout_btnAddOrEditAccount);
        btnAddOrEditAccounts.setOnClickListener(btnAddOrEditClick);
    }

    private void SetData() {
        // Concatenating with "" turns any value into text, so a null field shows as "null" instead
        // of throwing.
        tv_username.setText("" + WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Username);
        tv_location.setText("" + WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.LocationName);
        tv_totallike.setText("" + WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Likes);
        tv_slogan.setText("" + WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Slogan);
        // Counts are wrapped in parentheses, so 12 following shows as "(12)".
        tv_followingcount.setText("(" + String.valueOf(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Following) + ")");
        tv_followercount.setText("(" + String.valueOf(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Followers) + ")");
        tv_blockedcount.setText("(" + String.valueOf(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Blocked) + ")");
        // Only the four general options come from the saved Setting here; when it is null they
        // keep their current field values, which start as true.
        if (app_st!=null)
        {
            notification = app_st.Notifications ==1;
            sharelink = app_st.ShareLinkWithAlleVik == 1;
            followtwitter = app_st.FollowAlleVikAppOnTwitter ==1;
            likefacebook = app_st.LikeAlleVikOnFacebook == 1;
        }

        // Both posting options begin dimmed to half opacity and tagged "disable", which the
        // posting click listeners check before toggling; each is enabled only below.
        tv_postbytwitter.setAlpha(0.5f);
        tv_postbytwitter.setTag("disable");
        postbyfacebook = false;

        tv_postbyfacebook.setAlpha(0.5f);
        tv_postbyfacebook.setTag("disable");
        postbytwitter = false;

        // Posting options are only enabled for networks the member has linked
        for (int i=0 ; i < WorkingSession.getInstance().ListSocial.size(); i++){
            // Network types are compared case-insensitively by their string form; a match enables
            // the label, but the option is checked only if the saved Setting also has it set to 1.
            if (WorkingSession.getInstance().ListSocial.get(i).SocialNetworkType.toString().equalsIgnoreCase("facebook")){
                tv_postbyfacebook.setAlpha(1f);
                tv_postbyfacebook.setTag("enable");
                if (app_st != null && app_st.PostToFacebook == 1) postbyfacebook = true;
            }
            if (WorkingSession.getInstance().ListSocial.get(i).SocialNetworkType.toString().equalsIgnoreCase("twitter")){
                tv_postbytwitter.setAlpha(1f);
                tv_postbytwitter.setTag("enable");
                if (app_st != null && app_st.PostToTwitter == 1) postbytwitter = true;
            }
        }

        // A network just added in AddAccount enables and checks its posting option even when the
        // saved value was 0; because of the else-if only one network is affected, so "facebook"
        // checks Facebook and leaves Twitter as the loop set it.
        if (AddAccount.lastmember.equalsIgnoreCase("facebook")){
            tv_postbyfacebook.setAlpha(1f);
            tv_postbyfacebook.setTag("enable");
            postbyfacebook = true;
        }
        else if (AddAccount.lastmember.equalsIgnoreCase("twitter")){
            tv_postbytwitter.setAlpha(1f);
            tv_postbytwitter.setTag("enable");
            postbytwitter = true;
        }
        // Each flag becomes a checked or unchecked icon plus a tag of "1" or "0"; the tags, not
        // the fields, are what the listeners toggle and onPause saves.
        if (notification) {
            img_notification.setImageResource(R.drawable.ico_radio_check);
            img_notification.setTag("1");
        } else {
            img_notification.setImageResource(R.drawable.ico_radio_uncheck);
            img_notification.setTag("0");
        }
        if (sharelink) {
            img_sharelink.setImageResource(R.drawable.ico_radio_check);
            img_sharelink.setTag("1");
        } else {
            img_sharelink.setImageResource(R.drawable.ico_radio_uncheck);
            img_sharelink.setTag("0");
        }
        if (followtwitter) {
            img_followtwitter.setImageResource(R.drawable.ico_radio_check);
            img_followtwitter.setTag("1");
        } else {
            img_followtwitter.setImageResource(R.drawable.ico_radio_uncheck);
            img_followtwitter.setTag("0");
        }
        if (likefacebook) {
            img_likefacebook.setImageResource(R.drawable.ico_radio_check);
            img_likefacebook.setTag("1");
        } else {
            img_likefacebook.setImageResource(R.drawable.ico_radio_uncheck);
            img_likefacebook.setTag("0");
        }
        if (postbyfacebook) {
            img_postbyFB.setImageResource(R.drawable.ico_radio_check);
            img_postbyFB.setTag("1");
        } else {
            img_postbyFB.setImageResource(R.drawable.ico_radio_uncheck);
            img_postbyFB.setTag("0");
        }
        if (postbytwitter) {
            img_postbyTwitter.setImageResource(R.drawable.ico_radio_check);
            img_postbyTwitter.setTag("1");
        } else {
            img_postbyTwitter.setImageResource(R.drawable.ico_radio_uncheck);
            img_postbyTwitter.setTag("0");
        }
        // The avatar is loaded from the member's ProfileImage into the round image view.
        WorkingSession.getInstance().LazyImageLoader.DisplayImage(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ProfileImage, avatarCircle);
    }

    /**
     * Opens AddAccount; on return onResume reloads everything, and SetData reads
     * AddAccount.lastmember to enable the posting option of the network just added.
     */
    private View.OnClickListener btnAddOrEditClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(SettingActivity.this, AddAccount.class);
            startActivity(intent);
        }
    };

    /**
     * Both follow rows open the same list screen; the "followtype" extra picks "following" or
     * "follower".
     */
    private View.OnClickListener ln_folowing_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(SettingActivity.this, SettingListFollowActivity.class);
            intent.putExtra("followtype","following");
            startActivity(intent);

        }
    };
    private View.OnClickListener ln_folower_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(SettingActivity.this, SettingListFollowActivity.class);
            intent.putExtra("followtype","follower");
            startActivity(intent);
        }
    };
    private View.OnClickListener ln_blocked_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the blocked-members list; the count shown here refreshes in the next onResume.
            Intent intent = new Intent(SettingActivity.this, SettingListBlockedActivity.class);
            startActivity(intent);

        }
    };
    private View.OnClickListener ln_title_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping the title opens the user-info editor; the next onResume then refetches the
            // member and redraws the profile.
            Intent intent = new Intent(SettingActivity.this, DialogSettingEditUserInfo.class);
            startActivity(intent);
        }
    };
    private View.OnClickListener ln_feedback_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the app's store listing through the market URI scheme, using the app's own
            // package name.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=tv.allevik.omnideo"));
            startActivity(intent);
        }
    };
    private View.OnClickListener ln_postbyfacebook_click = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            // Toggling works only while the label is tagged "enable", which SetData sets when a
            // Facebook account is linked or was just added; a null tag is checked so this path
            // cannot throw.
            if (tv_postbyfacebook.getTag()!=null && tv_postbyfacebook.getTag().toString().equalsIgnoreCase("enable")){
            // Flips between "1" and "0" and swaps the icon to match; the new value is saved in
            // onPause.
            if (img_postbyFB.getTag().toString().equalsIgnoreCase("1")) {
                img_postbyFB.setImageResource(R.drawable.ico_radio_uncheck);
                img_postbyFB.setTag("0");
            }
            else
            {
                img_postbyFB.setImageResource(R.drawable.ico_radio_check);
                img_postbyFB.setTag("1");
            }
            }
        }
    };

    private View.OnClickListener ln_postbytwitter_click = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            // Same gate as the Facebook option, using the Twitter label's tag set in SetData.
            if (tv_postbytwitter.getTag()!=null && tv_postbytwitter.getTag().toString().equalsIgnoreCase("enable")){
                // Flips the tag and icon together so the saved value matches what the member sees.
                if (img_postbyTwitter.getTag().toString().equalsIgnoreCase("1")) {
                    img_postbyTwitter.setImageResource(R.drawable.ico_radio_uncheck);
                    img_postbyTwitter.setTag("0");
                }
                else
                {
                    img_postbyTwitter.setImageResource(R.drawable.ico_radio_check);
                    img_postbyTwitter.setTag("1");
                }
            }
        }
    };

    /**
     * Unlike the posting options, this toggle has no enable gate and flips on every tap.
     */
    private View.OnClickListener ln_notification_click = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            // Relies on SetData having set the tag; before that getTag() is null and toString()
            // would throw.
            if (img_notification.getTag().toString().equalsIgnoreCase("1")) {
                img_notification.setImageResource(R.drawable.ico_radio_uncheck);
                img_notification.setTag("0");
            }
            else
            {
                img_notification.setImageResource(R.drawable.ico_radio_check);
                img_notification.setTag("1");
            }

        }
    };

    private View.OnClickListener ln_sharelink_click = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            // Same flip pattern: "1" becomes "0" with the unchecked icon, and anything else
            // becomes "1" with the checked icon.
            if (img_sharelink.getTag().toString().equalsIgnoreCase("1")) {
                img_sharelink.setImageResource(R.drawable.ico_radio_uncheck);
                img_sharelink.setTag("0");
            }
            else
            {
                img_sharelink.setImageResource(R.drawable.ico_radio_check);
                img_sharelink.setTag("1");
            }
        }
    };

    private View.OnClickListener ln_followtwitter_click = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            // Flips only the view state; nothing is sent until onPause builds the Setting.
            if (img_followtwitter.getTag().toString().equalsIgnoreCase("1")) {
                img_followtwitter.setImageResource(R.drawable.ico_radio_uncheck);
                img_followtwitter.setTag("0");
            }
            else
            {
                img_followtwitter.setImageResource(R.drawable.ico_radio_check);
                img_followtwitter.setTag("1");
            }

        }
    };

    private View.OnClickListener ln_likefb_click = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            // Same flip as the other general options; the tag is read in onPause as
            // LikeAlleVikOnFacebook.
            if (img_likefacebook.getTag().toString().equalsIgnoreCase("1")) {
                img_likefacebook.setImageResource(R.drawable.ico_radio_uncheck);
                img_likefacebook.setTag("0");
            }
            else
            {
                img_likefacebook.setImageResource(R.drawable.ico_radio_check);
                img_likefacebook.setTag("1");
            }

        }
    };

    private View.OnClickListener ln_termofservice_click = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            // Opens the terms page in whatever app handles a web view intent.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.videoapp.example/?page_id=69"));
            startActivity(intent);
        }
    };

    private View.OnClickListener ln_privacypolicy_click = new View.OnClickListener()
    {

        @Override
        public void onClick(View view) {
            // Opens the privacy page the same way, through a view intent.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.videoapp.example/?page_id=66"));
            startActivity(intent);
        }
    };

    private View.OnClickListener ln_shareapp_click = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            // Shows the share dialog over this activity using the DialogTheme style.
            new DialogAppShare(SettingActivity.this, R.style.DialogTheme).show();
        }
    };
}
