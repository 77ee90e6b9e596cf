/*
 * Renders StreamPublish records as compact list rows and asks the screen that owns the list for
 * the next page when the last row is drawn. getView reuses or inflates a row and fills it through
 * setDataForNormalItem. When the bound position is the final one, it calls LoadMoreData on the
 * owning NearbyActivity, UserStreamsActivity or archive fragment. The adapter keeps shared state
 * across calls: the page counter, the ID of the first item, and a screen-width bucket computed
 * once in the constructor that sets the avatar corner radius. Tapping the favorite area sends a
 * DataCenter action and updates both the row icon and the item's VerifyStream value.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import logger.Log;

import roundedimageview.RoundedImageView;

import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.HelperUtility.Utils;

public class Small_item_ListAdapter extends ArrayAdapter<StreamPublish> {

    private String TAG = "Small_item_ListAdapter";
    private Activity theOwner;
    private Fragment fragment;
    private DataCenter dataCenter;
    private int ResourceNormalItemId;
    /**
     * ID of the item at position 0, taken each time that row is bound. It is passed as the anchor
     * to the archive and user-stream LoadMoreData calls, while NearbyActivity receives 0.
     */
    private int maxId = 0;
    /**
     * Starts at 1 and goes up once for each load request fired from the last row. setpagenum lets
     * the owner set it back, for example after a refresh.
     */
    private int pagenum = 1;
    private int TotalRecord = 0;

    public Small_item_ListAdapter(Activity context, int NormalItemResourceId, final List<StreamPublish> objects, int total, Fragment fragment) {
        super(context, NormalItemResourceId, objects);
        this.theOwner = context;
        this.ResourceNormalItemId = NormalItemResourceId;
        // The web-service address comes from the data_ws string resource. This instance is used
        // only by the favorite click handler.
        dataCenter = new DataCenter(getContext().getString(R.string.data_ws));
        this.TotalRecord = total;
        this.fragment = fragment;
        // Computed once here, so every row bound later uses the width bucket from the moment of
        // construction.
        screensize = getscreensize();
    }

    private String screensize = "";

    /**
     * The next load request sends page + 1, because getView increments the counter before each
     * call.
     */
    public void setpagenum(int page) {
        this.pagenum = page;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        Log.d(TAG, "index view:" + String.valueOf(index));
        // Positions at or past the item count return the recycled view unchanged, without binding
        // any data.
        if (this.getCount() <= index) {
            return convertView;
        }

        View v = convertView;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused when one is given. Otherwise the row is inflated with
        // attachToRoot false, because the list attaches it itself.
        if (v == null) {
            v = inflater.inflate(ResourceNormalItemId, parent, false);
        }
        StreamPublish itemData = this.getItem(index);

        // Binding row 0 again, for example after scrolling back to the top, refreshes maxId with
        // the current first item.
        if (index == 0) {
            maxId = itemData.ID;
        }

        setDataForNormalItem(v, itemData);

        // last row reached: ask the owner to load the next page
        if (this.getCount() > 0 && index == this.getCount() - 1) {
            // Pages are requested only while the owner reports more rows than the last index. For
            // example, TotalRow 50 with 20 items loaded gives index 19, and 49 > 19 loads page 2.
            // Once 50 items are loaded, index 49 gives 49 > 49, which is false, so loading stops.
            if (theOwner.getClass() == NearbyActivity.class && (((NearbyActivity) theOwner).TotalRow() - 1) > index) {
                // While the owner is still refreshing, the last row can be rebound without firing
                // a second request, and pagenum stays unchanged.
                if (((NearbyActivity) theOwner).isRefressData()) {
                    return v;
                }
                pagenum = pagenum + 1;
                ((NearbyActivity) theOwner).LoadMoreData(pagenum, 0, index);
            } else {
                // Owners are matched with exact class equality, so a subclass of these screens
                // takes none of the branches.
                if (fragment != null && fragment.getClass() == ArchiveWatchedFragment.class
                        && (((ArchiveWatchedFragment) fragment).TotalRow() - 1) > index) {
                    if (((ArchiveWatchedFragment) fragment).isRefressData()) {
                        return v;
                    }
                    pagenum = pagenum + 1;
                    ((ArchiveWatchedFragment) fragment).LoadMoreData(pagenum, maxId, index);
                } else if (fragment != null && fragment.getClass() == ArchiveSharedFragment.class
                        && (((ArchiveSharedFragment) fragment).TotalRow() - 1) > index) {
                    if (((ArchiveSharedFragment) fragment).isRefressData()) {
                        return v;
                    }
                    pagenum = pagenum + 1;
                    ((ArchiveSharedFragment) fragment).LoadMoreData(pagenum, maxId, index);
                } else if (theOwner != null && theOwner.getClass() == UserStreamsActivity.class
                        && (((UserStreamsActivity) theOwner).TotalRow() - 1) > index) {
                    if (((UserStreamsActivity) theOwner).isRefressData()) {
                        return v;
                    }
                    pagenum = pagenum + 1;
                    ((UserStreamsActivity) theOwner).LoadMoreData(pagenum, maxId, index);
                }
            }
        }

        return v;
    }


    /**
     * Some views are null-checked because they may be missing from a layout. The play-count text,
     * favorite icon and layout, status badges, avatar and block icon are used without a check.
     */
    private void setDataForNormalItem(View v, StreamPublish p) {
        //last post
        TextView textLastPost = (TextView) v.findViewById(R.id.textLastPostSmall);
        if (textLastPost != null) {
            textLastPost.setSelected(true);
            if (p.PostInfo.Message != null) {
                textLastPost.setText(p.PostInfo.Message);
            } else {
                textLastPost.setText("");
            }
        }
        //location
        TextView textLocation = (TextView) v.findViewById(R.id.textLocationSmall);
        if (textLocation != null) {
            textLocation.setText(p.LocationName);
        }
        // description
        TextView textDes = (TextView) v.findViewById(R.id.textDescriptionSmall);
        if (textDes != null) {
            if (p.Category != null) {
                textDes.setText(p.Category);
            } else {
                textDes.setText(" ");
            }
        }

        TextView textPeopleCntView = (TextView) v.findViewById(R.id.textPeopleViewCountSmall);

        // Shows TotalPlay when the owner is an ArchiveActivity, or a UserStreamsActivity whose
        // status is "stopped" (any case). Every other case shows CurrentPlay.
        if (theOwner != null && theOwner.getClass() == ArchiveActivity.class || (theOwner.getClass() == UserStreamsActivity.class && "stopped".equalsIgnoreCase(p.PublishStatus))) {
            textPeopleCntView.setText("" + p.TotalPlay);
        } else {
            textPeopleCntView.setText("" + p.CurrentPlay);
        }

        final ImageView imageFavoritesSmall = (ImageView) v.findViewById(R.id.imageLikeSmall);
        if (theOwner != null && theOwner.getClass() == UserStreamsActivity.class) {
            imageFavoritesSmall.setVisibility(View.GONE);
        }
        // VerifyStream 2 marks a favorited stream. The "yes"/"no" view tag mirrors that state so
        // the click handler can read it from the view itself.
        if (imageFavoritesSmall != null) {
            if (p.VerifyStream == 2) {
                imageFavoritesSmall.setBackgroundResource(R.drawable.ico_favorite_bot2);
                imageFavoritesSmall.setTag("yes");
            } else {
                imageFavoritesSmall.setBackgroundResource(R.drawable.ico_favorite_bot1);
                imageFavoritesSmall.setTag("no");
            }
        }
        final StreamPublish itemData = p;
        LinearLayout ln_favorite_itemsmall = (LinearLayout) v.findViewById(R.id.ln_favorite_itemsmall);
        // The listener is set again on every bind and captures the current item, so a recycled row
        // acts on the stream it now shows.
        ln_favorite_itemsmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is swapped before the server call. The tag and VerifyStream change only
                // when DoAction returns a positive value; otherwise the tag keeps its old value,
                // and the next tap sends the same action again.
                if (imageFavoritesSmall.getTag().toString().equalsIgnoreCase("yes")) {
                    //clear action favorite
                    imageFavoritesSmall.setBackgroundResource(R.drawable.ico_favorite_bot1);
                    int re = dataCenter.DoAction(itemData.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, DoActionEnum.UnFavorite);
                    if (re > 0) {
                        imageFavoritesSmall.setTag("no");
                        itemData.VerifyStream = 0;
                    }
                } else {//set action favorite
                    imageFavoritesSmall.setBackgroundResource(R.drawable.ico_favorite_bot2);
                    int re = dataCenter.DoAction(itemData.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, DoActionEnum.Favorite);
                    if (re > 0) {
                        imageFavoritesSmall.setTag("yes");
                        itemData.VerifyStream = 2;
                    }
                }
            }
        });
        // name of the followed user
        TextView textTypeFriend = (TextView) v.findViewById(R.id.textTypeFriend);
        if (textTypeFriend != null) {
            // A followed user (UserFollow == 1) appears as "@" plus the screen name on Twitter, or
            // as the username on Facebook. Any other case gives empty text.
            if (p.UserInfo.SocialNetworkType.equalsIgnoreCase("Twitter") && p.UserFollow == 1) {
                textTypeFriend.setText("@" + p.UserInfo.ScreenName);
            } else if (p.UserInfo.SocialNetworkType.equalsIgnoreCase("Facebook") && p.UserFollow == 1) {
                textTypeFriend.setText(p.UserInfo.Username);
            } else {
                textTypeFriend.setText("");
            }
        }

        //status of publish
        final TextView textOffline = (TextView) v.findViewById(R.id.textStatusOffline);
        final TextView textOnline = (TextView) v.findViewById(R.id.textStatusOnline);
        // Only the status "Publishing", in any case, shows the online badge. Any other value,
        // including null, shows the offline badge.
        if ("Publishing".equalsIgnoreCase(p.PublishStatus)) {
            textOnline.setVisibility(View.VISIBLE);
            textOffline.setVisibility(View.GONE);
        } else {
            textOnline.setVisibility(View.GONE);
            textOffline.setVisibility(View.VISIBLE);
        }

        RoundedImageView imgView = (RoundedImageView) v.findViewById(R.id.imageAvatarRectangle);
        // Corner radius by width bucket: "600" gives 18, "1080" gives 35, "1200" gives 38, and
        // "480" or "720" keep 26. For example, a width of 800 falls in the "1080" bucket, so the
        // radius is 35.
        int roundedpixel = 26;
        if (screensize.equalsIgnoreCase("600")) {
            roundedpixel = 18;
        } else if (screensize.equalsIgnoreCase("1080")) {
            roundedpixel = 35;
        } else if (screensize.equalsIgnoreCase("1200")) {
            roundedpixel = 38;
        }
        imgView.setCornerRadius(roundedpixel);
        // Thumbnails load through the loader shared in WorkingSession.
        WorkingSession.getInstance().LazyImageLoader.DisplayImage(p.ThumbImageUrl, imgView);

        // Only the two archive fragments show the stream's EndDate, formatted by
        // Utils.dateToString.
        if (fragment != null && (fragment.getClass() == ArchiveWatchedFragment.class || fragment.getClass() == ArchiveSharedFragment.class)) {
            TextView textDateWatch = (TextView) v.findViewById(R.id.textDatewatched);
            textDateWatch.setText(Utils.dateToString(p.EndDate));
            textDateWatch.setVisibility(View.VISIBLE);
        }

        // The block icon appears when the stream is not publicly shared.
        if (!p.IsPublicShare) {
            ((ImageView) v.findViewById(R.id.imgblockstream)).setVisibility(View.VISIBLE);
        } else {
            ((ImageView) v.findViewById(R.id.imgblockstream)).setVisibility(View.GONE);
        }
    }

    /**
     * Maps widthPixels to the smallest bucket bound that is not below it. For example, 720 gives
     * "720", 721 gives "1080", and anything above 1080 gives "1200".
     */
    private String getscreensize() {
        String re = "";
        int wsize = 0;
        DisplayMetrics metrics = theOwner.getResources().getDisplayMetrics();
        wsize = metrics.widthPixels;
        if (wsize <= 480) {
            re = "480";
        } else if (wsize <= 600) {
            re = "600";
        } else if (wsize <= 720) {
            re = "720";
        } else if (wsize <= 1080) {
            re = "1080";
        } else {
            re = "1200";
        }
        return re;
    }
}
