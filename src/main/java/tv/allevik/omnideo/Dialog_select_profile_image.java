/*
 * An activity that shows a button for each linked Facebook or Twitter account returned by
 * DataCenter.GetListSocialNetWork for the logged-in member. Tapping a button returns result code
 * 100 (Facebook) or 101 (Twitter) with the launching intent, then finishes. The network list is
 * fetched synchronously inside onCreate.
 */
package tv.allevik.omnideo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.List;

import tv.allevik.omnideo.DTO.SocialNick;
import tv.allevik.omnideo.base.FullScreenActivity;

public class Dialog_select_profile_image extends FullScreenActivity {

	private Button btn_facebook, btn_twitter;
	private DataCenter dataCenter;
	private List<SocialNick> listsocial;

	/**
	 * The caller tells which image source was chosen by these result codes alone.
	 */
	private final int facebookcode = 100, twittercode = 101;

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		setContentView(R.layout.dialog_select_profile_image);

		dataCenter = new DataCenter(getString(R.string.data_ws));

		listsocial = dataCenter.GetListSocialNetWork(WorkingSession
				.getInstance().LoggedMember.SocialNetworkInfo.ID);
		// A repeated network type finds the same button again and only replaces its listener; any
		// other type shows no button.
		for (SocialNick item : listsocial) {

			if (item.SocialNetworkType.equalsIgnoreCase("facebook")) {

				btn_facebook = (Button) findViewById(R.id.setting_btn_usefacebookimage);
				btn_facebook.setVisibility(View.VISIBLE);
				btn_facebook.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent i = getIntent();
						setResult(facebookcode, i);
						finish();
					}
				});

			} else if (item.SocialNetworkType.equalsIgnoreCase("twitter")) {

				btn_twitter = (Button) findViewById(R.id.setting_btn_usetwitterimage);
				btn_twitter.setVisibility(View.VISIBLE);
				btn_twitter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent i = getIntent();
						setResult(twittercode, i);
						finish();
					}
				});
			}
		}

	}

}
