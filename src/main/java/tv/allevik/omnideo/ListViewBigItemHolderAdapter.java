/*
 * Binds StreamPublishHolder entries into a list, with each holder inflating, filling and caching
 * its own row view in its Layout field. getView records the row index on the holder, builds the
 * row through setData on first use, and tells the registered ItemActionListener whenever the last
 * row is requested. setData loads images through the shared WorkingSession lazy loader and fills
 * in status, counts, names and a favorite toggle from the holder's Data. Click handlers read the
 * listener when the click happens, so setItemActionListener can be called before or after rows are
 * built.
 */
package tv.allevik.omnideo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.StreamPublishHolder;

public class ListViewBigItemHolderAdapter extends ArrayAdapter<StreamPublishHolder>
{
	private String TAG = "ListViewBigItemHolderAdapter";
	private int PageSize = 0;
	/**
	 * Layout resource inflated for each new row; it is also handed to ArrayAdapter.
	 */
	private int ResourceID;


	/*
	 * CONSTRUCTOR
	 */

	public ListViewBigItemHolderAdapter(Context context, int resId, List<StreamPublishHolder> items, int pagesize)
	{
		super(context, resId, items);
		ResourceID = resId;
		PageSize = pagesize;
	}

	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------

	/************** LISTENER ************/

	public interface ItemActionListener
	{
		public void onLastItemReach(StreamPublishHolder item);

		public void onAvatarClick(StreamPublishHolder item);

		public boolean onFavoriteClick(StreamPublishHolder item);
	}

	/**
	 * Optional: every use checks for null, so rows still render and clicks do nothing when no
	 * listener is set.
	 */
	private ItemActionListener theListener;

	public void setItemActionListener(ItemActionListener l)
	{
		theListener = l;
	}

	// ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------

	@Override
	public void clear()
	{
		Log.d(TAG, "clear!!!");
		super.clear();
	}

	/*
	 * INTERNAL
	 */

	public View getView(int position, View convertView, ViewGroup parent)
	{
		Log.d(TAG, "index view:" + position);

		if (position > getCount()) return convertView;

		final StreamPublishHolder item = getItem(position);
		// Index is rewritten on every getView call, so it follows the row's current position.
		item.Index = position;

		// Each item keeps its own inflated layout, so it is bound only once
		if (item.Layout == null)
		{
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			item.Layout = li.inflate(ResourceID, parent, false);
			// setData runs only here, so a holder whose Data later changes keeps showing its old
			// values unless its Layout is set back to null; convertView is never reused.
			setData(item);
		}

		if (theListener != null)
		{
			// Fires every time the last row is requested, e.g. with 20 items on each getView(19,
			// ...), so the listener must cope with repeated calls.
			int lastItemIndex = getCount() - 1;
			if (position == lastItemIndex)
			{
				theListener.onLastItemReach(item);
			}
		}

		return item.Layout;
	}

	private void setData(final StreamPublishHolder item)
	{
		CircularImageView avatarImage = (CircularImageView) item.Layout.findViewById(R.id.imageAvatarCircle);
		WorkingSession.getInstance().LazyImageLoader.DisplayImage(item.Data.UserInfo.ProfileImage, avatarImage);
		avatarImage.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (theListener != null)
				{
					theListener.onAvatarClick(item);
				}

			}
		});

		// A null or empty URL skips the load, leaving the layout's own wall image in place.
		if (item.Data.StreamImageUrl != null && item.Data.StreamImageUrl.length() > 0)
		{
			ImageView imageProfileWall = (ImageView) item.Layout.findViewById(R.id.imageProfileWall);
			WorkingSession.getInstance().LazyImageLoader.DisplayImage(item.Data.StreamImageUrl, imageProfileWall);
		}

		TextView textLastPost = (TextView) item.Layout.findViewById(R.id.textLastPostBig);
		if (textLastPost != null)
		{
			// Selection lets a marquee-configured TextView scroll; a null Title shows a single
			// space.
			textLastPost.setSelected(true);
			if (item.Data.PostInfo.Title != null) textLastPost.setText(item.Data.PostInfo.Title);
			else textLastPost.setText(" ");
		}

		TextView textOnline = (TextView) item.Layout.findViewById(R.id.tvStatusOnlineBig);
		TextView textOffline = (TextView) item.Layout.findViewById(R.id.tvStatusOfflineBig);

		// Only a status equal to "Publishing", ignoring case, shows the online badge; null or any
		// other value shows offline.
		if (item.Data.PublishStatus != null && item.Data.PublishStatus.equalsIgnoreCase("Publishing"))
		{
			textOnline.setVisibility(View.VISIBLE);
			textOffline.setVisibility(View.GONE);
		} else
		{
			textOnline.setVisibility(View.GONE);
			textOffline.setVisibility(View.VISIBLE);
		}

		TextView textViewCount = (TextView) item.Layout.findViewById(R.id.textPeopleViewCount);
		// The constant is on the left so a null status falls to the else branch: "Stopped" with
		// TotalPlay 57 shows "57", while any other status shows CurrentPlay.
		if ("stopped".equalsIgnoreCase(item.Data.PublishStatus))
		{
			textViewCount.setText(item.Data.TotalPlay + "");
		} else
		{
			textViewCount.setText(item.Data.CurrentPlay + "");
		}
		TextView textLocation = (TextView) item.Layout.findViewById(R.id.textLocationBig);
		if (textLocation != null)
		{
			textLocation.setText(item.Data.LocationName);
		}

		TextView textDescription = (TextView) item.Layout.findViewById(R.id.textDescription);
		if (textDescription != null)
		{
			if (item.Data.Category != null) textDescription.setText(item.Data.Category);
			else textDescription.setText(" ");
		}

		TextView textShareCount = (TextView) item.Layout.findViewById(R.id.textCountShareBig);
		if (textShareCount != null)
		{
			textShareCount.setText(item.Data.TotalShare + "");
		}
		TextView textChatCount = (TextView) item.Layout.findViewById(R.id.textCountChatBig);
		if (textChatCount != null)
		{
			textChatCount.setText("0");
		}
		TextView textFavoriteCount = (TextView) item.Layout.findViewById(R.id.textCountFavoriteBig);
		if (textFavoriteCount != null)
		{
			textFavoriteCount.setText(item.Data.TotalLike + "");
		}

		final ImageView imageFavorites = (ImageView) item.Layout.findViewById(R.id.imageLikeBig);
		if (imageFavorites != null)
		{
			// VerifyStream equal to 2 starts the toggle in its "yes" state with the top1 icon; any
			// other value starts at "no" with top2.
			if (item.Data.VerifyStream == 2)
			{
				imageFavorites.setBackgroundResource(R.drawable.ico_favorite_top1);
				imageFavorites.setTag("yes");
			} else
			{
				imageFavorites.setBackgroundResource(R.drawable.ico_favorite_top2);
				imageFavorites.setTag("no");
			}

			LinearLayout item_layout_favorite = (LinearLayout) item.Layout.findViewById(R.id.item_layout_favorite);
			item_layout_favorite.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (theListener != null)
					{
						// The icon flips only when the listener returns true; e.g. a row bound
						// with VerifyStream 2 (tag "yes") turns to top2 and "no" on an allowed
						// click, and stays as it is on false. The view tag, not Data, holds the
						// toggle state.
						boolean allow = theListener.onFavoriteClick(item);
						if (allow)
						{
							if (imageFavorites.getTag().toString().equalsIgnoreCase("yes"))
							{
								imageFavorites.setBackgroundResource(R.drawable.ico_favorite_top2);
								imageFavorites.setTag("no");
							} else
							{
								imageFavorites.setBackgroundResource(R.drawable.ico_favorite_top1);
								imageFavorites.setTag("yes");
							}
						}
					}
				}
			});
		}

		TextView textScreenName = (TextView) item.Layout.findViewById(R.id.textScreenNameBig);
		if (textScreenName != null)
		{
			// Twitter accounts, matched ignoring case, show "@" plus ScreenName; every other
			// network shows Username.
			if (item.Data.UserInfo.SocialNetworkType.equalsIgnoreCase("Twitter"))
				textScreenName.setText("@" + item.Data.UserInfo.ScreenName);
			else
				textScreenName.setText(item.Data.UserInfo.Username);
		}

		// The block icon is only ever made visible here; public streams keep whatever visibility
		// the layout declares.
		if (!item.Data.IsPublicShare)
		{
			ImageView imgBlock = (ImageView) item.Layout.findViewById(R.id.imgblockstream_white);
			imgBlock.setVisibility(View.VISIBLE);
		}
	}

}
