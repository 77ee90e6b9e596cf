/*
 * Runs the screen where a user prepares a live stream. It opens a camera preview on a SurfaceView,
 * lets the user pick a category, chat, follower notification and Facebook or Twitter posting, and
 * shows the measured upload bandwidth. The start button takes a JPEG, and a worker thread rotates,
 * crops and saves it to app files. A separate registration thread waits on the shared
 * streamImageBase64 field and on WorkingSession.LastDetectedBandwidth, then registers the stream
 * through DataCenter and opens PublishStream. The camera is built in onResume and torn down in
 * onPause, onDestroy and surfaceDestroyed, and the SurfaceHolder callbacks start the preview once
 * the surface exists. Static fields carry the chosen camera, rotation, chat flag, category and
 * social overrides across instances until ResetToDefault clears most of them after a publish.
 */
package tv.allevik.omnideo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.PostMessage;
import tv.allevik.omnideo.DTO.Setting;
import tv.allevik.omnideo.DTO.SocialNick;
import tv.allevik.omnideo.DTO.SocialTypeEnum;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.HelperUtility.BandwidthDetector;
import tv.allevik.omnideo.HelperUtility.MyFrameLayout;
import tv.allevik.omnideo.HelperUtility.Size;
import tv.allevik.omnideo.Social.Facebook.FacebookUtility;
import tv.allevik.omnideo.Social.Twitter.TwitterUtility;
import tv.allevik.omnideo.base.FullScreenActivity;
import tv.allevik.omnideo.base.FullScreenDialog;

public class PrePublish extends FullScreenActivity implements SurfaceHolder.Callback {

    private final String TAG = "PrePublish";
    /**
     * Most recently constructed instance, set in the constructor and returned by getInstance.
     */
    private static PrePublish theInstance;
    /**
     * Chat choice; static, so it survives recreation of the screen, and ResetToDefault restores it
     * to true.
     */
    public static boolean EnableChat = true;
    /**
     * Camera index in use. -1 makes onResume pick one through getBestCamera, and ids 0 and 1 also
     * set the switch icon there.
     */
    public static int currentCameraId = -1;
    /**
     * Chosen category. The literal "Pick a Category" is the marker for none, and
     * doRegisterPublishStream sends an empty category in that case.
     */
    public static String categorySelected = "Pick a Category";
    private Dialog selectCategoryDialog;
    private TextView txtCategory;
    private RelativeLayout btnPickCategory;
    private ImageView btnResumeStream;
    private Button btnChatEnable;
    private ImageView btnChatEnable2;
    private SurfaceHolder theHolder;
    private Camera theCamera = null;

    /**
     * Rotation in degrees from doProcessChangeCameraOrientation. It is used for the JPEG rotation
     * and the preview display orientation, and a value of 0 or 180 sets the landscape
     * MUST-BE-ROTATED flag.
     */
    public static int takePictureRotation = 90;
    /**
     * True between startCameraPreview and either stopCameraPreview or a takePicture call; the
     * start button ignores taps while it is false.
     */
    private boolean isPreviewing;
    /**
     * Current posting choices; they are sent with the registered stream and in the PublishStream
     * extras.
     */
    private boolean FacebookPost = false;
    private boolean TwitterPost = false;
    /**
     * User overrides for posting that survive across instances: 1 forces posting on, -1 forces it
     * off, and 0 lets UpdateSocialIconsBySetting follow the server setting.
     */
    public static int ico_FBClick = 0;
    public static int ico_TWClick = 0;
    private DataCenter dataCenter;
    /**
     * Hand-off between the picture thread and the registration thread. It is null while pending,
     * "-1" when taking or saving the picture failed, and otherwise the Base64 text of the cropped
     * preview.
     */
    private String streamImageBase64 = null;
    /**
     * Set in onCreate when no recording size is stored; while it is true, the orientation listener
     * ignores changes.
     */
    private boolean isCheckingCameraResolution = false;
    private SurfaceView currentSurfaceView;
    private MyFrameLayout surfaceViewContainer;
    private ImageView postFaceBook;
    private ImageView postTwitter;
    private ImageView notifyFollower;
    private OrientationEventListener orientationEventListener;
    private ImageView switchCamera;

    /**
     * Tag values put on the Facebook and Twitter icons to mark posting as enabled; tag 0 marks it
     * as off.
     */
    private final int HAS_FB = 1000;
    private final int HAS_TW = 1001;
    /**
     * True when the member's linked networks in WorkingSession.ListSocial include that network,
     * which lets a tap on the icon toggle posting instead of starting a login.
     */
    private boolean CanPostFB = false;
    private boolean CanPostTW = false;

    private BandwidthDetector bandwidthDetector;
    private TextView txtBandwidth;
    private Button btnMagicX;
    /**
     * Bandwidth override in Kbps chosen with btnMagicX; -1 means the measured value is used.
     */
    private int forceBandwidthRange = -1;
    /**
     * Latest measured bandwidth, kept so that turning the override off restores it.
     */
    private double lastDetectedBandwidth = 0;
    /**
     * Returns the instance set by the most recent constructor call, or null before any instance is
     * built.
     */
    public static PrePublish getInstance() {
        return theInstance;
    }

    public PrePublish() {
        theInstance = this;
    }

    /**
     * Builds the screen: it finds the views, restores the static choices into them, wires every
     * click handler and the orientation listener, and creates the bandwidth detector. The camera
     * itself is opened later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[onCreate] ...");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prepublish);

        boolean initialization = getIntent().getBooleanExtra("first-init", false);
        // Without a camera the rest of the setup is skipped, so the views, listeners and detector
        // below stay unset.
        if(!hasCamera()) return;
        // When no recording size is stored, isCheckingCameraResolution is turned on, which mutes
        // orientation handling.
        if (new SharedPref(this).getRecordingSize() == "") {
            isCheckingCameraResolution = true;
        }

        // Each sensor reading goes to doProcessChangeCameraOrientation. The listener is enabled in
        // onResume and disabled in onPause and onDestroy.
        orientationEventListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (!isCheckingCameraResolution) {
                    doProcessChangeCameraOrientation(orientation);
                }
            }
        };


        // Built from the data_ws string resource; every server call on this screen goes through
        // this object.
        dataCenter = new DataCenter(getString(R.string.data_ws));
        // Keeps the keyboard hidden when the screen opens, even though the status field can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        surfaceViewContainer = (MyFrameLayout)findViewById(R.id.prepublish_frame);
        surfaceViewContainer.setOwnerActivity(this);

        btnPickCategory = (RelativeLayout)findViewById(R.id.btnPickCategory);
        txtCategory = (TextView)findViewById(R.id.main_txt_category);

        // Restores a category picked on an earlier visit, since categorySelected is static.
        if (!categorySelected.equalsIgnoreCase("Pick a Category"))
        {
            txtCategory.setText(categorySelected);
        }

        // The text chat button and the image chat button are each optional in the layout, so both
        // are null-checked. Both share btnChatEnableClick, and their state always shows the static
        // EnableChat.
        btnChatEnable = (Button)findViewById(R.id.prepublish_btn_chat);
        if (btnChatEnable != null)
        {
            btnChatEnable.setOnClickListener(btnChatEnableClick);
            if (!EnableChat)
            {
                btnChatEnable.setText("TURN ON CHAT");
            }
            else
            {
                btnChatEnable.setText("TURN OFF CHAT");
            }
        }
        btnChatEnable2 = (ImageView) findViewById(R.id.image_on_off_chat);
        if (btnChatEnable2 != null)
        {
            btnChatEnable2.setOnClickListener(btnChatEnableClick);
            if (!EnableChat)
            {
                btnChatEnable2.setBackgroundResource(R.drawable.chat_disable);
            }
            else
            {
                btnChatEnable2.setBackgroundResource(R.drawable.chat_enable);
            }
        }

        btnResumeStream = (ImageView)findViewById(R.id.prepublish_btn_resumestream);
        btnResumeStream.setOnClickListener(btn_resume_stream_click);

        //create select-catetory dialog
        ContextThemeWrapper cw = new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog);
        // The category dialog is built once here and only shown on tap. It can be dismissed by
        // back or by touching outside it, which leaves the category unchanged.
        this.selectCategoryDialog = new FullScreenDialog(cw);
        selectCategoryDialog.setTitle("Pick a Category");
        selectCategoryDialog.setContentView(R.layout.dialog_layout);
        selectCategoryDialog.setCancelable(true);
        selectCategoryDialog.setCanceledOnTouchOutside(true);

        ListView listViewCategory = (ListView) selectCategoryDialog.findViewById(R.id.listViewPickCategory);
        String[] categories = getResources().getStringArray(R.array.listPickCategory);
        listViewCategory.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categories));
        listViewCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The picked item is written both to the label and to the static categorySelected,
                // so it lasts until ResetToDefault.
                String selectedItem = parent.getItemAtPosition(position).toString();

                TextView txtCategory = (TextView)findViewById(R.id.main_txt_category);
                txtCategory.setText(selectedItem);
                categorySelected = selectedItem;

                selectCategoryDialog.dismiss();
            }
        });

        btnPickCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategoryDialog.show();
            }
        });

        final ImageView imgbtnStart = (ImageView)findViewById(R.id.image_btnStart);
        imgbtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the preview is running are ignored, since Camera.takePicture needs
                // an active preview.
                if (!isPreviewing) {
                    return;
                }

                hideKeyboard();
                WorkingSession.getInstance().ShowProgressBox(PrePublish.this, "Preparing, please wait...");

                // Locking orientation keeps takePictureRotation fixed while the picture and the
                // registration depend on it. Within this class it is cleared again only when
                // registration fails.
                disableOrientationChange = true;

                // a retry waits for its own picture, not the last one
                streamImageBase64 = null;
                //take picture for publish
                for (int takePictureCount = 0; takePictureCount < 3; takePictureCount++) {
                    // Up to three attempts are made. Each sets the JPEG rotation and calls
                    // takePicture, and the first attempt that does not throw ends the loop. Any
                    // attempt that throws records "-1", which the registration thread reads as
                    // having no picture.
                    Log.d(TAG, "[btnStart] try takePictureCount: " + takePictureCount);
                    try {
                        Log.d(TAG, "[btnStart] Take picture for stream background.");
                        Camera.Parameters myParameters = theCamera.getParameters();
                        myParameters.setRotation(takePictureRotation);
                        theCamera.setParameters(myParameters);
                        theCamera.takePicture(null, null, takePictureJpeg);
                        // taking a picture stops the preview
                        isPreviewing = false;
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, "[btnStart] Could not take picture. " + e.getMessage());
                        e.printStackTrace();
                        streamImageBase64 = "-1";
                    }
                }

                Log.d(TAG, "[btnStart] start doRegisterPublishStream thread");
                // Registration runs on its own thread whether or not a picture was taken. It waits
                // on streamImageBase64, which the save thread started from takePictureJpeg fills
                // in.
                new Thread(doRegisterPublishStream).start();
            }
        });

        postFaceBook = (ImageView)findViewById(R.id.imageFacebookOnline);
        postTwitter =(ImageView)findViewById(R.id.imageTwitterOnline);

        postFaceBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When posting is allowed, either by the HAS_FB tag or by a linked Facebook
                // account, a tap toggles posting and records the choice in ico_FBClick. Otherwise
                // the tap starts a Facebook login on a background thread.
                if ((postFaceBook.getTag() != null  && ((Integer)postFaceBook.getTag()) == HAS_FB) || CanPostFB)
                {
                    if (!FacebookPost)
                    {
                        postFaceBook.setImageResource(R.drawable.ico_face1_press);
                        FacebookPost = true;
                        ico_FBClick = 1;
                        Toast toastNoti = Toast.makeText(PrePublish.this, "Post to Facebook On", Toast.LENGTH_SHORT);
                        toastNoti.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                        toastNoti.show();
                    }
                    else
                    {
                        postFaceBook.setImageResource(R.drawable.ico_face1);
                        FacebookPost = false;
                        ico_FBClick = -1;
                        Toast toastNoti = Toast.makeText(PrePublish.this, "Post to Facebook Off", Toast.LENGTH_SHORT);
                        toastNoti.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                        toastNoti.show();
                    }
                }
                else
                {
                    new Thread(doLoginByFacebook).start();
                }
            }
        });

        postTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same rule as the Facebook icon: the HAS_TW tag or a linked Twitter account lets
                // the tap toggle posting and ico_TWClick; otherwise a Twitter login starts on a
                // background thread.
                if ((postTwitter.getTag() != null  && ((Integer)postTwitter.getTag()) == HAS_TW) || CanPostTW)
                {
                    if (!TwitterPost)
                    {
                        postTwitter.setImageResource(R.drawable.ico_twister1_press);
                        TwitterPost = true;
                        ico_TWClick = 1;
                        Toast toastNoti = Toast.makeText(PrePublish.this, "Post to Twitter  On", Toast.LENGTH_SHORT);
                        toastNoti.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                        toastNoti.show();
                    }
                    else
                    {
                        postTwitter.setImageResource(R.drawable.ico_twister1);
                        TwitterPost = false;
                        ico_TWClick= -1;
                        Toast toastNoti = Toast.makeText(PrePublish.this, "Post to Twitter  Off", Toast.LENGTH_SHORT);
                        toastNoti.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                        toastNoti.show();
                    }
                }
                else
                {
                    new Thread(doLoginByTwitter).start();
                }

            }
        });

        notifyFollower = (ImageView)findViewById(R.id.imagenotification);
        notifyFollower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag holds "-1" for notify off and "0" for on. It is set in onResume from
                // IsPublishSendFollowerNotify.
                if(notifyFollower.getTag().toString().equalsIgnoreCase("-1"))
                {
                    notifyFollower.setBackgroundResource(R.drawable.notification_press);
                    notifyFollower.setTag("0");
                    // The session flag set here becomes NotifiStatus 0 when the stream is
                    // registered, and onResume rebuilds the icon from it.
                    WorkingSession.getInstance().IsPublishSendFollowerNotify = true;
                    Toast toastNoti = Toast.makeText(PrePublish.this, "Notify Followers On", Toast.LENGTH_SHORT);
                    toastNoti.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                    toastNoti.show();
                }
                else
                {
                    notifyFollower.setBackgroundResource(R.drawable.notification);
                    notifyFollower.setTag("-1");
                    WorkingSession.getInstance().IsPublishSendFollowerNotify = false;
                    Toast toastNoti = Toast.makeText(PrePublish.this, "Notify Followers Off", Toast.LENGTH_SHORT);
                    toastNoti.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                    toastNoti.show();
                }

            }
        });

        //Add button switch camera
        switchCamera = (ImageView) findViewById(R.id.prepublish_switch_camera);
        // With one camera or none, the switch icon shows as disabled and gets no click listener.
        if (Camera.getNumberOfCameras() <= 1) {
            switchCamera.setImageResource(R.drawable.ico_camera_disable);
        } else {
            switchCamera.setOnClickListener(onSwitchCameraClicked);
        }

        // The bandwidth label starts hidden, but updateBandwidth still writes to it.
        this.txtBandwidth = (TextView)findViewById(R.id.prepublish_bandwidth_txt);
        if (this.txtBandwidth != null) {
            this.txtBandwidth.setVisibility(View.GONE);
        }
        InitBandwidthDetect();

        // Hidden test button. Each tap steps the override through 200, 600, 1000, 1300, 1700 and
        // 2000 Kbps and then back to -1, and the label names the value the next tap will set.
        this.btnMagicX = (Button)findViewById(R.id.prepublish_magic_button);
        if (this.btnMagicX != null) {
            this.btnMagicX.setVisibility(View.GONE);
            this.btnMagicX.setText("set to 200Kbps");
            this.btnMagicX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (forceBandwidthRange == -1) {
                        forceBandwidthRange = 200;
                        btnMagicX.setText("set to 600Kbps");
                    }
                    else if (forceBandwidthRange == 200) {
                        forceBandwidthRange = 600;
                        btnMagicX.setText("set to 1000Kbps");
                    }
                    else if (forceBandwidthRange == 600) {
                        forceBandwidthRange = 1000;
                        btnMagicX.setText("set to 1300Kbps");
                    }
                    else if (forceBandwidthRange == 1000) {
                        forceBandwidthRange = 1300;
                        btnMagicX.setText("set to 1700Kbps");
                    }
                    else if (forceBandwidthRange == 1300) {
                        forceBandwidthRange = 1700;
                        btnMagicX.setText("set to 2000Kbps");
                    }
                    else if (forceBandwidthRange == 1700) {
                        forceBandwidthRange = 2000;
                        btnMagicX.setText("use actual bw");
                    }
                    else {
                        forceBandwidthRange = -1;
                        btnMagicX.setText("set to 200Kbps");
                    }

                    Log.d(TAG, "[btnMagicX] forceBandwidthRange=" + forceBandwidthRange);

                    // The override, or the measured value when the override is off, goes to
                    // WorkingSession.LastDetectedBandwidth, which doRegisterPublishStream waits
                    // on.
                    if (forceBandwidthRange == -1) {
                        WorkingSession.getInstance().LastDetectedBandwidth = lastDetectedBandwidth;
                    }
                    else {
                        WorkingSession.getInstance().LastDetectedBandwidth = forceBandwidthRange;
                    }
                    updateBandwidth(WorkingSession.getInstance().LastDetectedBandwidth);
                }
            });
        }

        //set social network
        setSocialNetworkIcon(true);

        Log.d(TAG, "[onCreate] Done");
    }

    /**
     * Creates the detector that onResume starts and onPause stops, with a test interval of 20 in
     * the detector's own unit. Each successful result is routed into
     * WorkingSession.LastDetectedBandwidth and the label.
     */
    private void InitBandwidthDetect()
    {
        Log.d(TAG, "[InitBandwidthDetect] create BandwidthDetector instance...");
        bandwidthDetector = new BandwidthDetector(this);
        bandwidthDetector.setTestInterval(20);

        Log.d(TAG, "[InitBandwidthDetect] setBandwidthChangeHandler...");
        bandwidthDetector.setBandwidthChangeHandler(new BandwidthDetector.BandwidthChangeEventHandler() {
            @Override
            public void onBandwidthChange(BandwidthDetector.DetectStatus status, BandwidthDetector.SpeedInfo speedInfo) {
                Log.d(TAG, String.format("[onBandwidthChange] %s: %.2f Kbps", status.name(), (speedInfo != null ? speedInfo.kilobits : 0)));
                // Only SUCCESS results change anything. speedInfo is read only in this branch and
                // in the log line above, which guards it against null.
                if(status == BandwidthDetector.DetectStatus.SUCCESS){

                    // The measured value is always kept, but an active override takes precedence
                    // in the shared field, so the override survives later measurements.
                    lastDetectedBandwidth = speedInfo.kilobits;
                    if (forceBandwidthRange != -1)
                    {
                        WorkingSession.getInstance().LastDetectedBandwidth = forceBandwidthRange;
                    }
                    else
                    {
                        WorkingSession.getInstance().LastDetectedBandwidth = lastDetectedBandwidth;
                    }

                    updateBandwidth(WorkingSession.getInstance().LastDetectedBandwidth);
                }
            }
        });
    }

    /**
     * Posts the label update to the UI thread, so it can be called from any thread. For example,
     * 1234.5 shows as "1234.50 Kbps".
     */
    private void updateBandwidth(final double bw)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (txtBandwidth != null) {
                    txtBandwidth.setText(String.format("%.2f Kbps", bw));
                }
            }
        });

    }

    /**
     * Runs on the UI thread after a successful Facebook login. It builds a SocialNick from
     * facebookUtility's profile, saves PostToFacebook=1 and the new account in a background task,
     * and marks the icon as posting right away, without waiting for that task.
     */
    private void saveFacebookInfoAndGoNext()
    {
                            final SocialNick sn = new SocialNick();
                            sn.AlleVikMemberID = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID;
                            sn.SocialNetworkType = SocialTypeEnum.Facebook.toString();
                            sn.ProfileImage = facebookUtility.getLoggedInUserProfile().ProfileImage;
                            sn.ID = 0;
                            sn.APIAccessToken = facebookUtility.getLoggedInUserProfile().APIAccessToken;
                            sn.APITokenSecret = facebookUtility.getLoggedInUserProfile().APITokenSecret;
                            sn.DisplayName = facebookUtility.getLoggedInUserProfile().Username;
                            sn.ScreenName = facebookUtility.getLoggedInUserProfile().ScreenName;
                            sn.State = 0;
                            // In the background the setting is posted first, then the account is
                            // added, and a null member leaves the session as it is. When the
                            // returned member has the same network type as the logged-in member,
                            // it replaces the session member and MemberTemp. Otherwise, if the
                            // logged-in member is not a Facebook member, UpdateStatusAddAccount is
                            // called with "twitter" and "facebook".
                            new AsyncTask<SocialNick, Void, Void>() {
                                @Override
                                protected Void doInBackground(SocialNick... params) {
                                    WorkingSession.getInstance().UserSetting.PostToFacebook = 1;
                                    dataCenter.PostMemberSetting(WorkingSession.getInstance().UserSetting);

                                    Member member = dataCenter.AddAccountSocialNet2(sn);

                                    if(member != null){
                                        if(member.SocialNetworkType.equalsIgnoreCase(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType))
                                        {
                                            WorkingSession.getInstance().NameLastLogin = facebookUtility.getLoggedInUserProfile().Username;
                                            WorkingSession.getInstance().LoggedMember.SocialNetworkInfo = member;
                                            WorkingSession.getInstance().MemberTemp = member;
                                        }
                                        else
                                        {
                                            if (!WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType.equalsIgnoreCase("facebook"))
                                            {
                                                int updated = dataCenter.UpdateStatusAddAccount(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, "twitter", "facebook");
                                                if (updated > 0)
                                                {
                                                    Log.d(TAG, "update status succsess");
                                                }
                                                else
                                                {
                                                    Log.d(TAG, "update status failed");
                                                }
                                            }
                                        }
                                        Log.e("PrePublish", "AddAcounts success");
                                    }
                                    return null;
                                }
                            }.execute(sn);
                            // These lines run straight after execute, on the UI thread, so the
                            // icon, tag and FacebookPost turn on whatever the server calls later
                            // return.
                            postFaceBook.setImageResource(R.drawable.ico_face1_press);
                            postFaceBook.setTag(HAS_FB);
                            FacebookPost = true;
    }

    /**
     * Twitter counterpart of saveFacebookInfoAndGoNext. It is fed from twitterUtility's user info
     * and access token, and it also stores the numeric Twitter id as text.
     */
    private void saveTwitterInfoAndGoNext()
    {
        // This method is only called from onActivityResult, which runs on the UI thread, where
        // runOnUiThread runs the Runnable at once. The SocialNick is therefore built before the
        // icon lines below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
				SocialNick sn = new SocialNick();
				sn.State = 0;
				sn.ID = 0;
				sn.ScreenName = twitterUtility.getLoggedInUserInfo().getScreenName();
				sn.DisplayName = twitterUtility.getLoggedInUserInfo().getName();
				sn.APIAccessToken = twitterUtility.getAccessToken().getToken();
				sn.APITokenSecret = twitterUtility.getAccessToken().getTokenSecret();
				sn.ProfileImage = twitterUtility.getLoggedInUserInfo().getProfileImageURL();
				sn.TwitterID = String.valueOf(twitterUtility.getLoggedInUserInfo().getId());
				sn.AlleVikMemberID = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID;
				sn.SocialNetworkType = SocialTypeEnum.Twitter.toString();

				final SocialNick finalSN = sn;
				// Same server order as the Facebook path: the setting, then the account, then
				// either the session update or UpdateStatusAddAccount with "facebook" and
				// "twitter".
				new AsyncTask<SocialNick, Void, Void>() {
					@Override
					protected Void doInBackground(SocialNick... params) {
						WorkingSession.getInstance().UserSetting.PostToTwitter = 1;
                        dataCenter.PostMemberSetting(WorkingSession.getInstance().UserSetting);

						Member member = dataCenter.AddAccountSocialNet2(finalSN);

						if(member != null) {
							if (member.SocialNetworkType.equalsIgnoreCase(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType)) {
								WorkingSession.getInstance().NameLastLogin = twitterUtility.getLoggedInUserInfo().getScreenName();
								WorkingSession.getInstance().LoggedMember.SocialNetworkInfo = member;
								WorkingSession.getInstance().MemberTemp = member;
							} else {
								if (!WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType.equalsIgnoreCase("twitter")) {
									int updated = dataCenter.UpdateStatusAddAccount(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, "facebook", "twitter");
									if (updated > 0) {
										Log.d(TAG, "update status succsess");
									} else {
										Log.d(TAG, "update status failed");
									}
								}
							}
							Log.e("PrePublish", "AddAcounts success");
						}
						return null;
					}
				}.execute(sn);
			}
		});

        // These lines set the icon, tag and TwitterPost at once, without waiting for the
        // background task to finish.
        postTwitter.setImageResource(R.drawable.ico_twister1_press);
        postTwitter.setTag(HAS_TW);
        TwitterPost = true;

        Log.d("PrePublish TwitterPost:", String.valueOf(TwitterPost));
    }

    /**
     * On failure, an error dialog appears whose button calls switchCamera again. On success,
     * isCameraSwitched flips and the pressed or plain icon follows it.
     */
    private View.OnClickListener onSwitchCameraClicked = new View.OnClickListener() {
        public void onClick(View v) {
            if (!switchCamera()) {
                WorkingSession.getInstance().ShowErrorDialog(PrePublish.this, "Error", "Could not switch camera",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switchCamera();
                            }
                        });
            } else {
                isCameraSwitched = !isCameraSwitched;
                switchCamera.setImageResource(isCameraSwitched ? R.drawable.ico_camera_prepublish_press : R.drawable.ico_camera_prepublish);
            }
        }
    };

    /**
     * Opens ReStreamActivity with the same extras the publish path sends to PublishStream,
     * including MUST-BE-ROTATED, which is true for rotations 0 and 180.
     */
    private View.OnClickListener btn_resume_stream_click = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent(PrePublish.this, ReStreamActivity.class);
            intent.putExtra("CAMERA-ID", currentCameraId);
            intent.putExtra("CAMERA-ROTATION", takePictureRotation);
            intent.putExtra("POST-FACEBOOK", FacebookPost);
            intent.putExtra("POST-TWITTER", TwitterPost);
            intent.putExtra("NOTIFY-FOLLOWER", WorkingSession.getInstance().IsPublishSendFollowerNotify);
            intent.putExtra("ENABLE-CHAT", EnableChat);
            intent.putExtra("MUST-BE-ROTATED", takePictureRotation == 0 || takePictureRotation == 180);
            startActivity(intent);
        }
    };

    /**
     * Flips the static EnableChat and updates whichever of the two chat buttons exist. The text
     * shows the action the next tap will perform.
     */
    private View.OnClickListener btnChatEnableClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {

            EnableChat = !EnableChat;
            if (btnChatEnable != null)
            {
                if (EnableChat)
                {
                    btnChatEnable.setText("TURN OFF CHAT");
                }
                else
                {
                    btnChatEnable.setText("TURN ON CHAT");
                }
            }
            {
                if (btnChatEnable2 != null)
                {
                    if (EnableChat)
                    {
                        btnChatEnable2.setBackgroundResource(R.drawable.chat_enable);
                    }
                    else
                    {
                        btnChatEnable2.setBackgroundResource(R.drawable.chat_disable);
                    }
                }
            }

            String mess = EnableChat ? "Chat enabled" : "Chat disabled";
            Toast toast = Toast.makeText(PrePublish.this, mess, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
            toast.show();

        }
    };

    /**
     * Hides the keyboard using the window's root view token. HIDE_NOT_ALWAYS leaves it shown if
     * the user opened it explicitly.
     */
    private void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * With useCached, it recomputes CanPostFB and CanPostTW from the session's ListSocial and
     * updates the icons at once. Otherwise it reloads the setting and the network list from the
     * server in the background and updates the icons in onPostExecute, on the UI thread.
     */
    private void setSocialNetworkIcon(boolean useCached)
    {

        if (useCached)
        {
            if(WorkingSession.getInstance().UserSetting != null)
            {
                // The flags are reset only when a cached setting exists. Without one they keep
                // their earlier values, and the null setting leaves the icons unchanged.
                CanPostTW = false;
                CanPostFB = false;
                if (WorkingSession.getInstance().ListSocial != null && WorkingSession.getInstance().ListSocial.size()>0)
                {
                    // Network types are matched case-insensitively. For example, a list holding
                    // "Facebook" and "twitter" sets both flags, and duplicate entries change
                    // nothing.
                    for (int j=0; j<WorkingSession.getInstance().ListSocial.size(); j++)
                    {
                        if (WorkingSession.getInstance().ListSocial.get(j).SocialNetworkType.equalsIgnoreCase("facebook"))
                        {
                            CanPostFB = true;
                        }
                        else if (WorkingSession.getInstance().ListSocial.get(j).SocialNetworkType.equalsIgnoreCase("twitter"))
                        {
                            CanPostTW = true;
                        }
                    }
                }
            }
            UpdateSocialIconsBySetting(WorkingSession.getInstance().UserSetting);
        }
        else {

            new AsyncTask<Void, Void, Setting>() {
                @Override
                protected Setting doInBackground(Void... params) {
                    CanPostTW = false;
                    CanPostFB = false;
                    // The fetched setting and list replace the session's cached copies, so later
                    // calls with useCached see them.
                    WorkingSession.getInstance().UserSetting = dataCenter.GetMemberSetting(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
                    WorkingSession.getInstance().ListSocial = dataCenter.GetListSocialNetWork(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
                    if (WorkingSession.getInstance().ListSocial != null && WorkingSession.getInstance().ListSocial.size()>0)
                    {
                        for (int j=0; j<WorkingSession.getInstance().ListSocial.size(); j++)
                        {
                            if (WorkingSession.getInstance().ListSocial.get(j).SocialNetworkType.equalsIgnoreCase("facebook"))
                            {
                                CanPostFB = true;
                            }
                            else if (WorkingSession.getInstance().ListSocial.get(j).SocialNetworkType.equalsIgnoreCase("twitter"))
                            {
                                CanPostTW = true;
                            }
                        }
                    }

                    return WorkingSession.getInstance().UserSetting;
                }

                @Override
                protected void onPostExecute(Setting setting) {
                    super.onPostExecute(setting);
                    UpdateSocialIconsBySetting(setting);
                }
            }.execute();
        }

    }

    /**
     * Applies the server setting first and then the user override. A PostToFacebook or
     * PostToTwitter of 1 turns posting on unless the override is -1, and any other value turns it
     * off unless the override is 1. For example, PostToFacebook 0 with ico_FBClick 1 ends pressed
     * with tag HAS_FB. A null setting changes nothing.
     */
    private void UpdateSocialIconsBySetting(Setting setting)
    {

        if(setting != null)
        {
            if (setting.PostToFacebook == 1)
            {
                postFaceBook.setImageResource(R.drawable.ico_face1_press);
                postFaceBook.setTag(HAS_FB);
                FacebookPost = true;
                if (ico_FBClick == -1)
                {
                    postFaceBook.setImageResource(R.drawable.ico_face1);
                    // Tag 0 makes the next tap start a login, unless CanPostFB is true.
                    postFaceBook.setTag(0);
                    FacebookPost = false;
                }

            }
            else
            {
                postFaceBook.setImageResource(R.drawable.ico_face1);
                postFaceBook.setTag(0);
                FacebookPost = false;
                if (ico_FBClick == 1)
                {
                    postFaceBook.setImageResource(R.drawable.ico_face1_press);
                    postFaceBook.setTag(HAS_FB);
                    FacebookPost = true;
                }
            }
            if (setting.PostToTwitter == 1)
            {
                postTwitter.setImageResource(R.drawable.ico_twister1_press);
                postTwitter.setTag(HAS_TW);
                TwitterPost = true;
                if (ico_TWClick == -1)
                {
                    postTwitter.setImageResource(R.drawable.ico_twister1);
                    postTwitter.setTag(0);
                    TwitterPost = false;
                }
            }
            else
            {

                postTwitter.setImageResource(R.drawable.ico_twister1);
                postTwitter.setTag(0);
                TwitterPost = false;
                if (ico_TWClick == 1)
                {
                    postTwitter.setImageResource(R.drawable.ico_twister1_press);
                    postTwitter.setTag(HAS_TW);
                    TwitterPost = true;
                }
            }
        }
    }

    /**
     * Dismisses the progress box first, so leaving during registration does not leave it showing.
     * The preview is then stopped before the camera is released, and the surface callback is
     * removed, so later surface events do not touch this camera state.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause...");
        super.onPause();

        WorkingSession.getInstance().DismissProgressBox(PrePublish.this);

        //stop detect bandwidth
        Log.d(TAG, "[onPause] Stop bandwidth detector...");
        bandwidthDetector.stop();

        Log.d(TAG, "[onPause] stopCameraPreview...");
        stopCameraPreview();

        Log.d(TAG, "[onPause] destroyCamera...");
        destroyCamera();

        Log.d(TAG, "[onPause] cleanSurface...");
        cleanSurface();

        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop...");
    }

    /**
     * Every resume rebuilds the camera: any old camera is released, and a fresh SurfaceView and
     * camera are set up. The preview starts later, in surfaceCreated.
     */
    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume...");
        super.onResume();

        // first-init is cleared in the intent, so only the first resume returns silently when
        // there is no camera; later resumes show an error and close the screen.
        boolean initialization = getIntent().getBooleanExtra("first-init", false);
        if(initialization){
            getIntent().putExtra("first-init",false);
            if(!hasCamera() || Camera.getNumberOfCameras() == 0) return;
        }

        if(!initialization && (!hasCamera() || Camera.getNumberOfCameras() == 0)){
            WorkingSession.getInstance().ShowErrorDialog(this, "Error", "This function cannot run without CAMERA."
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

            return;
        }

        //start detect bandwidth
        bandwidthDetector.start();
        // Shows the last known bandwidth at once instead of waiting for the next detector result.
        updateBandwidth(WorkingSession.getInstance().LastDetectedBandwidth);

        try
        {
            Log.d(TAG, "[onResume] Destroy camera...");
            destroyCamera();

            Log.d(TAG, "[onResume] Clean surface");
            cleanSurface();

            //Set social
            Log.d(TAG, "[onResume] set suggest post social network icon");
            // Reloads the posting settings from the server on each resume, so the icons may change
            // when that task finishes.
            setSocialNetworkIcon(false);


            Log.d(TAG, "[onResume] init camera for preview.");
            // A currentCameraId of -1 makes getBestCamera choose a camera; otherwise the last
            // camera used is reopened.
            initCameraForPreview(PrePublish.currentCameraId == -1);

        } catch (Exception e)
        {
            e.printStackTrace();
            // Any setup failure, such as no camera found or a camera that would not open, shows
            // the exception message and closes the screen when the dialog is dismissed.
            WorkingSession.getInstance().ShowErrorDialog(this,"Error", e.getMessage(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            return ;

        }

        if (orientationEventListener != null) {
            // The listener is enabled only when the device reports that it can detect orientation.
            if (orientationEventListener.canDetectOrientation()) {
                Log.v(TAG, "[onResume] Can detect orientation");
                orientationEventListener.enable();
            } else {
                Log.v(TAG, "[onResume] Cannot detect orientation");
                orientationEventListener.disable();
            }
        }

        EditText mainTxtStatus = (EditText) findViewById(R.id.main_txt_status);
        mainTxtStatus.setFocusableInTouchMode(true);
        mainTxtStatus.setFocusable(true);

        // Rebuilds the notify icon and its "-1" or "0" tag from the session flag; the notify click
        // handler reads that tag.
        if (!WorkingSession.getInstance().IsPublishSendFollowerNotify)
        {
            notifyFollower.setBackgroundResource(R.drawable.notification);
            notifyFollower.setTag("-1");
        }
        else
        {
            notifyFollower.setBackgroundResource(R.drawable.notification_press);
            notifyFollower.setTag("0");
        }

        if (btnChatEnable != null) {
            if (!EnableChat) {
                btnChatEnable.setText("TURN ON CHAT");
            } else {
                btnChatEnable.setText("TURN OFF CHAT");
            }
        }

        if (btnChatEnable2 != null) {
            if (!EnableChat)
            {
                btnChatEnable2.setBackgroundResource(R.drawable.chat_disable);
            }
            else
            {
                btnChatEnable2.setBackgroundResource(R.drawable.chat_enable);
            }
        }
        txtCategory.setText(categorySelected);

        // Only ids 0 and 1 set the switch icon; any other id leaves it as it was.
        if (PrePublish.currentCameraId == 0) {
            isCameraSwitched = false;
            switchCamera.setImageResource(R.drawable.ico_camera_prepublish);
        } else if (PrePublish.currentCameraId == 1) {
            isCameraSwitched = true;
            switchCamera.setImageResource(R.drawable.ico_camera_prepublish_press);
        }


    }

    /**
     * Repeats the onPause teardown. Each helper does nothing when the camera or the flag is
     * already cleared, so the second run has no camera to touch.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy...");
        super.onDestroy();

        Log.d(TAG, "[onDestroy] stopCameraPreview");
        stopCameraPreview();

        Log.d(TAG, "[onDestroy] destroyCamera");
        destroyCamera();

        Log.d(TAG, "[onDestroy] cleanSurface");
        cleanSurface();

        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }

    /**
     * Asks for confirmation. On Yes it sets WorkingSession.ExitRequesting, brings Home to the
     * front and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "[onBackPressed] ...");

        WorkingSession.getInstance().ShowConfirmDialog(this, "Confirmation", "Are you sure you want to exit?", "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent mainIntent = new Intent(PrePublish.this, Home.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                WorkingSession.ExitRequesting = true;
                startActivity(mainIntent);
                finish();
            }
        }, "No", null);
    }

    /**
     * Restores the static choices after a publish. The social overrides ico_FBClick and
     * ico_TWClick are left as they are.
     */
    public void ResetToDefault()
    {
        currentCameraId = -1; //will query to get default camera id
        EnableChat = true;
        categorySelected = "Pick a Category";
        isCameraSwitched = false;
        takePictureRotation =90;
    }

    /**
     * Builds a new SurfaceView, sizes its container to 16:9, and opens the camera with up to three
     * tries. It then applies the stored preview size, 30 fps when the camera offers it, and the
     * display rotation. The holder callback is registered last, so surfaceCreated only ever
     * attaches a fully configured camera. It throws when no camera id is available or when every
     * open fails.
     */
    private void initCameraForPreview(boolean bestCamera) throws Exception{
        Log.d(TAG, "[initCameraForPreview]...");

        // A fresh view on each call replaces the old one in the container, so a new surface and
        // new holder callbacks follow.
        currentSurfaceView = new SurfaceView(this);

        //clear old container
        surfaceViewContainer.removeAllViews();
        //add new surface to container
        surfaceViewContainer.addView(currentSurfaceView);

        // The real display size includes system bars, and the short side sets the 16:9 box. For
        // example, 1080x1920 in portrait gives a 1080x1920 frame, and 1080x2340 in landscape gives
        // 1920x1080.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point(0,0);
        display.getRealSize(size);
        Log.d(TAG,"[initCameraForPreview] real size: "+size.toString());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int MinSize = (Math.min(size.x,size.y));
        int MaxSize = (Math.max(size.x,size.y));
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            layoutParams.width = MinSize;
            layoutParams.height = layoutParams.width*16 / 9;
        }
        else
        {
            layoutParams.height = MinSize;
            layoutParams.width = layoutParams.height*16 / 9;
        }
        Log.d(TAG, String.format("[InitUIAndRegisterEvent] Surface view size: [%d, %d]", layoutParams.width, layoutParams.height));
        MyFrameLayout.setCustomSize(new Size(layoutParams.width, layoutParams.height));
        surfaceViewContainer.setLayoutParams(layoutParams);


        theHolder = currentSurfaceView.getHolder();
        // Reset because the new camera has not started a preview yet; startCameraPreview relies on
        // this flag.
        isPreviewing = false;

        if (bestCamera) {
            currentCameraId = getBestCamera();
        }

        // When bestCamera is false and no id has been chosen yet, this throws instead of trying to
        // open a camera.
        if(currentCameraId == -1) throw new Exception("No camera found");

        //try catch open camera
        Exception error = null;
        // Camera.open throws when the camera is in use or unavailable, so it is retried up to
        // three times. A two-second sleep follows each failure, so this blocks the calling thread
        // for up to about six seconds.
        int i = 0;
        while (i < 3) {
            Log.d(TAG,"[initCameraForPreview] retry count: "+i);
            try {
                theCamera = Camera.open(currentCameraId);
                break;
            } catch (Exception e) {
                error = e;
                Log.e(TAG, "[initCameraForPreview] " + e.getMessage());
                e.printStackTrace();
                i++;
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    break;
                }
            }
        }

        // The saved error is thrown only after all three opens have failed; an interrupt during
        // the sleep ends the loop early.
        if (i >= 3 && error != null) {
            throw error;
        }

        //set camera parameters
        Camera.Parameters myParameters = theCamera.getParameters();
        // The stored recording size is a "width,height" string; for example, "1280,720" gives 1280
        // by 720. A malformed value leaves one or both numbers at 0, which falls back to the first
        // preview size the camera lists.
        SharedPref sharedPref = new SharedPref(this);
        int width = 0;
        int height = 0;
        String resolution = sharedPref.getRecordingSize();
        if(resolution != null && !resolution.isEmpty()){
            try {
                width = Integer.parseInt(resolution.split(",")[0]);
                height = Integer.parseInt(resolution.split(",")[1]);
            } catch (Exception e) {
                Log.e(TAG, "[initCameraForPreview] Parse resolution error. " + e.getMessage());
                e.printStackTrace();
            }
        }
        if (width !=0 && height != 0){
            myParameters.setPreviewSize(width, height);
        } else {
            List<Camera.Size> listSize = myParameters.getSupportedPreviewSizes();
            if (listSize!=null && listSize.size()>0) {
                myParameters.setPreviewSize(listSize.get(0).width, listSize.get(0).height);
            }
        }

        // 30 fps is set only when the camera lists it; otherwise the camera's default rate stays.
        List<Integer> listFps = myParameters.getSupportedPreviewFrameRates();
        if (listFps!=null && listFps.size()>0) {
            for (Integer fps : listFps) {
                if (fps == 30) {
                    Log.d(TAG, "[initCameraForPreview] setPreviewFrameRate = " + fps + "fps");
                    myParameters.setPreviewFrameRate(fps);
                    break;
                }
            }
        }

        theCamera.setParameters(myParameters);
        // The preview is turned by the same rotation that the JPEG uses.
        theCamera.setDisplayOrientation(takePictureRotation);

        theHolder.addCallback(this);
    }

    /**
     * Detaches this activity from the current holder, so the old surface no longer drives
     * startCameraPreview or teardown.
     */
    private void cleanSurface() {
        if (theHolder != null) {
            theHolder.removeCallback(this);
        }
    }

    /**
     * Returns the first back-facing camera, or a front-facing one mounted at 270, whichever comes
     * first in index order; else camera 1, or 0 when it is the only one. It returns -1 when there
     * are no cameras.
     */
    private int getBestCamera()
    {
        int mNumberOfCameras = Camera.getNumberOfCameras();
        if(mNumberOfCameras <= 0) return -1;

        Camera.CameraInfo info = new Camera.CameraInfo();

        for (int i = 0; i < mNumberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if(info.facing ==  Camera.CameraInfo.CAMERA_FACING_BACK) return i;
            if((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) && (info.orientation == 270)) return i;
        }

        // For example, a single front camera mounted at 90 gives 0, and two cameras where neither
        // qualifies gives 1.
        return Math.min(1, mNumberOfCameras - 1);
    }

    /**
     * Returns the first index whose CameraInfo.facing differs from the value passed in, comparing
     * that value directly with each facing constant. Since CAMERA_FACING_BACK is 0 and
     * CAMERA_FACING_FRONT is 1, cameras [back, front] with an argument of 0 give 1. It returns -1
     * with no cameras, and the argument itself when no camera differs.
     */
    private int getSwitchCamera(int currentCameraId)
    {

        int mNumberOfCameras = Camera.getNumberOfCameras();
        if(mNumberOfCameras <= 0) return -1;

        Camera.CameraInfo info = new Camera.CameraInfo();


        for (int i = 0; i < mNumberOfCameras; i++) {
            Camera.getCameraInfo(i, info);

            if(info.facing != currentCameraId) return i;
        }

        return currentCameraId; //don't switch
    }

    /**
     * Tracks whether the switch icon shows the pressed state; onResume sets it from camera id 0 or
     * 1.
     */
    private boolean isCameraSwitched = false;
    /**
     * Returns false without touching the camera when no other camera is found. Otherwise
     * currentCameraId is updated first, then the camera is stopped, released, rebuilt with a new
     * surface and started. An exception during that rebuild returns false with the new id already
     * stored.
     */
    private boolean switchCamera() {
        int newCameraId = getSwitchCamera(PrePublish.currentCameraId);
        if (newCameraId == -1) return false;
        if (newCameraId == PrePublish.currentCameraId) return false;
        PrePublish.currentCameraId = newCameraId;

        try {
            //stop preview
            stopCameraPreview();

            //destroy camera
            destroyCamera();

            //init camera
            initCameraForPreview(false);

            //start preview again
            startCameraPreview();

        } catch (Exception e) {
            Log.e(TAG, "[switchCamera] Exception: " + e.getMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Runs once the new surface exists: it attaches the holder to the camera and starts the
     * preview. A NullPointerException only drops the camera reference, while any other failure
     * releases the camera first. In both cases the preview stays off.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "[surfaceCreated]...");
        try {
            this.theHolder = holder;
            if (theCamera!=null) {
                theCamera.setPreviewDisplay(theHolder);
            }
            startCameraPreview();
        } catch (NullPointerException ex) {
            Log.e(TAG, "[surfaceCreated] NullPointerException: " + ex.getMessage());
            ex.printStackTrace();
            theCamera = null;
        } catch (Exception e) {
            if(theCamera!=null)theCamera.release();
            theCamera = null;
            Log.e(TAG, "[surfaceCreated] Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only records the holder; a size change does not reconfigure the camera.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int formatParameter, int widthParameter, int heightParameter) {
        Log.d(TAG, String.format("[surfaceChanged] pixelFormat: %d, width: %d, height: %d", formatParameter, widthParameter, heightParameter));

        this.theHolder = holder;

        return;
    }

    /**
     * Euclid's algorithm. For example, gcd(1920, 1080) goes through (1080, 840), (840, 240), (240,
     * 120) and (120, 0) to give 120. A zero second argument returns the first argument as it is.
     */
    private int gcd(int a, int b) {
        if (b != 0) {
            return gcd(b, a % b);
        } else {
            return a;
        }
    }

    /**
     * Same teardown as onPause, with failures only logged, so the camera is not held once its
     * surface is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "[surfaceDestroyed]...");

        try {
            stopCameraPreview();

            destroyCamera();

            cleanSurface();
        } catch (Exception ex) {
            Log.d(TAG, "[surfaceDestroyed] Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Guarded by isPreviewing, so repeated calls, such as onPause followed by surfaceDestroyed,
     * call stopPreview only once.
     */
    private void stopCameraPreview() {
        if (theCamera!=null) {
            if (isPreviewing) {
                Log.d(TAG, "[stopCameraPreview] set isPreviewing = false");
                isPreviewing = false;
                theCamera.stopPreview();
            }
        }
    }

    /**
     * Does nothing without a camera or while a preview is already running, so both surfaceCreated
     * and switchCamera can call it.
     */
    private void startCameraPreview() {

        if (!isPreviewing && theCamera!=null) {
            Log.d(TAG, "[startCameraPreview] set isPreviewing = true");
            isPreviewing = true;
            theCamera.startPreview();
        }
    }

    /**
     * Synchronized on the activity, so concurrent callers run one at a time. A failure while
     * stopping or releasing is only logged, and the reference and the preview flag are cleared in
     * either case.
     */
    private synchronized void destroyCamera() {
        if (theCamera != null) {
            try {
                theCamera.stopPreview();
                theCamera.setPreviewDisplay(null);
                theCamera.release();
            }catch (Exception ex){
                Log.e(TAG,ex.getMessage()!=null?ex.getMessage():"unknown error");
            }
            theCamera = null;
            isPreviewing = false;
        }

    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        //Twitter
        if (requestCode == TwitterUtility.WEBVIEW_REQUEST_CODE)
        {
            // The result goes to twitterUtility first. If it is still not logged in afterwards,
            // only the progress box is closed; otherwise the account is saved.
            twitterUtility.setActivityResult(requestCode, resultCode, data);
            if (!twitterUtility.isLoggedIn())
            {
                WorkingSession.getInstance().DismissProgressBox(this);
                return;
            }
            saveTwitterInfoAndGoNext();
        }
        //Facebook
        // Facebook results go to facebookUtility by this request code. Twitter results use request
        // code 1000.
        if (requestCode == FacebookUtility.FACEBOOK_REQUEST_CODE)
        {
            facebookUtility.SetonActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Static, so the login objects created on worker threads are reachable from onActivityResult
     * and from the save methods.
     */
    private static FacebookUtility facebookUtility;
    private static TwitterUtility twitterUtility;
    /**
     * Runs on a background thread. It starts a publish-permission login and polls facebookUtility
     * every 100 ms while the status is 0. Status 1 hands off to saveFacebookInfoAndGoNext on the
     * UI thread, and any other value shows a sign-in error.
     */
    private Runnable doLoginByFacebook = new Runnable() {
        public void run() {
            try {
                Log.d(TAG, "start login by facebook");
                facebookUtility = new FacebookUtility(PrePublish.this);
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
                LoginManager.getInstance().logInWithPublishPermissions(PrePublish.this, Arrays.asList("publish_actions"));

                //Wait while the login is still in progress
                while (facebookUtility.getProcessStatus() == 0) {
                    // The wait has no time limit: the thread keeps polling until the status leaves
                    // 0.
                    Thread.sleep(100);
                }

                if (facebookUtility.getProcessStatus() != 1) {
                    WorkingSession.getInstance().DismissProgressBox(PrePublish.this);
                    WorkingSession.getInstance().ShowErrorDialog(PrePublish.this, "Sign In Error"
                                , "Unable sign in to FaceBook. Please try again later");
                    return;
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saveFacebookInfoAndGoNext();
                        }
                    });
                }

            } catch (Exception ex) {
                Log.e(TAG, "[doLoginByFacebook] " + ex.getMessage());
                ex.printStackTrace();
                WorkingSession.getInstance().ShowErrorDialog(PrePublish.this, "Sign In Error"
                            , "System Error. Unable sign in to FaceBook");
            }

        }
    };

    //Processing Camera
    private Camera.PictureCallback takePictureJpeg = new Camera.PictureCallback() {
        // Passes the JPEG bytes, together with the camera's preview size, to
        // SavePictureToFileThread, so decoding and saving run off this callback. Null data is only
        // logged here.
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (data == null) {
                Log.d(TAG, "[onPictureTaken] data NULL");
            } else {
                Log.d(TAG, "[onPictureTaken] data.length="+ data.length);
            }

            Camera.Size size = camera.getParameters().getPreviewSize();

            TakePictureInfo pictureInfo = new TakePictureInfo();
            pictureInfo.PictureSize = size;
            pictureInfo.JpegData = data;
            SavePictureToFileThread savePictureToFileThread = new SavePictureToFileThread();
            savePictureToFileThread.InputData = pictureInfo;
            savePictureToFileThread.start();

        }
    };

    /**
     * Carries the picture bytes and a size to the save thread.
     */
    private class TakePictureInfo {
        public Camera.Size PictureSize;
        public byte[] JpegData;
    }

    /**
     * Reads a file from app-private storage in 8 KB chunks and returns its Base64 text;
     * Base64.DEFAULT inserts line breaks. A missing file or another error returns an empty string,
     * and a read error partway through encodes only the bytes read so far.
     */
    private String GetImageBase64(String fileName) {
        String encodedImage = "";
        try {
            FileInputStream fis = openFileInput(fileName);
            byte[] buffer = new byte[8192];

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int cc = 0;
            try {
                while ((cc = fis.read(buffer)) != -1) {
                    baos.write(buffer,0,cc);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] bytes = baos.toByteArray();
            encodedImage = Base64.encodeToString(bytes, Base64.DEFAULT);

            fis.close();
            baos.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "[GetImageBase64] FileNotFoundException. " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "[GetImageBase64] " + e.getMessage());
            e.printStackTrace();
        }

        return encodedImage;
    }

    /**
     * Set by the start button so that orientation changes stop altering takePictureRotation during
     * registration; cleared when registration fails.
     */
    private boolean disableOrientationChange = false;
    /**
     * Rounds the sensor angle to the nearest quarter turn and combines it with the camera's mount
     * angle. Front cameras subtract the mount angle and back cameras add it, both modulo 360.
     * Rotations 0 and 180 request landscape, and 90 and 270 request portrait.
     */
    private void doProcessChangeCameraOrientation(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            //Nothing to do
            return ;
        }

        if (disableOrientationChange) {
            //Nothing to do
            return ;
        }

        //Return results: 0, 90, 180, 270

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);
        // For example, 310 becomes (355 / 90) * 90 = 270, and 350 becomes 360, which the modulo
        // below brings back into range.
        orientation = (orientation + 45) / 90 * 90;
        int rotation = 0;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Java's % keeps the sign, so a negative result is moved up. For example, a front
            // camera mounted at 270 with the device at 0 gives -270, and then 90.
            rotation = (orientation - info.orientation) % 360;
            if(rotation < 0)
                rotation += 360;
        } else { // back-facing camera
            // For example, a back camera mounted at 90 with the device at 90 gives 180, which
            // requests landscape.
            rotation = (info.orientation + orientation) % 360;
        }
        takePictureRotation = rotation;

        if (rotation == 0 || rotation == 180) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Runs on a background thread. It creates twitterUtility with the session's Twitter keys and
     * starts its login. A negative result shows a sign-in error; otherwise the account is saved
     * from onActivityResult. Exceptions are only logged.
     */
    private Runnable doLoginByTwitter = new Runnable() {
        public void run() {
            try {
                twitterUtility = new TwitterUtility(PrePublish.this, WorkingSession.getInstance().ServiceInfo.Twitter_ConsummerKey, WorkingSession.getInstance().ServiceInfo.Twitter_ConsummerSecret, true);
                int result = twitterUtility.login();
                if (result < 0) {
                    WorkingSession.getInstance().DismissProgressBox(PrePublish.this);
                    WorkingSession.getInstance().ShowErrorDialog(PrePublish.this, "Sign In Error"
                            , "System Error. Unable sign in to Twitter");
                    return;
                }
            } catch (Exception ex) {
                Log.e(TAG, "[doLoginByTwitter] " + ex.getMessage());
                ex.printStackTrace();
            }

        }
    };


    /**
     * Runs on its own thread after the start button. It waits for a bandwidth value and the stream
     * picture, registers the stream, queues the full-size image upload, fills in the stream
     * details from the screen, and opens PublishStream.
     */
    private Runnable doRegisterPublishStream = new Runnable() {
        public void run() {

            //Wait for last bandwidth
            try {
                // Waits up to 600 polls of 100 ms, about 60 seconds, for a non-zero bandwidth; on
                // timeout it carries on anyway.
                Log.d(TAG, "[doRegisterPublishStream] Waiting for upload bandwidth...");
                int waitCount = 0;
                while (WorkingSession.getInstance().LastDetectedBandwidth == 0 && waitCount < 600) {
                    Thread.sleep(100);
                    waitCount++;
                }
                if (waitCount >= 600) {
                    Log.e(TAG, "[doRegisterPublishStream] Waiting for upload bandwidth timeout.");
                }
            } catch (Exception ex) {
                Log.e(TAG, "[doRegisterPublishStream] Waiting for upload bandwidth error. " + ex.getMessage());
                ex.printStackTrace();
            }

            //Wait for stream image completed
            try {
                Log.d(TAG, "[doRegisterPublishStream] Waiting stream image...");

                // The picture wait lasts about 30 seconds on screens wider than 600 pixels and
                // about 45 seconds otherwise. Any non-null value, including "-1", ends the wait at
                // once.
                int maxWaitCount = getResources().getDisplayMetrics().widthPixels > 600 ? 300 : 450;
                int waitCount = 0;
                while (streamImageBase64 == null && waitCount < maxWaitCount) {
                    Thread.sleep(100);
                    waitCount++;
                }
                if (waitCount >= maxWaitCount) {
                    Log.e(TAG, "[doRegisterPublishStream] Waiting stream image timeout.");
                }
            } catch (Exception ex) {
                Log.e(TAG, "[doRegisterPublishStream] waiting for stream image error. " + ex.getMessage());
                ex.printStackTrace();
            }

            if (streamImageBase64 != null) {
                // Logs only the first 10 characters when the text is longer than 20.
                Log.d(TAG, "[doRegisterPublishStream] stream image: " + (streamImageBase64.length() > 20 ? streamImageBase64.substring(0, 10) : streamImageBase64));
            } else {
                Log.d(TAG, "[doRegisterPublishStream] stream image: NULL");
            }

            StreamPublish streamPublish = null;
            // A null or "-1" value registers the stream with an empty image. The last argument
            // flags a landscape stream, that is, a rotation of 0 or 180.
            if (streamImageBase64 != null && !streamImageBase64.equals("-1")) {
                streamPublish = dataCenter.AddPublishing2(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                        WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Latitude,
                        WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Longitude,
                        streamImageBase64, WorkingSession.getInstance().MemberTemp.SocialNickID, takePictureRotation == 0 || takePictureRotation == 180);
            } else {
                streamPublish = dataCenter.AddPublishing2(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                        WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Latitude,
                        WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Longitude,
                        "", WorkingSession.getInstance().MemberTemp.SocialNickID, takePictureRotation == 0 || takePictureRotation == 180);
            }

            // On failure, the progress box closes, the dialog button restarts the preview that
            // takePicture stopped, and orientation changes are allowed again.
            if (streamPublish == null) {
                WorkingSession.getInstance().DismissProgressBox(PrePublish.this);
                WorkingSession.getInstance().ShowErrorDialog(PrePublish.this, "Register Stream Error"
                        , "Unable register stream with server. Please try again later",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startCameraPreview();
                            }
                        });

                disableOrientationChange = false;
                return;
            }

            // The full-size "stream-preview.jpg" is uploaded in the background under the new
            // StreamID, and its result is not awaited.
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {

                    String fileName = params[0];
                    String streamId = params[1];

                    //upload full size stream image
                    String fullSizeImageBase64 = GetImageBase64(fileName);
                    dataCenter.UploadStreamImageFullSize(streamId, fullSizeImageBase64);

                    return null;
                }
            }.execute("stream-preview.jpg", streamPublish.StreamID);

            Log.d(TAG, "[doRegisterPublishStream] " + streamPublish.toString());
            EditText mainTxtStatus = (EditText) findViewById(R.id.main_txt_status);
            // A missing PostInfo is created before the trimmed status text is written into it.
            if (streamPublish.PostInfo == null) {
                streamPublish.PostInfo = new PostMessage();
            }
            streamPublish.PostInfo.Message = mainTxtStatus.getText().toString().trim();
            List<String> listSocialNetWork = new ArrayList<String>();
            // Twitter is added before Facebook; for example, both on gives ["Twitter",
            // "Facebook"].
            if (TwitterPost) listSocialNetWork.add("Twitter");
            if (FacebookPost) listSocialNetWork.add("Facebook");
            streamPublish.ListSocialNetWork = listSocialNetWork;
            // The placeholder label becomes an empty category.
            streamPublish.Category = txtCategory.getText().toString().equals("Pick a Category") ? "" : txtCategory.getText().toString();
            streamPublish.IsEnableChat = EnableChat;
            // Notify on is sent as 0 and off as -1, the same values the notify icon's tag uses.
            streamPublish.NotifiStatus = WorkingSession.getInstance().IsPublishSendFollowerNotify ? 0 : -1;
            WorkingSession.getInstance().MyLiveStream = streamPublish;

            //force finish progress bar dialog
            WorkingSession.getInstance().DismissProgressBox(PrePublish.this);

            //publish stream
            Intent intent = new Intent(PrePublish.this, PublishStream.class);
            // The same extras as the resume button. They are read here, before ResetToDefault
            // clears the static camera id and rotation.
            intent.putExtra("CAMERA-ID", currentCameraId);
            intent.putExtra("CAMERA-ROTATION", takePictureRotation);
            intent.putExtra("POST-FACEBOOK", FacebookPost);
            intent.putExtra("POST-TWITTER", TwitterPost);
            intent.putExtra("NOTIFY-FOLLOWER", WorkingSession.getInstance().IsPublishSendFollowerNotify);
            intent.putExtra("ENABLE-CHAT", EnableChat);
            intent.putExtra("MUST-BE-ROTATED", takePictureRotation == 0 || takePictureRotation == 180);
            startActivity(intent);

            //Reset
            ResetToDefault();

            // The screen closes after publishing has started, with the static choices already
            // reset.
            finish();

        }
    };



    /**
     * Decodes the JPEG, turns it upright, saves a full copy and a cropped copy to app files, and
     * then sets streamImageBase64 to the cropped copy's Base64 text. Any exception stores "-1"
     * instead, which also ends the registration thread's wait.
     */
    private class SavePictureToFileThread extends Thread {
        public TakePictureInfo InputData;

        public void run() {
            Log.d(TAG, "[SavePictureToFileAsync] ");

            try {
                Bitmap imageBitmap = BitmapFactory.decodeByteArray(InputData.JpegData, 0, InputData.JpegData.length);
                // A portrait rotation with a bitmap wider than it is tall is turned 90 degrees;
                // for example, 1280x720 becomes 720x1280. The source is recycled once the rotated
                // copy exists.
                if ((takePictureRotation == 90 || takePictureRotation == 270) && imageBitmap.getWidth() > imageBitmap.getHeight()) {
                    Bitmap tmpBitmap = RotateBitmap(imageBitmap, 90);
                    imageBitmap.recycle();
                    imageBitmap = tmpBitmap;
                }
                // Camera id 1 in a portrait rotation gets a further half turn.
                if (currentCameraId == 1 && (takePictureRotation == 90 || takePictureRotation == 270)) {
                    Bitmap rotBitmap = RotateBitmap(imageBitmap, 180);
                    imageBitmap.recycle();
                    imageBitmap = rotBitmap;
                }

                // crop the middle third of the picture
                int widthB2 =imageBitmap.getWidth();
                // For example, a 720x1280 bitmap gives a 720x426 crop starting at y = 426.
                int heightB2 = imageBitmap.getHeight()/3;
                Bitmap scaleBitmap = null;
                scaleBitmap = Bitmap.createBitmap(imageBitmap, 0,heightB2, widthB2, heightB2);

                // The full picture is saved at quality 50 and the crop at 70, and both are written
                // before either bitmap is recycled.
                SaveBitmap(imageBitmap, "stream-preview.jpg", 50);
                SaveBitmap(scaleBitmap, "stream-preview-cropped.jpg", 70);

                scaleBitmap.recycle();
                imageBitmap.recycle();
                // Set last, after both files are written, because the registration thread starts
                // using the image as soon as this field is non-null.
                streamImageBase64 = GetImageBase64("stream-preview-cropped.jpg");
            } catch (Exception ex) {
                Log.e(TAG, "[SavePictureToFileAsync] " + ex.getMessage());
                ex.printStackTrace();
                streamImageBase64 = "-1";
            }

        }

        /**
         * Returns a new, filtered, rotated copy; a 90-degree turn swaps width and height. The
         * source is left for the caller to recycle.
         */
        public Bitmap RotateBitmap(Bitmap source, float angle) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            matrix = null;
            return rotatedBitmap;
        }

        /**
         * Scales the bitmap to fit inside toWidth by toHeight while keeping its aspect ratio,
         * using the smaller of the two ratios. For example, 1280x720 into 640x640 gives 640x360.
         */
        private Bitmap ScaleBitmap(Bitmap sourceBitmap, float toWidth, float toHeight) {
            Matrix m = new Matrix();
            m.setRectToRect(new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), new RectF(0, 0, toWidth, toHeight), Matrix.ScaleToFit.CENTER);
            return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
        }

        /**
         * Writes the bitmap as JPEG to app-private storage, replacing any file with that name, and
         * returns false if opening, compressing or closing throws.
         */
        private boolean SaveBitmap(Bitmap bmp, String fileName, int quality) {
            boolean result = true;
            try {
                FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.close();
                bmp = null;
            } catch (Exception ex) {
                Log.e(TAG, "[SaveBitmap] Exception: " + ex.getMessage());
                ex.printStackTrace();
                result = false;
            }

            return result;
        }

    }

}
