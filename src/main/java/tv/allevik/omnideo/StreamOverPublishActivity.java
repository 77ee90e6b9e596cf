/*
 * Runs the screen shown after a broadcast ends, where the user can post a final message and decide
 * whether the replay is kept. SetUI wires the close button, the send button and the replay toggle,
 * and SetData then creates the DataCenter. Send posts the comment on a background task and
 * finishes with result 200 on a non-empty response, or 100 otherwise. Close finishes with 100. The
 * replay choice lives as the tag "1" or "0" on ck_replay, and onDestroy reads it and sends
 * SetStreamShare in the background, so the share setting is sent however the screen closes.
 */
package tv.allevik.omnideo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import logger.Log;

import tv.allevik.omnideo.DTO.CommentInSocial;
import tv.allevik.omnideo.base.FullScreenActivity;

public class StreamOverPublishActivity extends FullScreenActivity {
    private final String TAG = "StreamOverPublish";
    private Button btnSend;
    private EditText edtMessage;
    private LinearLayout btnClose;
    private LinearLayout ck_replay;
    private ImageView imgcheck;
    private DataCenter dataCenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[onCreate] ...");
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.streamover_publish_activity);
        // Keeps the soft keyboard from opening on its own when the message box appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        SetUI();
        SetData();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "[onPause] ...");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "[onResume] ...");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "[onDestroy] ...");
        super.onDestroy();

        // The tag is read on the UI thread before the task starts, so the background work receives
        // only a boolean.
        final boolean saveReplay = ck_replay.getTag().toString().equalsIgnoreCase("1");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... Params) {
                PostSaveStream(saveReplay);
                return null;
            }
        }.execute();
    }

    private void SetUI() {
        btnClose = (LinearLayout) this.findViewById(R.id.publish_streamover_btnclose);
        btnClose.setOnClickListener(btn_close_click);

        btnSend = (Button) this.findViewById(R.id.publish_streamover_btnsend);
        btnSend.setOnClickListener(btn_send_click);

        edtMessage = (EditText) this.findViewById(R.id.publish_streamover_edtfinalpost);

        ck_replay = (LinearLayout) this.findViewById(R.id.publish_streamover_cksavestream);
        // The default of "1" keeps the replay unless the user unticks the box.
        ck_replay.setTag("1");
        ck_replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ck_replay.getTag().toString().equalsIgnoreCase("1")) {
                    imgcheck.setImageResource(R.drawable.replay_uncheck);
                    ck_replay.setTag("0");
                } else {
                    imgcheck.setImageResource(R.drawable.replay_check);
                    ck_replay.setTag("1");
                }
            }
        });
        // The toggle listener reads imgcheck only when clicked, which happens after this
        // assignment has run.
        imgcheck = (ImageView) findViewById(R.id.publish_streamover_imgcheck);
    }

    private void SetData() {
        dataCenter = new DataCenter(getString(R.string.data_ws));
    }

    private View.OnClickListener btn_close_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            // Result 100 means the screen closed without a posted comment. Result 200 is set only
            // after a successful post.
            setResult(100);
            finish();
        }
    };

    private View.OnClickListener btn_send_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();

            // get text
            String text = edtMessage.getText().toString();
            // An empty or whitespace-only message is ignored, and the screen stays open.
            if (text.trim().length() == 0) {
                return;
            }
            PostCommentThenFinish(text);
        }
    };

    /**
     * Set before the request starts and cleared in onPostExecute, so repeated taps on send are
     * ignored while a post is in flight.
     */
    private boolean isPosting = false;

    private void PostCommentThenFinish(String str) {
        if (isPosting) {
            return;
        }
        isPosting = true;

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                Log.d(TAG, "[PostCommentThenFinish] " + params[0]);
                CommentInSocial comment = new CommentInSocial();
                comment.Message = params[0];
                comment.MemberID = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID;
                // The comment is attached to the post of the live stream held in WorkingSession.
                comment.PostMessageID = WorkingSession.getInstance().MyLiveStream.PostInfo.ID;
                comment.SocialNickID = WorkingSession.getInstance().MemberTemp.SocialNickID;
                return dataCenter.PostComment(comment);
            }

            @Override
            protected void onPostExecute(String result) {
                isPosting = false;

                Log.d(TAG, "[PostCommentThenFinish] Result: " + result);
                // Any non-empty response counts as success. A null or empty response still
                // finishes the screen, with result 100.
                if (result != null && result.length() > 0) {
                    setResult(200);
                }
                else {
                    Log.e(TAG, "[PostCommentThenFinish] Unable to post comment: " + result);
                    setResult(100);
                }
                finish();
            }
        }.execute(str);
    }

    private void hideKeyboard() {
        if (edtMessage != null) {
            InputMethodManager iMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            iMgr.hideSoftInputFromWindow(edtMessage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Sends share flag 1 when the replay is kept and 0 otherwise, then logs the service result.
     */
    private void PostSaveStream(boolean saveReplay) {
        if (saveReplay) {
            Log.d(TAG, "Set stream publish result: " + dataCenter.SetStreamShare(WorkingSession.getInstance().MyLiveStream.ID, 1));
        } else {
            Log.d(TAG, "Set stream private result: " + dataCenter.SetStreamShare(WorkingSession.getInstance().MyLiveStream.ID, 0));
        }
    }
}
