/*
 * Shows a profile dialog for one member and lets the viewer follow, block, report, kick, or open
 * that member's stream list. The caller sets selectedMember and usertype before the dialog is
 * shown. onCreate then blanks the fields and starts GetMemberInfoAsync, whose result lands in
 * memberDetailInfo. On success, onLoadMemberInfoSuccess wires the icon listeners, derives
 * flagBlock and flagFollow, fills the views and rebuilds the follow and block buttons. Each action
 * runs an AsyncTask that calls dataCenter.DoAction and updates a flag or a view tag. A changed
 * block state is also pushed to the owner when it is a PublishStream or PlayStreamVP screen.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.SocialNick;
import tv.allevik.omnideo.HelperUtility.CircleBitmapDisplayer;

/**
 * Needs an Activity owner, kept in theOwner, for resources, confirm dialogs, starting activities
 * and calling back into the stream screens.
 */
public class DialogUserProfile extends Dialog {
    private final String TAG = "DialogUserProfile";
    /**
     * Built in onCreate from the data_ws string resource; every server call in this dialog goes
     * through it.
     */
    private DataCenter dataCenter;
    private TextView userName;
    private TextView userLocation;
    private TextView userLikeCount;
    private TextView userSlogan;
    private TextView userFollowerCount;
    /**
     * videocount is not touched by setEmptyData; only setData writes it.
     */
    private TextView userFollowingCount,videocount;
    private Button btnFollow, btnBlock;
    private ImageView imgAvatar;
    private Activity theOwner;
    /**
     * Both flags start false, are derived from the loaded member on success, and are then
     * rewritten by the follow and block tasks from DoAction results.
     */
    private boolean flagFollow;
    private boolean flagBlock;
    /**
     * selectedMember is the caller's input; only its ID is used for a server lookup, except for
     * "showprofile", where it is used as the result itself. memberDetailInfo stays null until the
     * load finishes.
     */
    private Member selectedMember, memberDetailInfo;
    private LinearLayout btnclose;
    private ImageView btnkick,btnreport,btnfolder;
    /**
     * The empty default matches none of "publishuser", "playinguser" or "showprofile", so the
     * lookup returns null and the failure toast shows.
     */
    private String usertype = "";

    /**
     * Must be called before the dialog is first shown, because onCreate checks selectedMember only
     * once.
     */
    public void setSelectedMember(Member member) {
        this.selectedMember = member;
    }

    /**
     * Compared with equalsIgnoreCase everywhere, so case does not matter; like the member, it must
     * be set before onCreate runs.
     */
    public void setUsertype( String usertype) {
        this.usertype = usertype;
    }

    /**
     * Lets the owner read the last known state, for example after dismiss; both getters return
     * false if loading never succeeded.
     */
    public boolean getflagfollow() {
        return flagFollow;
    }
    public boolean getflagblock() {
        return flagBlock;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[onCreate] ...");
        super.onCreate(savedInstanceState);
        // Order matters: InitUI needs the layout, and setEmptyData needs the views InitUI found.
        setContentView(R.layout.dialog_user_profile);

        dataCenter = new DataCenter(getContext().getResources().getString(R.string.data_ws));
        InitUI();

        this.setEmptyData();

        // Without a member, no load runs and the dialog keeps empty fields with only the close
        // control active.
        if (this.selectedMember != null) {
            GetMemberInfoAsync getMemberInfoAsync = new GetMemberInfoAsync();
            getMemberInfoAsync.execute();
        }
    }

    public DialogUserProfile(Activity context) {
        super(context);
        this.theOwner = context;
    }

    public DialogUserProfile(Activity context, int themeResId) {
        super(context, themeResId);
        this.theOwner = context;
    }

    protected DialogUserProfile(Activity context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.theOwner = context;
    }

    /**
     * Kick, report and folder icons start hidden until RegisterEvent picks them by usertype. The
     * follow and block buttons from the layout get no listener here; they are replaced later by
     * the style methods.
     */
    private void InitUI() {
        userName = (TextView) findViewById(R.id.dialog_profile_txt_username);
        userLocation = (TextView) findViewById(R.id.dialog_profile_txt_loation);
        userLikeCount = (TextView) findViewById(R.id.dialog_profile_txt_like_count);
        userSlogan = (TextView) findViewById(R.id.dialog_profile_txt_slogan);
        userFollowerCount = (TextView) findViewById(R.id.dialog_profile_txt_follower_count);
        userFollowingCount = (TextView) findViewById(R.id.dialog_profile_txt_following_count);
        videocount = (TextView) findViewById(R.id.dialog_profile_txt_video_count);

        imgAvatar = (ImageView) findViewById(R.id.dialog_profile_avatar);

        btnBlock = (Button) findViewById(R.id.dialog_profile_btn_block);
        btnFollow = (Button) findViewById(R.id.dialog_profile_btn_follow);
        btnclose = (LinearLayout) findViewById(R.id.dialog_profile_buttonclose);
        btnclose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        btnkick = (ImageView) findViewById(R.id.dialog_profile_buttonkick);
        btnkick.setVisibility(View.GONE);
        btnreport = (ImageView) findViewById(R.id.dialog_profile_buttonreport);
        btnreport.setVisibility(View.GONE);
        btnfolder = (ImageView) findViewById(R.id.dialog_profile_button_usershare);
        btnfolder.setVisibility(View.GONE);




    }

    /**
     * Runs only from the success runnable, so these handlers, which dereference memberDetailInfo,
     * are attached only after it exists. The three usertype values exclude each other, so at most
     * one block applies; any other value leaves all three icons hidden. For example, "playinguser"
     * shows report and folder and hides kick.
     */
    private void RegisterEvent() {
        btnkick.setOnClickListener(btnkickClicked);
        btnreport.setOnClickListener(btnreportClicked);
        btnfolder.setOnClickListener(btnfolderClicked);
        if(usertype.equalsIgnoreCase("playinguser")){
            btnkick.setVisibility(View.GONE);
            btnreport.setVisibility(View.VISIBLE);
            btnfolder.setVisibility(View.VISIBLE);
        }if(usertype.equalsIgnoreCase("showprofile")){
            btnkick.setVisibility(View.GONE);
            btnreport.setVisibility(View.GONE);
            btnfolder.setVisibility(View.VISIBLE);
        }if (usertype.equalsIgnoreCase("publishuser")){
            btnkick.setVisibility(View.VISIBLE);
            btnreport.setVisibility(View.VISIBLE);
            btnfolder.setVisibility(View.GONE);
        }
    }



    /**
     * The following count is cleared to an empty string, while the like and follower counts show
     * "0".
     */
    private void setEmptyData() {
        userName.setText("");
        userLocation.setText("");
        userLikeCount.setText("0");
        userSlogan.setText("");
        userFollowerCount.setText("0");
        userFollowingCount.setText("");
    }

    /**
     * Requires memberDetailInfo to be non-null. A preloaded bitmap is preferred; otherwise a
     * non-empty URL is loaded through ImageLoader, cached in memory, with a circular white border
     * of width 2. With neither, the avatar keeps its layout image.
     */
    private void setData() {
        userName.setText(memberDetailInfo.Username);
        userLocation.setText(memberDetailInfo.LocationName);
        userLikeCount.setText(String.valueOf(memberDetailInfo.Likes));

        userSlogan.setText(memberDetailInfo.Slogan != null && memberDetailInfo.Slogan.length() > 0 ? memberDetailInfo.Slogan : "");
        userFollowerCount.setText(String.valueOf(memberDetailInfo.Followers));
        userFollowingCount.setText(String.valueOf(memberDetailInfo.Following));
        // Concatenating with an empty string turns the count into text.
        videocount.setText("" + memberDetailInfo.PublishStreamCount);

        if (memberDetailInfo.ProfileImageBitmap != null) {
            imgAvatar.setImageBitmap(memberDetailInfo.ProfileImageBitmap);

        } else if (memberDetailInfo.ProfileImage != null && memberDetailInfo.ProfileImage.length() > 0) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .displayer(new CircleBitmapDisplayer(Color.WHITE, 2))
                    .cacheInMemory(true).build();
            ImageLoader.getInstance().displayImage(memberDetailInfo.ProfileImage, imgAvatar, options);
        }
        // The "yes"/"no" tags record flag and kick state; the click handlers and FlagAndUnFlagUser
        // read them, so they must be set before any click.
        if (memberDetailInfo.IsFlagUser > 0) {
            btnreport.setTag("yes");
            btnreport.setBackgroundResource(R.drawable.ico_report2_active);
        } else if (memberDetailInfo.IsFlagUser <= 0) {
            btnreport.setTag("no");
            btnreport.setBackgroundResource(R.drawable.ico_report2);
        }
        if (memberDetailInfo.IsKick > 0) {
            btnkick.setTag("yes");
            btnkick.setBackgroundResource(R.drawable.ico_kick_active);

        } else if (memberDetailInfo.IsKick <= 0) {
            btnkick.setTag("no");
            btnkick.setBackgroundResource(R.drawable.ico_kick);

        }
        // Overrides what RegisterEvent chose for the folder icon: visible unless blocked or
        // "publishuser". INVISIBLE keeps its space in the layout, unlike GONE.
        if (!flagBlock && !usertype.equalsIgnoreCase("publishuser")) {
            btnfolder.setVisibility(View.VISIBLE);
        } else {
            btnfolder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces btnFollow with a new Button in the same slot: blue "UNFOLLOW" when following, white
     * "FOLLOW" otherwise. The index is read before the field is reassigned, because the new button
     * is not in the layout yet. This relies on the current btnFollow being a child of that layout.
     */
    private void setFollowButtonStyle() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.dialog_profile_button_list_layout);
        int index = linearLayout.indexOfChild(btnFollow);
        if (flagFollow) { // already following -> offer unfollow
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this.getContext(), R.style.BlueButton);
            btnFollow = new Button(contextThemeWrapper, null, R.style.BlueButton);
            btnFollow.setText("UNFOLLOW");
        } else {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this.getContext(), R.style.WhiteButton);
            btnFollow = new Button(contextThemeWrapper, null, R.style.WhiteButton);
            btnFollow.setText("FOLLOW");
        }
        // The listener goes on the new instance; the removed button is dropped along with its
        // listener.
        btnFollow.setOnClickListener(btnFollowClicked);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 5dp dimension is resolved to pixels and truncated to int for the left and right
        // margins.
        params.setMargins((int) theOwner.getResources().getDimension(R.dimen.margin_5dp), 0,
                (int) theOwner.getResources().getDimension(R.dimen.margin_5dp), 0);
        linearLayout.removeViewAt(index);
        linearLayout.addView(btnFollow, index, params);
    }

    /**
     * Same slot-replacement as setFollowButtonStyle, for block. It also hides the folder icon
     * while blocked and shows it when unblocked, except for "publishuser".
     */
    private void setBlockButtonStyle() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.dialog_profile_button_list_layout);
        int index = linearLayout.indexOfChild(btnBlock);
        if (flagBlock) { // already block-> unblock
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this.getContext(), R.style.BlueButton);
            btnBlock = new Button(contextThemeWrapper, null, R.style.BlueButton);
            btnBlock.setText("UNBLOCK");
            btnfolder.setVisibility(View.INVISIBLE);
        } else {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this.getContext(), R.style.WhiteButton);
            btnBlock = new Button(contextThemeWrapper, null, R.style.WhiteButton);
            btnBlock.setText("BLOCK");
            if (!usertype.equalsIgnoreCase("publishuser")) {
                btnfolder.setVisibility(View.VISIBLE);
            }
        }
        btnBlock.setOnClickListener(btnBlockClicked);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) theOwner.getResources().getDimension(R.dimen.margin_5dp), 0,
                (int) theOwner.getResources().getDimension(R.dimen.margin_5dp), 0);
        linearLayout.removeViewAt(index);
        linearLayout.addView(btnBlock, index, params);
    }

    private Runnable onLoadMemberInfoFailed = new Runnable() {
        @Override
        public void run() {
            // Shown when the lookup returned null, including an unrecognised usertype.
            Toast.makeText(getContext(), "Unable to get user information", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Flags are set before setData because setData reads flagBlock for folder visibility. The
     * style methods then read both flags.
     */
    private Runnable onLoadMemberInfoSuccess = new Runnable() {
        @Override
        public void run() {
            RegisterEvent();

            flagBlock = memberDetailInfo.IsBlock > 0;
            flagFollow = memberDetailInfo.IsFollow > 0;
            setData();
            setBlockButtonStyle();
            setFollowButtonStyle();
        }
    };

    /**
     * Picks the member source by usertype. "publishuser" queries by the live stream's ID, and
     * "playinguser" by the playing stream's ID, each with MemberTemp's ID and the selected
     * member's ID. "showprofile" returns selectedMember with no server call, and anything else
     * returns null.
     */
    private class GetMemberInfoAsync extends AsyncTask<Void, Void, Member> {
        public GetMemberInfoAsync() {
            super();
        }

        @Override
        protected Member doInBackground(Void... voids) {
            return usertype.equalsIgnoreCase("publishuser") ?
                    dataCenter.GetMemberByStreamID(WorkingSession.getInstance().MyLiveStream.ID, WorkingSession.getInstance().MemberTemp.ID, selectedMember.ID) :
                    (usertype.equalsIgnoreCase("playinguser") ? dataCenter.GetMemberByStreamID(WorkingSession.getInstance().MyPlayingStream.ID, WorkingSession.getInstance().MemberTemp.ID, selectedMember.ID) : (usertype.equalsIgnoreCase("showprofile")? selectedMember : null));
        }

        @Override
        protected void onPostExecute(Member result) {
            // Stored even when null. onPostExecute already runs on the UI thread, so runOnUiThread
            // runs the runnable right away.
            memberDetailInfo = result;

            if (result == null) {
                theOwner.runOnUiThread(onLoadMemberInfoFailed);
            } else {
                theOwner.runOnUiThread(onLoadMemberInfoSuccess);
            }
        }
    }

    /**
     * Set when a follow request starts and cleared in that task's onPostExecute, so taps during a
     * pending request are ignored.
     */
    private boolean isFollowClick = false;

    private View.OnClickListener btnFollowClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Following is disabled while the member is blocked.
            if (flagBlock || isFollowClick) {
                return;
            }
            isFollowClick = true;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // A successful follow (result > 0) sets flagFollow to true, and a successful
                    // unfollow sets it to false. A failed call leaves it as it was: a failed
                    // follow gives false, and a failed unfollow gives true.
                    if (!flagFollow) {
                        int result = dataCenter.DoAction(
                                memberDetailInfo.ID,
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                DoActionEnum.Follow);
                        flagFollow = result > 0;
                    } else {
                        int result = dataCenter.DoAction(
                                memberDetailInfo.ID,
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                DoActionEnum.UnFollow);
                        flagFollow = !(result > 0);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The follower count is moved by one in the direction of the resulting flag
                    // and shown, without refetching from the server.
                    setFollowButtonStyle();
                    if (flagFollow) {
                        memberDetailInfo.Followers++;
                    } else {
                        memberDetailInfo.Followers--;
                    }
                    userFollowerCount.setText(String.valueOf(memberDetailInfo.Followers));
                    isFollowClick = false;
                }
            }.execute();
        }
    };

    /**
     * Set to -10 only when an unblock returns -10, and never reset here. After that, unblock
     * notifications to the chat screen are skipped for the rest of this dialog.
     */
    private int Blockoneway =0;

    private View.OnClickListener btnBlockClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            new AsyncTask<Void, Void, Void>() {
                // Captured on the UI thread when the task is created, before doInBackground
                // changes flagBlock, so onPostExecute can tell whether the state really changed.
                private final boolean wasBlocked = flagBlock;

                @Override
                protected Void doInBackground(Void... voids) {
                    if (!flagBlock) {
                        int result = dataCenter.DoAction(
                                memberDetailInfo.ID,
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                DoActionEnum.Block);
                        // A block counts as done for result > 0 or -3; for example, -3 sets
                        // flagBlock to true.
                        flagBlock = (result > 0) || result == -3;
                    } else {
                        int result = dataCenter.DoAction(
                                memberDetailInfo.ID,
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                DoActionEnum.UnBlock);
                            if(result == -10){
                                Blockoneway = -10;
                            }
                        // An unblock counts as done for > 0, -3 or -10; any other result leaves
                        // flagBlock true.
                        flagBlock = !(result > 0 || result == -3 || result == -10);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    setBlockButtonStyle();

                    // Tell the chat screen about the updated block list, if the server changed it
                    if(flagBlock != wasBlocked && theOwner != null && (theOwner.getClass() == PublishStream.class || theOwner.getClass() == PlayStreamVP.class)){
                        Member memberFlag = WorkingSession.getInstance().MemberTemp;

                        // The reply is split on "@": the first part is a comma-separated ID list
                        // and the second a full-name part. For example, "a,b@Name" gives
                        // listuserblock "a,b" and the full name "Name". A null or empty reply
                        // skips the notification.
                        String listblock = dataCenter.Getlistblock(memberDetailInfo.ID, memberFlag.ID);
                        String listuserblock = null;
                        String listuserblockFullName = null;

                        if(listblock!=null && !listblock.isEmpty()){
                            String []blockarr = listblock.split("@");
                            listuserblock = blockarr[0];
                            listuserblockFullName = blockarr[1];
                        }

                        if(listuserblock!=null && listuserblockFullName!=null) {
                            if (flagBlock) {
                                if (theOwner != null && theOwner.getClass() == PublishStream.class) {
                                    // The split IDs go to UpdateUserBlock with true, and a chat
                                    // bubble is built from the prefix character, the full name,
                                    // "@block@" and the ID list.
                                    String[] lstBlockresult = listuserblock.split(",");
                                    ((PublishStream) theOwner).UpdateUserBlock(lstBlockresult, true);
                                    ((PublishStream) theOwner).createMyChatBubble("\u00c6" + listuserblockFullName + "@block@" + listuserblock);

                                } else if (theOwner != null && theOwner.getClass() == PlayStreamVP.class) {
                                    String[] lstBlockresult = listuserblock.split(",");
                                    ((PlayStreamVP) theOwner).UpdateUserBlock(lstBlockresult, true);
                                    ((PlayStreamVP) theOwner).createMyChatBubble("\u00c6" + listuserblockFullName + "@block@" + listuserblock);

                                }
                            } else {
                                // Unblock notifications use the same format with "@unblock@" and
                                // false, unless an earlier unblock returned -10.
                                if(Blockoneway!=-10) {
                                    if (theOwner != null && theOwner.getClass() == PublishStream.class) {
                                        String[] lstBlockresult = listuserblock.split(",");
                                        ((PublishStream) theOwner).UpdateUserBlock(lstBlockresult, false);
                                        ((PublishStream) theOwner).createMyChatBubble("\u00c6" + listuserblockFullName + "@unblock@" + listuserblock);

                                    } else if (theOwner != null && theOwner.getClass() == PlayStreamVP.class) {
                                        String[] lstBlockresult = listuserblock.split(",");
                                        ((PlayStreamVP) theOwner).UpdateUserBlock(lstBlockresult, false);
                                        ((PlayStreamVP) theOwner).createMyChatBubble("\u00c6" + listuserblockFullName + "@unblock@" + listuserblock);

                                    }
                                }
                            }
                        }



                    }

                }
            }.execute();
        }
    };

    /**
     * Acts only while the tag is "no"; after a successful kick sets it to "yes", taps do nothing.
     * The kick itself waits for the confirm dialog.
     */
    private View.OnClickListener btnkickClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if(btnkick.getTag().toString().equalsIgnoreCase("no"))
            {
                WorkingSession.getInstance().ShowConfirmDialog(theOwner,"Confirmation","Are you sure you want to remove this User from chat?", "Yes",confirm_kickuser_yes_click,"No",confirm_kickuser_no_click);
            }
        }
    };

    private DialogInterface.OnClickListener confirm_kickuser_yes_click = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInt, int which) {

            // The icon is set active before the request; KickUser does not reset it on failure.
            btnkick.setBackgroundResource(R.drawable.ico_kick_active);
            KickUser();
        }
    };
    private DialogInterface.OnClickListener confirm_kickuser_no_click = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInt, int which) {
            // Declining just closes the confirm dialog, so nothing changes.
            dialogInt.cancel();
        }
    };

    /**
     * An unflagged member needs confirmation before being reported. An already flagged one is
     * unflagged at once, with the icon reset before the request returns.
     */
    private View.OnClickListener btnreportClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(btnreport.getTag().toString().equalsIgnoreCase("no"))
            {

                WorkingSession.getInstance().ShowConfirmDialog(theOwner,"Confirmation","Are you sure you want to report this User for inappropriate content?", "Yes",confirm_flaguser_yes_click,"No",confirm_flaguser_no_click);
            }
            else {
                btnreport.setBackgroundResource(R.drawable.ico_report2);
                FlagAndUnFlagUser();
            }



        }
    };

    /**
     * Opens UserStreamsActivity for this member's ID and closes the profile dialog.
     */
    private View.OnClickListener btnfolderClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Intent intent = new Intent(theOwner, UserStreamsActivity.class);
            intent.putExtra("USERID", memberDetailInfo.ID);
            theOwner.startActivity(intent);
            dismiss();

        }
    };
    private DialogInterface.OnClickListener confirm_flaguser_yes_click = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInt, int which) {
            // The icon turns active before the result; FlagAndUnFlagUser restores it if the call
            // fails.
            btnreport.setBackgroundResource(R.drawable.ico_report2_active);
            FlagAndUnFlagUser();
        }
    };
    private DialogInterface.OnClickListener confirm_flaguser_no_click = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInt, int which) {
            dialogInt.cancel();
        }
    };
    /**
     * The tag picks FlagUser or UnFlagUser. The tag is not changed until onPostExecute, so both
     * methods read the same value and take matching branches. On success the tag flips; on failure
     * the icon and tag return to their state before the click. For example, tag "no" with result 0
     * resets the icon to ico_report2 and keeps "no".
     */
    private void FlagAndUnFlagUser() {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... voids) {
                int result;
                if(btnreport.getTag().toString().equalsIgnoreCase("no")) {
                    result = dataCenter.DoAction(memberDetailInfo.ID,
                            WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                            DoActionEnum.FlagUser);
                } else {
                    result = dataCenter.DoAction(memberDetailInfo.ID,
                            WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                            DoActionEnum.UnFlagUser);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                if(btnreport.getTag().toString().equalsIgnoreCase("no")) {
                    if(result > 0){
                        btnreport.setTag("yes");
                        Log.d(TAG, "flag success");

                    }
                    else{
                        btnreport.setBackgroundResource(R.drawable.ico_report2);
                        btnreport.setTag("no");
                        Log.d(TAG, "flag failed");

                    }

                }   else {
                    if(result > 0){
                        Log.d(TAG, "unflag success");
                        btnreport.setTag("no");


                    }
                    else {
                                btnreport.setBackgroundResource(R.drawable.ico_report2_active);
                                btnreport.setTag("yes");
                                Log.d(TAG, "unflag failed");

                    }
                }

            }
        }.execute();
    }


    /**
     * Runs only while the tag is "no". For a PublishStream owner, it first fetches the member's
     * social nick list and, if non-null, passes it to startKickUserFromChat from this background
     * thread. It then calls DoAction with the live stream ID first and the member ID second.
     * Otherwise the result stays 0.
     */
    private void KickUser() {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... voids) {
                int result=0;
                if(btnkick.getTag().toString().equalsIgnoreCase("no")) {

                    if(theOwner != null && theOwner.getClass() == PublishStream.class){

                        List<SocialNick> lstSocialNick = dataCenter.GetAllListSocialNetWork(memberDetailInfo.ID);
                        if(lstSocialNick!=null){
                            ((PublishStream)theOwner).startKickUserFromChat(lstSocialNick);
                        }

                    }

                    result = dataCenter.DoAction(WorkingSession.getInstance().MyLiveStream.ID, memberDetailInfo.ID, DoActionEnum.Kick);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                // Only success is handled: the tag becomes "yes" and a toast shows. For result <=
                // 0 the tag stays "no", so the kick icon still accepts taps.
                if(result > 0){
                    Log.d(TAG, "Kick user ws success");
                    btnkick.setTag("yes");
                    WorkingSession.getInstance().ShowToast(theOwner, "User removed from Chat", Toast.LENGTH_SHORT);


                }

            }
        }.execute();
    }

}
