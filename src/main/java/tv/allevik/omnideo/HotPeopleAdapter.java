/*
 * Binds ResponeStreampublish rows to list-item views for the hot people list and asks the owning
 * fragment for the next page when the last row is drawn. setData fills name, location, title, like
 * count and avatar. It picks colours, icons and visibility by whether PublishStatus equals
 * "Publishing", ignoring case, and wires the follow toggle and the live-stream tap. Follow changes
 * and stream lookups call DataCenter and act on its return value directly, writing IsFollow back
 * to the row item so reused views redraw the right state. pagenum starts at 1, grows by one per
 * load-more and can be reset by the owner through setpagenum.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.ResponeStreampublish;

public class HotPeopleAdapter extends ArrayAdapter<ResponeStreampublish> {
	private String				TAG				= "HotPeopleAdapter";
	private List<ResponeStreampublish>	list;
	private Activity			theOwner;
	private int					ResourceNormalItemId;
	private DataCenter			dataCenter;
	/**
	 * Holds the last page requested, so the first load-more asks for page 2.
	 */
	private int					pagenum			= 1;
	private Fragment			fragment;
	
	public HotPeopleAdapter(Activity _context, int _resourceNormalItemId, List<ResponeStreampublish> _listDown, Fragment _fragment) {
		super(_context, _resourceNormalItemId, _listDown);
		theOwner = _context;
		list = _listDown;
		ResourceNormalItemId = _resourceNormalItemId;
		dataCenter = new DataCenter(_context.getString(R.string.data_ws));
		fragment = _fragment;
	}
	
	public void setpagenum(int _pagenum) {
		pagenum = _pagenum;
	}
	
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		// An out-of-range index returns the recycled view unchanged, which may be null.
		if (getCount() <= index) {
			return convertView;
		}
		Log.d(TAG, "index view:" + String.valueOf(index));
		ResponeStreampublish item = getItem(index);
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = null;
		// Recycled views keep their old state, so setData must reset every field and listener it
		// touches.
		if (convertView == null) {
			view = inflater.inflate(ResourceNormalItemId, parent, false);
		} else {
			view = convertView;
		}
		setData(view, item);
		// load more data
		if (getCount() > 0) {
			// Loads more only when the last row is bound and the fragment's class is exactly
			// HotPeopleFragment. For example, with 10 rows and TotalRow 25, index 9 passes because
			// 24 > 9, so pagenum goes from 1 to 2 and LoadMoreData(2, ...) runs. With TotalRow 10,
			// 9 > 9 fails and nothing loads.
			if (index == getCount() - 1 && fragment.getClass() == HotPeopleFragment.class) {
				if (((HotPeopleFragment) fragment).TotalRow() - 1 > index) {
					// While the fragment reports a refresh, this returns early and leaves pagenum
					// unchanged, so the page is requested again on a later bind.
					if (((HotPeopleFragment) fragment).isRefressData()) {
						return view;
					}
					pagenum = pagenum + 1;
					((HotPeopleFragment) fragment).LoadMoreData(pagenum, WatchReplayFragment.DOWNLOAD_MAX_ITEM, 0);
				}
			}
		}
		return view;
	}
	
	private void setData(View view, final ResponeStreampublish itemData) {
		TextView txtview = null;
		txtview = (TextView) view.findViewById(R.id.item_lview_hotpeople_tvname);
		if (txtview != null) {
			txtview.setText("" + itemData.Username);
			// An IsBlock value above 0 greys the name.
			if (itemData.IsBlock > 0) {
				txtview.setTextColor(Color.GRAY);
			} else {
				txtview.setTextColor(Color.parseColor("#212121"));
			}
		}
		
		txtview = (TextView) view.findViewById(R.id.item_lview_hotpeople_tvlocation);
		if (txtview != null) {
			if (itemData.LocationName != null) {
				txtview.setText("" + itemData.LocationName);
			} else {
				txtview.setText("");
			}
		}
		
		txtview = (TextView) view.findViewById(R.id.item_lview_hotpeople_tvwhathappen);
		if (txtview != null) {
			if (itemData.Title != null) {
				txtview.setText("" + itemData.Title);
			} else {
				txtview.setText("");
			}
		}
		
		ImageView imageLove = (ImageView) view.findViewById(R.id.item_lview_hotpeople_imglove);
		if (itemData.PublishStatus != null && itemData.PublishStatus.equalsIgnoreCase("Publishing")) {
			imageLove.setBackgroundResource(R.drawable.ico_love4_live);
		} else {
			imageLove.setBackgroundResource(R.drawable.ico_love4_offline);
		}
		
		// Unlike the views above, this one and the love icon, follow area, avatar background and
		// stream-info layouts are used without null checks, so the item layout must provide them.
		txtview = (TextView) view.findViewById(R.id.item_lview_hotpeople_tvtotallike);
		txtview.setText("" + itemData.TotalLike);
		if (itemData.PublishStatus != null && itemData.PublishStatus.equalsIgnoreCase("Publishing")) {
			txtview.setTextColor(Color.parseColor("#00c5c3"));
		} else {
			txtview.setTextColor(Color.parseColor("#000000"));
		}
		
		final ImageView btnfollow = (ImageView) view.findViewById(R.id.item_lview_hotpeople_btnfollow);
		if (btnfollow != null) {
			btnfollow.setVisibility(View.VISIBLE);
			if (itemData.IsFollow == 1) {
				btnfollow.setBackgroundResource(R.drawable.ico_unfollow3);
				btnfollow.setTag("yes");
			} else {
				btnfollow.setBackgroundResource(R.drawable.ico_follow3);
				btnfollow.setTag("no");
				// Any IsFollow other than 1 becomes 0. The logged-in member's own row hides the
				// button with INVISIBLE, which keeps its space.
				itemData.IsFollow = 0;
				if (itemData.MemberID == WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID) {
					btnfollow.setVisibility(View.INVISIBLE);
				}
			}
			
		}
		
		LinearLayout ln_btnfollow = (LinearLayout) view.findViewById(R.id.hot_people_ln_btnfollow);
		ln_btnfollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Member following = ResponeStreampublish.ConvertToStreamPublic(itemData).UserInfo;
				// The button's tag ("yes"/"no") holds the follow state. The icon flips before
				// DoAction runs, and if the call fails, the icon and IsFollow are put back.
				if (btnfollow.getTag().toString().equalsIgnoreCase("yes")) {
					btnfollow.setBackgroundResource(R.drawable.ico_follow3);
					if (dataCenter.DoAction(following.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, DoActionEnum.UnFollow) > 0) {
						btnfollow.setTag("no");
						itemData.IsFollow = 0;
						Toast.makeText(getContext(), "Not Following", Toast.LENGTH_SHORT).show();
					} else {
						btnfollow.setBackgroundResource(R.drawable.ico_unfollow3);
						itemData.IsFollow = 1;
					}
				} else {
					btnfollow.setBackgroundResource(R.drawable.ico_unfollow3);
					int result = dataCenter.DoAction(following.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, DoActionEnum.Follow);
					// For follow, -3 counts as success as well as positive results, while unfollow
					// accepts only positive results.
					if (result > 0 || result == -3) {
						btnfollow.setTag("yes");
						itemData.IsFollow = 1;
						Toast.makeText(getContext(), "Following", Toast.LENGTH_SHORT).show();
					} else {
						btnfollow.setBackgroundResource(R.drawable.ico_follow3);
						itemData.IsFollow = 0;
					}
				}
			}
		});
		
		ImageView iconAvatar = null;
		iconAvatar = (ImageView) view.findViewById(R.id.item_listview_searchpeople_imageavatar);
		if (iconAvatar != null) {
			// The avatar is handed to the shared LazyImageLoader only when the image view exists.
			WorkingSession.getInstance().LazyImageLoader.DisplayImage(itemData.ProfileImage, iconAvatar);
		}
		
		LinearLayout lnbackgroundAvatar = null;
		lnbackgroundAvatar = (LinearLayout) view.findViewById(R.id.item_listview_searchpeople_lnbackgroundavatar);
		if (itemData.PublishStatus != null && itemData.PublishStatus.equalsIgnoreCase("Publishing")) {
			lnbackgroundAvatar.setBackgroundResource(R.drawable.bg_circle_avatar_blue);
		} else {
			lnbackgroundAvatar.setBackgroundResource(R.drawable.bg_circle_avatar);
		}
		
		LinearLayout lninfostream = null;
		lninfostream = (LinearLayout) view.findViewById(R.id.item_lview_hotpeople_lninfostream);
		if (itemData.PublishStatus != null && itemData.PublishStatus.equalsIgnoreCase("Publishing")) {
			lninfostream.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps row heights equal for live and offline members.
			lninfostream.setVisibility(View.INVISIBLE);
		}
		
		lninfostream.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The live status is checked again at click time. Fresh stream info is fetched,
				// stored as MyPlayingStream, and PlayStreamVP is opened with MUST-BE-ROTATED set
				// true when IsVideoPortrait is 0. A null lookup does nothing.
				if (itemData.PublishStatus != null && itemData.PublishStatus.equalsIgnoreCase("Publishing")) {
					ResponeStreampublish streamInfo = dataCenter.GetStreamInfo(itemData.PublishID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
					if (streamInfo != null) {
						WorkingSession.getInstance().MyPlayingStream = ResponeStreampublish.ConvertToStreamPublic(streamInfo);
						Intent intent = new Intent(theOwner, PlayStreamVP.class);
						intent.putExtra("MUST-BE-ROTATED", (WorkingSession.getInstance().MyPlayingStream.IsVideoPortrait == 0));
						theOwner.startActivity(intent);
					}
				}
			}
		});
	}
}
