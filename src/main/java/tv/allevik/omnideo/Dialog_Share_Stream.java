/*
 * A dialog showing one selected stream's category, title, location and rounded cover image, with
 * buttons to delete it, share a link, play it, and switch it between private and public sharing.
 * Callers must call setSelectedStream and setScreentype before the dialog is first shown, because
 * onCreate reads both through SetUI and SetData. The private and public rows keep their checked
 * state in view tags ("0" unchecked, "1" checked). A row's tag and ShareType change only after
 * DataCenter.SetStreamShare returns a non-negative result. Network calls run in AsyncTasks, and a
 * successful delete sets a flag that the owner can read after dismissal.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import logger.Log;

import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.StreamPublish;

public class Dialog_Share_Stream extends Dialog {

	/**
	 * Tag passed to the delete and share-type log calls; the share handler logs under its own
	 * fixed tags.
	 */
	private final String TAG = "Dialog_Share_Stream";
	private Activity theowner = null;

	private LinearLayout btn_close;
	private TextView tv_location, tv_category, tv_title;
	private ImageView img_streamcover, img_ckb_private, img_ckb_public;
	private LinearLayout ln_privateandpublic, ln_ckb_private, ln_ckb_public;
	private Button btn_download, btn_sharelink, btn_play, btn_delete;
	private StreamPublish streamPublish_selected;
	private DataCenter dataCenter;
	/**
	 * Becomes true only when DeleteStream returns a non-negative result, just before the dialog
	 * dismisses itself.
	 */
	private boolean isdelete = false;

	private String screentype;
	/**
	 * 0 means private and 1 means public. SetData sets it from IsPublicShare, and a toggle changes
	 * it only after the server accepts the change.
	 */
	private int ShareType;

	/**
	 * Lets the owner tell, after dismissal, whether the dialog closed because the stream was
	 * deleted.
	 */
	public boolean getIsdeleteStream() {

		return isdelete;
	}

	public int getShareType() {

		return ShareType;
	}

	/**
	 * Set the StreamPublish shown by this dialog
	 * 
	 * @param stream
	 */

	public void setSelectedStream(StreamPublish stream) {

		// Must be set before the dialog is first shown, because SetData dereferences it in
		// onCreate.
		streamPublish_selected = stream;
	}

	public void setScreentype(String type) {

		// Matched case-insensitively against "favorites", "watched" and "shared"; a null value
		// throws in SetUI.
		screentype = type;
	}

	public Dialog_Share_Stream(Activity owner, int theme) {
		super(owner, theme);
		this.theowner = owner;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share_stream_favorites);

		// SetUI must run first, because SetData writes into the views it finds.
		SetUI();
		SetData();
	}

	private void SetUI() {

		tv_location = (TextView) findViewById(R.id.dialog_sharestream_tvlocation);
		tv_category = (TextView) findViewById(R.id.dialog_sharestream_tvcategory);
		tv_title = (TextView) findViewById(R.id.dialog_sharestream_tvtitle);
		img_streamcover = (ImageView) findViewById(R.id.dialog_sharestream_imageAvatarRectangle);
		img_ckb_private = (ImageView) findViewById(R.id.dialog_sharestream_image_privatevideo);
		img_ckb_public = (ImageView) findViewById(R.id.dialog_sharestream_image_publicvideo);

		ln_privateandpublic = (LinearLayout) findViewById(R.id.dialog_sharestream_ln_privateandpublic);

		ln_ckb_private = (LinearLayout) findViewById(R.id.dialog_sharestream_ck_privatevideo);
		// Both rows start unchecked here; SetData then marks exactly one of them "1".
		ln_ckb_private.setTag("0");
		ln_ckb_private.setOnClickListener(btn_private_click);

		ln_ckb_public = (LinearLayout) findViewById(R.id.dialog_sharestream_ck_publicvideo);
		ln_ckb_public.setTag("0");
		ln_ckb_public.setOnClickListener(btn_public_click);

		btn_close = (LinearLayout) findViewById(R.id.dialog_sharestream_btnclose);
		btn_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btn_delete = (Button) findViewById(R.id.dialog_sharestream_btndelete);
		btn_delete.setOnClickListener(btn_delete_click);

		btn_download = (Button) findViewById(R.id.dialog_sharestream_btndownload);
		btn_download.setOnClickListener(btn_download_click);
		// The download button is always hidden, and its listener has an empty body.
		btn_download.setVisibility(View.GONE);

		btn_sharelink = (Button) findViewById(R.id.dialog_sharestream_btnsharelink);
		btn_sharelink.setOnClickListener(btn_sharelink_click);

		btn_play = (Button) findViewById(R.id.dialog_sharestream_btnplay);
		btn_play.setOnClickListener(btn_play_click);

		// "favorites" and "watched" hide the privacy row and delete; "shared" shows them; any
		// other value keeps the layout's own visibility.
		if (screentype.equalsIgnoreCase("favorites")
				|| screentype.equalsIgnoreCase("watched")) {

			ln_privateandpublic.setVisibility(View.GONE);
			btn_delete.setVisibility(View.GONE);
		}
		if (screentype.equalsIgnoreCase("shared")) {

			ln_privateandpublic.setVisibility(View.VISIBLE);
			btn_delete.setVisibility(View.VISIBLE);
		}
	}

	private void SetData() {

		dataCenter = new DataCenter(theowner.getResources().getString(
				R.string.data_ws));

		// Concatenating with "" turns a null field into the text "null" instead of throwing;
		// PostInfo itself must be non-null.
		tv_category.setText("" + streamPublish_selected.Category);
		tv_title.setText("" + streamPublish_selected.PostInfo.Title);
		tv_location.setText("" + streamPublish_selected.LocationName);

		int cornerRadius = 0;
		// Only the "600" bucket (width 481–600 px) gets radius 10. For example, 540 px gives
		// radius 10, while 480 px or 1080 px gives 20.
		if (GetScreenSize().equalsIgnoreCase("600")) {

			cornerRadius = 10;
		} else {
			cornerRadius = 20;
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(cornerRadius)).cacheInMemory(
						true).build();

		ImageLoader.getInstance().displayImage(
				streamPublish_selected.ThumbImageUrl, img_streamcover, options);

		// Exactly one row starts checked, matching the stream's current share state.
		if (streamPublish_selected.IsPublicShare) {

			ln_ckb_public.setTag("1");
			img_ckb_public.setImageResource(R.drawable.replay_check);
			ShareType = 1;
		} else {

			ln_ckb_private.setTag("1");
			img_ckb_private.setImageResource(R.drawable.replay_check);
			ShareType = 0;
		}
	}

	/***
	 * Click event
	 ***/

	/** ** Click delet video ** */
	private View.OnClickListener btn_delete_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The Yes listener performs the delete, and the No listener only closes the
			// confirmation.
			WorkingSession.getInstance().ShowConfirmDialog(theowner,
					"Confirmation",
					"Are you sure you want to delete this stream?", "Yes",
					Delete_Strean_Yes_Click, "No", Delete_Strean_No_Click);
		}
	};

	// -------Delete this Stream yes-------\\

	private DialogInterface.OnClickListener Delete_Strean_Yes_Click = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			new AsyncTask<Void, Void, Integer>() {

				@Override
				protected Integer doInBackground(Void... params) {

					// Runs off the main thread; onPostExecute then runs on the main thread, where
					// it is safe to touch the dialog.
					return dataCenter
							.DeleteStream(streamPublish_selected.ID);
				}

				@Override
				protected void onPostExecute(Integer result) {

					super.onPostExecute(result);

					// A negative result counts as failure; it is only logged, and the dialog stays
					// open.
					if (result >= 0) {

						Log.d(TAG, "Delete Stream success");
						isdelete = true;
						dismiss();
					} else {

						Log.d(TAG, "Delete Stream failed");
					}
				}

			}.execute();
		}
	};

	// -------Delete this Stream No-------\\

	private DialogInterface.OnClickListener Delete_Strean_No_Click = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			dialog.dismiss();
		}
	};

	/** ** Click option private video ** */
	private View.OnClickListener btn_private_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Tapping the row that is already checked sends no request.
			if (ln_ckb_private.getTag().toString().equalsIgnoreCase("0")) {

				// apply call API setting private here -------
				new AsyncTask<Void, Void, Integer>() {

					@Override
					protected Integer doInBackground(Void... params) {

						return dataCenter.SetStreamShare(
								streamPublish_selected.ID, 0);
					}

					@Override
					protected void onPostExecute(Integer result) {

						super.onPostExecute(result);
						Log.d(TAG, "Set stream private result: " + result);

						// Any non-negative result counts as success; on failure the choice stays as
						// it was.
						if (result >= 0) {

							img_ckb_private.setImageResource(R.drawable.replay_check);
							ln_ckb_private.setTag("1");

							// Unchecks the public row so that only one option is ever marked.
							if (ln_ckb_public.getTag().toString().equalsIgnoreCase("1")) {

								img_ckb_public.setImageResource(R.drawable.replay_uncheck);
								ln_ckb_public.setTag("0");
							}

							ShareType = 0;
						}
					}

				}.execute();
			}
		}
	};

	/** ** Click option public video ** */
	private View.OnClickListener btn_public_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Mirrors the private handler: tapping an already-checked public row does nothing.
			if (ln_ckb_public.getTag().toString().equalsIgnoreCase("0")) {

				// apply call API setting public here -------
				new AsyncTask<Void, Void, Integer>() {

					@Override
					protected Integer doInBackground(Void... params) {

						return dataCenter.SetStreamShare(
								streamPublish_selected.ID, 1);
					}

					@Override
					protected void onPostExecute(Integer result) {

						super.onPostExecute(result);
						Log.d(TAG, "Set stream private reslt: " + result);

						// A negative result leaves both rows and ShareType unchanged.
						if (result >= 0) {

							img_ckb_public.setImageResource(R.drawable.replay_check);
							ln_ckb_public.setTag("1");

							if (ln_ckb_private.getTag().toString().equalsIgnoreCase("1")) {

								img_ckb_private.setImageResource(R.drawable.replay_uncheck);
								ln_ckb_private.setTag("0");
							}

							ShareType = 1;
						}
					}

				}.execute();
			}
		}
	};

	/** ** Click button download ** */
	private View.OnClickListener btn_download_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {}
	};

	/** ** Click button share ** */
	private View.OnClickListener btn_sharelink_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {

				// Builds a plain-text ACTION_SEND through a chooser; the text comes from
				// WorkingSession's MyPlayingStream, not from the selected stream.
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(android.content.Intent.ACTION_SEND);

				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						WorkingSession.getInstance().MyPlayingStream.MessageShare);
				theowner.startActivity(Intent.createChooser(sharingIntent,
						"Share via"));

				// add 1 count for share post here -------------------
				final int streamID = WorkingSession.getInstance().MyPlayingStream.ID;
				// The share action is recorded as soon as the chooser opens, whether or not the
				// user finishes sharing.
				new AsyncTask<Void, Void, Integer>() {

					@Override
					protected Integer doInBackground(Void... params) {

						return dataCenter.DoAction(streamID,
								WorkingSession.getInstance().LoggedMember
										.SocialNetworkInfo.ID, DoActionEnum.Share);
					}

					@Override
					protected void onPostExecute(Integer shared) {

						super.onPostExecute(shared);
						// The count result is only logged.
						Log.d("Share: ", "> 0 success else fail!" + shared);
					}

				}.execute();
			} catch (Exception e) {
				// Any exception while building or starting the share is only logged, and the
				// dialog stays open.
				Log.d("Share Intent: ", e.getMessage());
			}
		}
	};

	/** ** Click button play video ** */
	private View.OnClickListener btn_play_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// A stream still "Publishing" opens live playback without the "replay" extra;
			// otherwise the "shared" screen always replays, and other screens replay only public
			// streams or the member's own.
			if (streamPublish_selected.PublishStatus
					.equalsIgnoreCase("Publishing")) {
				Intent intent = new Intent(theowner, PlayStreamVP.class);
				// MUST-BE-ROTATED is true when MyPlayingStream.IsVideoPortrait is 0 and false for
				// any other value.
				intent
						.putExtra(
								"MUST-BE-ROTATED",
								WorkingSession.getInstance().MyPlayingStream.IsVideoPortrait == 0 ? true
										: false);
				theowner.startActivity(intent);
				dismiss();
			} else {
				if (screentype.equalsIgnoreCase("shared")) {

					Intent intent = new Intent(theowner, PlayStreamVP.class);
					intent.putExtra("replay", 1);
					intent
							.putExtra(
									"MUST-BE-ROTATED",
									WorkingSession.getInstance().MyPlayingStream.IsVideoPortrait == 0 ? true
											: false);
					theowner.startActivity(intent);
					dismiss();
				} else {

					// Compares the stream owner's ID with the logged-in member's social network
					// ID.
					if (streamPublish_selected.IsPublicShare
							|| (streamPublish_selected.UserInfo.ID == WorkingSession
									.getInstance().LoggedMember
									.SocialNetworkInfo.ID)) {

						Intent intent = new Intent(theowner,
								PlayStreamVP.class);
						intent.putExtra("replay", 1);
						intent
								.putExtra(
										"MUST-BE-ROTATED",
										WorkingSession.getInstance().MyPlayingStream.IsVideoPortrait == 0 ? true
												: false);
						theowner.startActivity(intent);
						dismiss();
					} else {

						// Shows the error dialog without dismissing this one.
						WorkingSession
								.getInstance()
								.ShowErrorDialog(theowner, "Restricted Error", "This video has been made private by the publisher.");
					}
				}
			}
		}
	};

	/**
	 * Buckets the display width in pixels into upper bounds: for example, 720 gives "720" and 1440
	 * gives "1200". SetData only checks for "600".
	 */
	private String GetScreenSize() {

		DisplayMetrics displaymetrics = theowner.getResources().getDisplayMetrics();

		int width = displaymetrics.widthPixels;
		if (width <= 480)
		{

			return "480";
		} else if (width <= 600)
		{

			return "600";
		} else if (width <= 720)
		{

			return "720";
		} else if (width <= 1080)
		{

			return "1080";
		}
		return "1200";
	}
}
