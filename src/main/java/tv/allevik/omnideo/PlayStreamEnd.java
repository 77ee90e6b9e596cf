/*
 * Shows the end-of-stream screen for the stream held in WorkingSession.MyPlayingStream, where the
 * viewer can follow the publisher, like the stream and post a closing comment. onCreate picks one
 * of two layouts, depending on whether the logged member's social network is listed for the
 * stream. It then seeds the follow and like flags from the stream and wires the controls. Follow
 * and like clicks run a DataCenter call in a background AsyncTask, then refresh the matching icon
 * from the shared flag field. Closing or sending a comment ends the activity with result 100, or
 * with 200 when PostComment returns a non-empty string.
 */
package tv.allevik.omnideo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import logger.Log;

import tv.allevik.omnideo.DTO.CommentInSocial;
import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.base.FullScreenActivity;

public class PlayStreamEnd extends FullScreenActivity {
    private final String TAG = "PlayStreamEnd";
    private static boolean hasBeenRotated = false;

    /**
     * Current follow state of the publisher for the logged member; the follow task writes it in
     * its background step and the UI thread reads it to pick the icon.
     */
    private boolean flagFollow;
    /**
     * Current like state of the stream, shared between the like task's background step and the UI
     * thread in the same way as flagFollow.
     */
    private boolean flagLike;
    private DataCenter dataCenter;
    private ImageView imgFollow;
    private ImageView imgLike;
    private EditText edtMessage;

    public PlayStreamEnd()
    {
        super();
        Log.d(TAG, "[ctor]...");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[onCreate]...");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playstream_end);
        // isPost becomes true when any entry of the stream's ListSocialNetWork equals the logged
        // member's SocialNetworkType; e.g. a list holding "facebook" and "twitter", with a member
        // on "twitter", keeps the playstream_end layout.
        boolean isPost = false;
        if (WorkingSession.getInstance().MyPlayingStream != null && WorkingSession.getInstance().MyPlayingStream.ListSocialNetWork != null) {
            for (String s : WorkingSession.getInstance().MyPlayingStream.ListSocialNetWork) {
                if (s.equals(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType))
                    isPost = true;
            }
        }

        // Otherwise the no-post layout replaces it, so the message field and send button may be
        // absent and are null-checked below.
        if (isPost == false)
            setContentView(R.layout.playstream_end_no_post);

        dataCenter = new DataCenter(getString(R.string.data_ws));

        // With no playing stream both flags keep their default false, so both icons start
        // inactive.
        if(WorkingSession.getInstance().MyPlayingStream != null){
            // Only a value of exactly 1 counts as following or liking; any other value leaves the
            // flag false.
            flagFollow = WorkingSession.getInstance().MyPlayingStream.UserFollow == 1;
            flagLike = WorkingSession.getInstance().MyPlayingStream.UserLike == 1;
        }

        LinearLayout playstream_end_close = (LinearLayout) findViewById(R.id.playstream_end_close);
        playstream_end_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the stream ID in the session before handing result 100 back to the
                // caller.
                WorkingSession.getInstance().StreamIdFromStreamOver = WorkingSession.getInstance().MyPlayingStream.ID;
                PlayStreamEnd.this.setResult(100);
                PlayStreamEnd.this.finish();
            }
        });

        edtMessage = (EditText) findViewById(R.id.playstream_end_edt_msg);
        Button btnSend = (Button) findViewById(R.id.playstream_end_btn_send);

        imgFollow = (ImageView) findViewById(R.id.playstream_end_img_follow);
        // Unlike the message views, the follow and like images are used without a null check.
        if (flagFollow)
            imgFollow.setImageDrawable(getResources().getDrawable(R.drawable.ico_follow2_active));
        else
            imgFollow.setImageDrawable(getResources().getDrawable(R.drawable.ico_follow2));
        imgFollow.setOnClickListener(btnFollowClicked);

        imgLike = (ImageView) findViewById(R.id.playstream_end_img_like);
        if (flagLike)
            imgLike.setImageDrawable(getResources().getDrawable(R.drawable.ico_love3_active));
        else
            imgLike.setImageDrawable(getResources().getDrawable(R.drawable.ico_love3));
        imgLike.setOnClickListener(btnLikeClicked);

        if (edtMessage != null) {
            edtMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Accepts either the app-defined playstream_kb_send action ID or the standard
                    // IME send action; returning true consumes the event, and any other action
                    // returns false for default handling.
                    if( (actionId == getResources().getInteger(R.integer.playstream_kb_send)) ||
                            (actionId == EditorInfo.IME_ACTION_SEND)) {
                        HideKeyboard();
                        // The text is read before the field is cleared, so the cleared field does
                        // not affect the message that is posted.
                        String msg = edtMessage.getText().toString();
                        edtMessage.setText("");
                        PostCommentThenFinish(msg);
                        return true;
                    }
                    return false;
                }
            });
        }

        if (btnSend != null) {
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the keyboard path, the send button also stores the stream ID in
                    // StreamIdFromStreamOver before posting.
                    WorkingSession.getInstance().StreamIdFromStreamOver = WorkingSession.getInstance().MyPlayingStream.ID;
                    HideKeyboard();
                    String msg = edtMessage.getText().toString();
                    edtMessage.setText("");
                    PostCommentThenFinish(msg);
                }
            });
        }
    }

    /**
     * Builds a CommentInSocial from the message and the IDs held in WorkingSession, posts it
     * through DataCenter within this call, and finishes the activity either way, so the caller
     * learns the outcome only from the result code.
     */
    private void PostCommentThenFinish(String msg) {
        CommentInSocial comment = new CommentInSocial();
        comment.Message = msg;
        comment.MemberID = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID;
        comment.PostMessageID = WorkingSession.getInstance().MyPlayingStream.PostInfo.ID;
        comment.SocialNickID = WorkingSession.getInstance().MemberTemp.SocialNickID;

        String res = dataCenter.PostComment(comment);
        // A null or empty response counts as failure and yields 100; any non-empty string yields
        // 200.
        if (res == null || res.length() <= 0) {
            Log.e(TAG, "[PostCommentThenFinish] Unable to post comment: " + res);
            setResult(100);
        } else {
            setResult(200);
        }

        finish();
    }

    /**
     * Toggles following of the stream's publisher (UserInfo.ID), not of the stream itself.
     */
    private View.OnClickListener btnFollowClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... param) {
                    // A positive DoAction result means the request took effect; for follow, the
                    // flag is set directly from that outcome.
                    if (flagFollow == false) {
                        int res =dataCenter.DoAction(
                                WorkingSession.getInstance().MyPlayingStream.UserInfo.ID,
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                DoActionEnum.Follow);
                        flagFollow = res > 0;
                    }
                    else {
                        int res = dataCenter.DoAction
                                (WorkingSession.getInstance().MyPlayingStream.UserInfo.ID,
                                        WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                        DoActionEnum.UnFollow);
                        // For unfollow the flag clears only on a positive result, so a failed call
                        // leaves the member shown as following.
                        flagFollow = !(res > 0);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void isSuccess) {
                    if(flagFollow)
                        imgFollow.setImageDrawable(getResources().getDrawable(R.drawable.ico_follow2_active));
                    else
                        imgFollow.setImageDrawable(getResources().getDrawable(R.drawable.ico_follow2));
                }
            }.execute();
        }
    };

    /**
     * Same toggle pattern as follow, but it acts on the stream's own ID with Like and UnLike.
     */
    private View.OnClickListener btnLikeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... param) {
                    if (flagLike == false) {
                        int res =dataCenter.DoAction(
                                WorkingSession.getInstance().MyPlayingStream.ID,
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                DoActionEnum.Like);
                        flagLike = res > 0;
                    }
                    else {
                        int res = dataCenter.DoAction(
                                WorkingSession.getInstance().MyPlayingStream.ID,
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                DoActionEnum.UnLike);
                        flagLike = !(res > 0);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void isSuccess) {
                    if(flagLike)
                        imgLike.setImageDrawable(getResources().getDrawable(R.drawable.ico_love3_active));
                    else
                        imgLike.setImageDrawable(getResources().getDrawable(R.drawable.ico_love3));
                }
            }.execute();
        }
    };

    /**
     * Does nothing when the message field is absent; HIDE_NOT_ALWAYS keeps the keyboard up if the
     * user opened it explicitly.
     */
    private void HideKeyboard() {
        if (edtMessage != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtMessage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
