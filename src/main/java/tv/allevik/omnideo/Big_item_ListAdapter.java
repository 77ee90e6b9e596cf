/*
 * Array adapter that binds StreamPublish items into a big row layout and drives paging for its
 * host fragment. getView records the first item's ID as maxId, fills the row through
 * setDataForBigItem, and when the last row is drawn asks a HotStreamFragment or
 * ArchiveFavoriteFragment host for the next page, using its own pagenum counter, which the host
 * can reset with setpagenum. setDataForBigItem sets the avatar, lock icon, wall image, texts and
 * live/offline badges. It also wires a favorite toggle that calls DataCenter and, in the favorites
 * archive, asks the fragment to remove the row. list is the same list given to the ArrayAdapter
 * superclass.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.StreamPublish;

public class Big_item_ListAdapter extends ArrayAdapter<StreamPublish> {
    private int ResourceBigItemId = 0;
    private Activity theOwner;
    private String TAG = "Big_item_ListAdapter";

    private List<StreamPublish> list;
    /**
     * ID of item 0, refreshed whenever row 0 is rendered and passed with every load-more call.
     */
    private int maxId = 0;
    private int TotalRecord = 0;
    private Fragment fragment;
    private FragmentActivity fa;
    private DataCenter dataCenter;
    /**
     * Last page requested; starts at 1 and is incremented just before each load-more call.
     */
    private int pagenum = 1;
    public Big_item_ListAdapter(
            Activity theOwner,
            int ResourceId,
            List<StreamPublish> dataSource,
            int TotalRecord,
            Fragment fragment,
            FragmentActivity activity) {
        super(theOwner, ResourceId, dataSource);
        ResourceBigItemId = ResourceId;
        // Uses the same data_ws resource string that the fragments use for their own DataCenter.
        dataCenter = new DataCenter(getContext().getString(R.string.data_ws));
        this.TotalRecord = TotalRecord;
        this.list = dataSource;
        this.fragment = fragment;
        this.fa = activity;
        this.theOwner = theOwner;
    }

    public void setpagenum(int pg){
        pagenum = pg;

    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A position past the current count returns the recycled view unchanged.
        if (position >= getCount())
            return convertView;

        Log.d(TAG,"index view:"+String.valueOf(position));

        //替換用新的item_big layout
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate( ResourceBigItemId, parent, false);
        }
        StreamPublish r = getItem(position);
        if (position == 0)
        {
            this.maxId = r.ID;
        }
        // Set all data for the item
        setDataForBigItem(convertView,r);


        // Paging runs only when the last row is drawn and the host reports more rows than
        // positions shown: with TotalRow 45 and last position 19, 44 > 19, so pagenum becomes 2
        // and page 2 is requested. The class check is exact, so subclasses never match.
        if (getCount() > 0 && position==getCount()-1) {

            if (fragment != null && fragment.getClass() == HotStreamFragment.class && ((HotStreamFragment) fragment).TotalRow()-1 > position) {
                // While the host has a load pending, the row is returned before pagenum is
                // incremented, so redrawing the last row does not skip a page.
                if (((HotStreamFragment) fragment).isRefressData()) return convertView;
                pagenum ++;

                ((HotStreamFragment) fragment).LoadMoreData(pagenum,maxId,position);

            }
            if (fragment != null && fragment.getClass() == ArchiveFavoriteFragment.class && ((ArchiveFavoriteFragment) fragment).TotalRow()-1 > position) {
                if (((ArchiveFavoriteFragment) fragment).isRefressData())
                    return convertView;
                pagenum++;

                ((ArchiveFavoriteFragment) fragment).LoadMoreData(pagenum, maxId, position);
            }

        }
        return convertView;
    }


    private void setDataForBigItem(View rowView, final StreamPublish data) {

        CircularImageView imgProfile = (CircularImageView)rowView.findViewById(R.id.imageAvatarCircle);
        WorkingSession.getInstance().LazyImageLoader.DisplayImage(data.UserInfo.ProfileImage, imgProfile);

        // The avatar opens a profile only when the host is ArchiveActivity with
        // ArchiveFavoriteFragment.
        if (fa != null && fragment != null)
            if (fa.getClass() == ArchiveActivity.class && fragment.getClass() == ArchiveFavoriteFragment.class) {
                imgProfile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                 final DialogUserProfile userprofile = new DialogUserProfile(fa,R.style.DialogTheme);
                            userprofile.setCancelable(true);
                 userprofile.setCanceledOnTouchOutside(true);
                 WorkingSession.getInstance().ShowProgressBox(fa, "Please wait...");
                            // Fetches the member in the background, then sleeps one second before
                            // returning, so the progress box stays up at least that long.
                            new AsyncTask<Void, Void, Member>() {
                    @Override
                    protected Member doInBackground(Void... params) {


                        Member kq = dataCenter.GetMemberByID(data.UserInfo.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }

                        return kq;
                    }

                    @Override
                    protected void onPostExecute(Member kq) {
                        super.onPostExecute(kq);
                        WorkingSession.getInstance().DismissProgressBox(fa);

                        // The progress box is dismissed first; the dialog is not shown when the
                        // tapped user is the logged member.
                        if (WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID == kq.ID)
                            return;
                        userprofile.setSelectedMember(kq);
                        userprofile.setUsertype("showprofile");
                        userprofile.show();

                    }
                }.execute();


                        }
                    });
            }

        // Streams that are not publicly shared show the lock icon; the else branch hides it again
        // on recycled rows.
        if (data.IsPublicShare == false){
            ImageView lockStream = (ImageView)rowView.findViewById(R.id.imgblockstream_white);
            lockStream.setVisibility(View.VISIBLE);
        } else {
            rowView.findViewById(R.id.imgblockstream_white).setVisibility(View.GONE);
        }


        // The wall image is only loaded for a non-empty URL; otherwise the row shows none.
        if (data.StreamImageUrl != null && data.StreamImageUrl.length() > 0) {
            ImageView imgProfileWall = (ImageView) rowView.findViewById(R.id.imageProfileWall);
            WorkingSession.getInstance().LazyImageLoader.DisplayImage(data.StreamImageUrl, imgProfileWall);
        } else {
            ((ImageView) rowView.findViewById(R.id.imageProfileWall)).setImageDrawable(null);
        }

        TextView textLastPost = (TextView)rowView.findViewById(R.id.textLastPostBig);
        if (textLastPost != null) {
            textLastPost.setSelected(true);
            // A null title shows a single space, which clears text left on a recycled row.
            if (data.PostInfo.Title != null) {
                textLastPost.setText(data.PostInfo.Title);
            } else {
                textLastPost.setText(" ");
            }
        }

        final TextView tvOnline = (TextView)rowView.findViewById(R.id.tvStatusOnlineBig);
        final TextView tvOffline = (TextView)rowView.findViewById(R.id.tvStatusOfflineBig);

        // A null PublishStatus counts as offline.
        if (data.PublishStatus != null && data.PublishStatus.equalsIgnoreCase("Publishing")) {
            tvOnline.setVisibility(View.VISIBLE);
            tvOffline.setVisibility(View.GONE);
        }else{
            tvOnline.setVisibility(View.GONE);
            tvOffline.setVisibility(View.VISIBLE);
        }

        TextView textTotalPlayCount = (TextView)rowView.findViewById(R.id.textPeopleViewCount);
        // Because && binds tighter than ||, total plays show for stopped streams in
        // ArchiveActivity or for any stream in WatchReplayFragment; every other case shows current
        // viewers.
        if (fa != null && fa.getClass() == ArchiveActivity.class && "stopped".equalsIgnoreCase(data.PublishStatus)
                ||fragment != null && fragment.getClass()== WatchReplayFragment.class
        ){
            textTotalPlayCount.setText("" + data.TotalPlay);
        }else{
            textTotalPlayCount.setText("" + data.CurrentPlay);
        }

        TextView tv_location = (TextView)rowView.findViewById(R.id.textLocationBig);
        if (tv_location != null)
        {
            tv_location.setText(data.LocationName);

        }

        TextView textStreamDescription = (TextView)rowView.findViewById(R.id.textDescription);
        if (textStreamDescription != null){


            if (data.Category != null){
                textStreamDescription.setText(data.Category);
            }else{
                textStreamDescription.setText(" ");
            }
        }

        TextView textCountShare = (TextView)rowView.findViewById(R.id.textCountShareBig);
        if (textCountShare != null) {
            textCountShare.setText("" + data.TotalShare);
        }

        TextView textCountChat = (TextView)rowView.findViewById(R.id.textCountChatBig);
        if (textCountChat != null) {
            // Always shows "0"; no chat count is read from the data.
            textCountChat.setText("0");
        }

        final TextView textCountFavorite = (TextView)rowView.findViewById(R.id.textCountFavoriteBig);
        if (textCountFavorite != null) {
            textCountFavorite.setText("" + data.TotalLike);
        }

        final ImageView imageFavorites = (ImageView)rowView.findViewById(R.id.imageLikeBig);
        if (imageFavorites != null){
            // VerifyStream 2 shows the filled icon; the view tag "yes" or "no" then holds the
            // toggle state that the click handler reads.
            if (data.VerifyStream==2) {
                imageFavorites.setBackgroundResource(R.drawable.ico_favorite_top1);
                imageFavorites.setTag("yes");
            } else {
                imageFavorites.setBackgroundResource(R.drawable.ico_favorite_top2);
                imageFavorites.setTag("no");
            }

            LinearLayout itemfavoritelayout = (LinearLayout)rowView.findViewById(R.id.item_layout_favorite);
            itemfavoritelayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon changes before the DataCenter call, and the tag changes only when
                    // DoAction returns a positive value.
                    if (imageFavorites.getTag().toString().equalsIgnoreCase("yes")){
                        imageFavorites.setBackgroundResource(R.drawable.ico_favorite_top2);
                        int kq = dataCenter.DoAction(data.ID,
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                DoActionEnum.UnFavorite);
                        if (kq > 0) {
                            imageFavorites.setTag("no");
                            // After a successful unfavorite in the favorites archive, the fragment
                            // removes the row at the item's adapter position.
                            if (fragment != null && fragment.getClass() == ArchiveFavoriteFragment.class && fa.getClass() == ArchiveActivity.class)
                            {
                                ((ArchiveFavoriteFragment) fragment).RemoveAndReloadData(getPosition(data));
                            }
                        }

                    } else {
                        imageFavorites.setBackgroundResource(R.drawable.ico_favorite_top1);
                        int kq = dataCenter.DoAction(data.ID,
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                DoActionEnum.Favorite);
                        if (kq > 0) {
                            imageFavorites.setTag("yes");
                        }
                    }

                }
            });
        }

        TextView textScreenName = (TextView)rowView.findViewById(R.id.textScreenNameBig);
        if (textScreenName != null){
            // Twitter users show as "@" plus ScreenName; everyone else shows Username.
            if (data.UserInfo.SocialNetworkType.equalsIgnoreCase("Twitter"))
                textScreenName.setText("@" + data.UserInfo.ScreenName);
            else
                textScreenName.setText(data.UserInfo.Username);
        }
    }
}
