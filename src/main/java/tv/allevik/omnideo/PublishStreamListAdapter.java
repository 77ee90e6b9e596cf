/*
 * Binds a list of published streams to rows, using a large layout for the first two positions and
 * a compact layout for the rest. getView recycles or inflates the right layout, then hands the row
 * to setDataForBigItem or setDataForNormalItem. Both binders set up a favorite toggle that calls
 * DataCenter.DoAction. When the last row is bound, the adapter asks the owning WatchLiveFragment
 * for the next page, passing the page counter and maxId. A screen-width bucket, computed once in
 * the constructor, sets the corner radius of the compact row's thumbnail.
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

import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.List;

import logger.Log;

import roundedimageview.RoundedImageView;

import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.StreamPublish;

public class PublishStreamListAdapter extends ArrayAdapter<StreamPublish> {
    private List<StreamPublish> list;
    private Activity theOwner;
    private String TAG = "PublishStreamListAdapter";
    /**
     * ID of the item at position 0, recorded whenever that row is bound and sent with every
     * load-more request.
     */
    private int maxId = 0;
    private int TotalRecord = 0;
    /**
     * Page counter that starts at 1. It only advances when LoadMoreData returns true, so the next
     * request always asks for pagenum + 1.
     */
    private int pagenum = 1;
    /**
     * Width bucket from getscreensize, computed once at construction and read by
     * setDataForNormalItem for the thumbnail radius.
     */
    private String screensize = "";
    private Fragment fragment;
    private DataCenter dataCenter;
    private int ResourceBigItemId;
    private int ResourceNormalItemId;

    /**
     * Replaces the page counter, so the next load-more request asks for page num + 1.
     */
    public void setpagenum(int num) {
        pagenum = num;
    }

    public PublishStreamListAdapter(Activity context, int idBigViewItem, int idNormalViewItem, List<StreamPublish> objects, int fullTotal, Fragment fragment) {
        // getView inflates its own two layouts, so the layout id given to the superclass does not
        // decide what rows look like.
        super(context, idBigViewItem, objects);
        this.fragment = fragment;
        theOwner = context;
        ResourceBigItemId = idBigViewItem;
        ResourceNormalItemId = idNormalViewItem;
        // Service client built from the data_ws string resource; the favorite click handlers use
        // it.
        dataCenter = new DataCenter(getContext().getString(R.string.data_ws));
        TotalRecord = fullTotal;

        list = objects;
        screensize = getscreensize();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        Log.d(TAG, "index view:" + String.valueOf(position));
        // With no items, the recycled view comes back unchanged, which may be null.
        if (getCount() == 0) {
            return convertView;
        }
        final StreamPublish itemData = getItem(position);

        if (position == 0) {
            maxId = itemData.ID;
        }

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // watch top first row
        if (position < 2) {
            // The tag records which layout a view holds: 1 for big, 2 for normal. A recycled view
            // of the wrong kind is re-inflated. For example, if position 2 receives a view tagged
            // 1, a normal row is inflated in its place.
            if ((convertView == null) || (!convertView.getTag().equals(1))) {
                Log.d(TAG, "[getView] Inflate: " + String.valueOf(ResourceBigItemId));
                convertView = inflater.inflate(ResourceBigItemId, parent, false);
                convertView.setTag(1);
            }
            setDataForBigItem(convertView, itemData);
        }
        else {
            if ((convertView == null) || (!convertView.getTag().equals(2))) {
                Log.d(TAG, "[getView] Inflate: " + String.valueOf(ResourceNormalItemId));
                convertView = inflater.inflate(ResourceNormalItemId, parent, false);
                convertView.setTag(2);
            }
            setDataForNormalItem(convertView, itemData);
        }

        // Check if we hit the end of list to load more data
        Log.d(TAG, "page: " + String.valueOf(pagenum));
        if (getCount() > 0) {
            // Paging is triggered only when the final loaded row is bound.
            if (position == getCount() - 1) {
                Log.d(TAG, "last item reached.");
                if (fragment.getClass() == WatchLiveFragment.class) {
                    // Requests more only for a WatchLiveFragment that reports more rows than this
                    // position covers and is not refreshing. For example, with TotalRow() 50 and
                    // 20 items loaded, binding position 19 gives 49 > 19 and asks for page pagenum
                    // + 1.
                    if ((((WatchLiveFragment)fragment).TotalRow() - 1 > position) && (!((WatchLiveFragment) fragment).isRefressData())) {
                        Log.d(TAG, "load more data");
                        // If LoadMoreData returns false, pagenum stays unchanged, so the same page
                        // is requested the next time the last row is bound.
                        if (((WatchLiveFragment)fragment).LoadMoreData(pagenum + 1, maxId, position)) {
                            pagenum++;
                        }
                    }
                }
            }
        }
        return convertView;
    }

    private void setDataForBigItem(View view, final StreamPublish itemData) {
        ImageView imageAvatarCircle = (CircularImageView) view.findViewById(R.id.imageAvatarCircle);
        WorkingSession.getInstance().LazyImageLoader.DisplayImage(itemData.UserInfo.ProfileImage, imageAvatarCircle);

        // The wall image is requested only for a non-null, non-empty URL.
        if(itemData.StreamImageUrl != null && itemData.StreamImageUrl.length() > 0){
            ImageView imageProfileWall = (ImageView) view.findViewById(R.id.imageProfileWall);
            WorkingSession.getInstance().LazyImageLoader.DisplayImage(itemData.StreamImageUrl, imageProfileWall);
        }

        TextView textTitle = (TextView) view.findViewById(R.id.textLastPostBig);
        if(textTitle!=null){
            // Selecting the TextView lets marquee scrolling run, if the layout enables it.
            textTitle.setSelected(true);
            if(itemData.PostInfo.Title != null){
                textTitle.setText(itemData.PostInfo.Title);
            }else{
                // A blank string overwrites text that a recycled view may still show.
                textTitle.setText(" ");
            }
        }

        TextView statusOnline = (TextView) view.findViewById(R.id.tvStatusOnlineBig);
        TextView statusOffline = (TextView) view.findViewById(R.id.tvStatusOfflineBig);
        // A case-insensitive match on "Publishing" shows the online label. A null or any other
        // status shows the offline label.
        if (itemData.PublishStatus != null && itemData.PublishStatus.equalsIgnoreCase("Publishing")) {
            statusOnline.setVisibility(View.VISIBLE);
            statusOffline.setVisibility(View.GONE);
        }
        else {
            statusOnline.setVisibility(View.GONE);
            statusOffline.setVisibility(View.VISIBLE);
        }

        TextView textPeopleViewCount = (TextView) view.findViewById(R.id.textPeopleViewCount);
        if(textPeopleViewCount != null)
            textPeopleViewCount.setText(String.valueOf(itemData.CurrentPlay));

        TextView textLocationBig = (TextView) view.findViewById(R.id.textLocationBig);
        if(textLocationBig != null)
            textLocationBig.setText(itemData.LocationName);

        TextView textDescription = (TextView) view.findViewById(R.id.textDescription);
        if(textDescription != null){
            if(itemData.Category != null) {
                textDescription.setText(itemData.Category);
            }else{
                textDescription.setText(" ");
            }
        }

        TextView textCountShareBig = (TextView) view.findViewById(R.id.textCountShareBig);
        if(textCountShareBig != null)
            textCountShareBig.setText(itemData.TotalShare + "");

        TextView textCountChatBig = (TextView) view.findViewById(R.id.textCountChatBig);
        // The chat count is always shown as "0" and does not read any field of itemData.
        if(textCountChatBig != null)
            textCountChatBig.setText("0");

        TextView textCountFavoriteBig = (TextView) view.findViewById(R.id.textCountFavoriteBig);
        if(textCountFavoriteBig != null)
            textCountFavoriteBig.setText(itemData.TotalLike + "");

        final ImageView imageFavorites = (ImageView) view.findViewById(R.id.imageLikeBig);
        if(imageFavorites != null){
            // A VerifyStream value of 2 marks the stream as favorited. The tag stores that state
            // as "yes" or "no" for the click handler to read.
            if(itemData.VerifyStream == 2){
                imageFavorites.setBackgroundResource(R.drawable.ico_favorite_top1);
                imageFavorites.setTag("yes");
            }else{
                imageFavorites.setBackgroundResource(R.drawable.ico_favorite_top2);
                imageFavorites.setTag("no");
            }
        }

        LinearLayout layout_favorite = (LinearLayout)view.findViewById(R.id.item_layout_favorite);
        layout_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon switches at once, but the tag, which the next click reads, flips only
                // when DoAction returns a value above zero. That tag decides whether the next
                // click sends UnFavorite or Favorite.
                if(imageFavorites.getTag().toString().equalsIgnoreCase("yes")){
                    imageFavorites.setBackgroundResource(R.drawable.ico_favorite_top2);
                    if(dataCenter.DoAction(itemData.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,DoActionEnum.UnFavorite) > 0)
                        imageFavorites.setTag("no");

                }else {
                    imageFavorites.setBackgroundResource(R.drawable.ico_favorite_top1);
                    if(dataCenter.DoAction(itemData.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,DoActionEnum.Favorite) > 0)
                        imageFavorites.setTag("yes");
                }
            }
        });

        TextView typeFriend = (TextView) view.findViewById(R.id.textScreenNameBig);
        if(typeFriend != null){
            // Twitter accounts show "@" plus ScreenName; every other network type shows Username.
            if(itemData.UserInfo.SocialNetworkType.equalsIgnoreCase("Twitter")){
                typeFriend.setText("@" + itemData.UserInfo.ScreenName);
            }else{
                typeFriend.setText(itemData.UserInfo.Username);
            }
        }
    }

    /**
     * Fills a compact row. The favorite toggle uses the same tag protocol as the big row, but the
     * icon pair is swapped: bot2 means favorited and bot1 means not.
     */
    private void setDataForNormalItem(View view, final StreamPublish itemData) {
        TextView textLastPostSmall = (TextView) view.findViewById(R.id.textLastPostSmall);
        if(textLastPostSmall != null){
            textLastPostSmall.setSelected(true);
            // Unlike the big row, a missing title becomes an empty string rather than a single
            // space.
            if(itemData.PostInfo.Title != null){
                textLastPostSmall.setText(itemData.PostInfo.Title);
            }else{
                textLastPostSmall.setText("");
            }
        }

        TextView textLocationSmall = (TextView) view.findViewById(R.id.textLocationSmall);
        if(textLocationSmall != null)
            textLocationSmall.setText(itemData.LocationName);

        TextView textDescriptionSmall = (TextView) view.findViewById(R.id.textDescriptionSmall);
        if(textDescriptionSmall != null){
            if(itemData.Category != null) {
                textDescriptionSmall.setText(itemData.Category);
            }else{
                textDescriptionSmall.setText(" ");
            }
        }

        TextView textPeopleViewCountSmall = (TextView) view.findViewById(R.id.textPeopleViewCountSmall);
        if(textPeopleViewCountSmall != null)
            textPeopleViewCountSmall.setText(itemData.CurrentPlay + "");

        final ImageView imageFavoritesSmall = (ImageView) view.findViewById(R.id.imageLikeSmall);
        if(imageFavoritesSmall != null){
            if(itemData.VerifyStream == 2){
                imageFavoritesSmall.setBackgroundResource(R.drawable.ico_favorite_bot2);
                imageFavoritesSmall.setTag("yes");
            }else{
                imageFavoritesSmall.setBackgroundResource(R.drawable.ico_favorite_bot1);
                imageFavoritesSmall.setTag("no");
            }

            // The click listener is attached only when the favorite icon exists in this layout.
            LinearLayout layout_favorite = (LinearLayout)view.findViewById(R.id.ln_favorite_itemsmall);
            layout_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(imageFavoritesSmall.getTag().toString().equalsIgnoreCase("yes")){
                        imageFavoritesSmall.setBackgroundResource(R.drawable.ico_favorite_bot1);
                        if(dataCenter.DoAction(itemData.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, DoActionEnum.UnFavorite) > 0)
                            imageFavoritesSmall.setTag("no");
                    }else{
                        imageFavoritesSmall.setBackgroundResource(R.drawable.ico_favorite_bot2);
                        if(dataCenter.DoAction(itemData.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, DoActionEnum.Favorite) > 0)
                            imageFavoritesSmall.setTag("yes");
                    }
                }
            });
        }



        TextView textTypeFriend = (TextView) view.findViewById(R.id.textTypeFriend);
        if(textTypeFriend != null){
            // Twitter shows "@" plus ScreenName, Facebook shows Username, and any other type
            // clears the text.
            if(itemData.UserInfo.SocialNetworkType.equalsIgnoreCase("Twitter")){
                textTypeFriend.setText("@" + itemData.UserInfo.ScreenName);
            }else if(itemData.UserInfo.SocialNetworkType.equalsIgnoreCase("Facebook")){
                textTypeFriend.setText(itemData.UserInfo.Username);
            }else {
                textTypeFriend.setText("");
            }
        }

        TextView statusOffline = (TextView) view.findViewById(R.id.textStatusOffline);
        TextView statusOnline = (TextView) view.findViewById(R.id.textStatusOnline);
        if (itemData.PublishStatus != null && itemData.PublishStatus.equalsIgnoreCase("Publishing")) {
            statusOnline.setVisibility(View.VISIBLE);
            statusOffline.setVisibility(View.GONE);
        }
        else {
            statusOnline.setVisibility(View.GONE);
            statusOffline.setVisibility(View.VISIBLE);
        }

        RoundedImageView roundImage = (RoundedImageView) view.findViewById(R.id.imageAvatarRectangle);
        // The default of 26 covers the "480" and "720" buckets. "600" gives 18, "1080" gives 35
        // and "1200" gives 38.
        int radius = 26;
        if(screensize.equalsIgnoreCase("600")){
            radius = 18;
        }else if(screensize.equalsIgnoreCase("1080")) {
            radius = 35;
        }else if(screensize.equalsIgnoreCase("1200")){
            radius = 38;
        }
        roundImage.setCornerRadius(radius);

        WorkingSession.getInstance().LazyImageLoader.DisplayImage(itemData.ThumbImageUrl, roundImage);
    }

    /**
     * Maps widthPixels to the first bucket whose upper bound it does not exceed. For example, 768
     * pixels falls past 720 and returns "1080", and anything over 1080 returns "1200".
     */
    private String getscreensize(){
        DisplayMetrics metrics = theOwner.getResources().getDisplayMetrics();

        if(metrics.widthPixels <= 480){
            return "480";
        }else if(metrics.widthPixels <= 600){
            return "600";
        }else if(metrics.widthPixels <= 720){
            return "720";
        }else if(metrics.widthPixels <= 1080){
            return "1080";
        }else{
            return "1200";
        }
    }
}
