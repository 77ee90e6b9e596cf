/*
 * A dialog that composes an invitation to watch the current stream and sends it to the server.
 * onCreate pre-fills the message from the logged-in member's first name and the title of
 * MyPlayingStream when the owner is PlayStreamVP, or of MyLiveStream when the owner is
 * PublishStream. Submit builds an Invite, sends it with DataCenter.InviteAll in the background,
 * and dismisses immediately.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import logger.Log;

import tv.allevik.omnideo.DTO.Invite;

public class Dialog_inviteAll extends Dialog {

	private String TAG = "Dialog_inviteAll";
	private Button btn_submit;
	private LinearLayout btnclocse;
	private EditText edt_invite_content;
	private Activity theOwner;

	private DataCenter dataCenter;

	public Dialog_inviteAll(Activity owner, int theme) {
		super(owner, theme);
		theOwner = owner;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_invite_all);

		dataCenter = new DataCenter(theOwner.getString(R.string.data_ws));

		btnclocse = (LinearLayout) findViewById(R.id.dialog_invite_ln_close);
		btnclocse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btn_submit = (Button) findViewById(R.id.dialog_invite_btn_submit);
		btn_submit.setOnClickListener(submit_click);

		edt_invite_content = (EditText) findViewById(R.id.dialog_invite_edt_invite_content);
		edt_invite_content.requestFocus();
		// The first name is the text before the first space; a UserName with no spaces is used
		// whole.
		String splitString[] = WorkingSession.getInstance().LoggedMember
				.UserName.split(" ");
		String firstname = splitString[0];

		if (theOwner instanceof PlayStreamVP) {
			String username = WorkingSession.getInstance().MyPlayingStream.UserInfo
					.Username;
			String title = WorkingSession.getInstance().MyPlayingStream.PostInfo
					.Title;
			// A null title becomes empty, so the message never shows "null".
			if (title == null) {
				title = "";
			}

			edt_invite_content.setText(firstname + " wants you to watch "
					+ title + " by " + username);
		} else if (theOwner instanceof PublishStream) {
			String title = WorkingSession.getInstance().MyLiveStream.PostInfo
					.Title;
			if (title == null) {
				title = "";
			}

			edt_invite_content.setText(firstname + " wants you to watch "
					+ title);
		} else {
			edt_invite_content.setText("");
		}
	}

	private View.OnClickListener submit_click = new View.OnClickListener() {
		public void onClick(View v) {

			final String message = edt_invite_content.getText().toString();
			// An empty message sends nothing and keeps the dialog open.
			if (message.length() == 0) {
				return;
			}

			final Invite invite = new Invite();
			invite.Message = message;
			invite.PublisherID = WorkingSession.getInstance().LoggedMember
					.SocialNetworkInfo.ID;

			// For any other owner type, StreamID keeps the Invite's default value.
			if (theOwner instanceof PublishStream) {
				invite.StreamID = WorkingSession.getInstance().MyLiveStream.ID;
			} else if (theOwner instanceof PlayStreamVP) {
				invite.StreamID = WorkingSession.getInstance().MyPlayingStream.ID;
			}
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					// A result above 0 counts as success, and either outcome is only logged.
					int result = dataCenter.InviteAll(invite);
					if (result > 0) {
						Log.d(TAG, "invite all success");
					} else {

						Log.d(TAG, "invite all failed");
					}

					return null;
				}

			}.execute();

			// Closes without waiting for the background send to finish.
			dismiss();

		}
	};

}
