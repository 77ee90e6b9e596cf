/*
 * Full-screen screen where the logged-in member views their profile and edits the slogan or the
 * profile image. onCreate creates a DataCenter from the data_ws string, binds views and listeners
 * in SetUI, then fills them from WorkingSession.LoggedMember in SetData, so SetUI must run first.
 * The Done button sends the slogan to ChangeUserProfile and copies it into the session only on a
 * non-empty reply, then closes. Tapping the image opens Dialog_select_profile_image. Its result
 * code picks the network whose image is sent, and the returned string becomes the session's
 * ProfileImage before the views are refreshed.
 */
package tv.allevik.omnideo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import logger.Log;

import tv.allevik.omnideo.HelperUtility.CircleBitmapDisplayer;
import tv.allevik.omnideo.base.FullScreenActivity;

public class DialogSettingEditUserInfo extends FullScreenActivity {
    private DataCenter dataCenter;
    private ImageView img_user;
    private TextView tv_username;
    private TextView tv_location;
    private EditText edt_tellusabout;
    private Button btn_done;
    private String socialnetworktype;
    private TextView tv_slogan;
    /**
     * Result codes matched in onActivityResult to choose which network's image is used.
     */
    private final int facebookcode = 100;
    private final int twittercode = 101;
    private String TAG = "DialogSettingEditUserInfo";
    private String urlimage;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_edit_personalinfo);
        dataCenter = new DataCenter(getString(R.string.data_ws));
        SetUI();
        SetData();
    }
    private void SetUI(){
        img_user = (ImageView)findViewById(R.id.setting_dialogprofile_img_profile_image);
        tv_username = (TextView)findViewById(R.id.setting_dialogprofile_tv_usename);
        tv_location = (TextView)findViewById(R.id.setting_dialogprofile_tv_location);
        edt_tellusabout = (EditText)findViewById(R.id.setting_dialogprofile_edt_tellusabout);
        btn_done = (Button)findViewById(R.id.setting_dialogprofile_btn_btndone);
        tv_slogan = (TextView)findViewById(R.id.setting_slogan);
        btn_done.setOnClickListener(btn_done_click);
        img_user.setOnClickListener(img_user_click);
    }
    private void SetData(){
        socialnetworktype = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType;
        // The circle displayer rounds the avatar. The launcher icon shows while loading, on
        // failure and for an empty URI, and bitmaps are kept in the memory cache.
        DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(
                new CircleBitmapDisplayer(0, 0))
                .showImageOnFail(R.drawable.ic_launcher)
                .showImageOnLoading(R.drawable.ic_launcher)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .cacheInMemory(true).build();
        ImageLoader.getInstance().displayImage(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ProfileImage,img_user,options);
        // The empty-string prefix makes setText receive a String even when the field is null.
        tv_username.setText(""+WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Username);
        tv_location.setText(""+WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.LocationName);

        edt_tellusabout.setText(""+WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Slogan);



    }
    private View.OnClickListener btn_done_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String content = edt_tellusabout.getText().toString();
            socialnetworktype = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType;
            // An empty third argument sends only the slogan, while the image branch does the
            // reverse. A null or empty reply counts as failure and leaves the cached slogan
            // unchanged.
            String result = dataCenter.ChangeUserProfile(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, content,"");
            if (result==null || result.equalsIgnoreCase("")){
                Log.d(TAG,"change profile failed");
            }else{
                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Slogan = content;
                Log.d(TAG,"change profile success");
            }
            // finish runs whether or not the update succeeded.
            finish();
        }
    };
    private View.OnClickListener img_user_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent i = new Intent(DialogSettingEditUserInfo.this,Dialog_select_profile_image.class);
            // onActivityResult reacts to resultCode only and does not look at request code 200.
            DialogSettingEditUserInfo.this.startActivityForResult(i,200);

        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For example, a resultCode of 101 sets "twitter", and any other non-cancel code keeps the
        // type read in SetData.
        if (resultCode==facebookcode){
            socialnetworktype = "facebook";

        }
        if (resultCode==twittercode){
            socialnetworktype = "twitter";
        }
        if (resultCode==RESULT_CANCELED){
            return;
        }
        String result = dataCenter.ChangeUserProfile(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, "",socialnetworktype);
        // The reply is stored before the success check, so SetData redisplays whatever came back
        // and falls back to the launcher icon when it is empty.
        WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ProfileImage = result;
        Log.d(TAG,result);
        if( result==null || result .equalsIgnoreCase("")){
            Log.d(TAG,"change profile failed");
        }else{
            Log.d(TAG, "change profile success");
        }
        SetData();
    }
}
