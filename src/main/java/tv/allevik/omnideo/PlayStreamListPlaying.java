/*
 * Dialog showing a stream's publisher and the members listed for that stream, and opening a
 * profile dialog when another member is tapped. setStreamPublish has to be called before the
 * dialog is shown, because onCreate reads the publisher, location, category and stream ID from
 * that data source. onCreate fills the header, attaches an adapter that starts empty and starts
 * GetListUserAsync. That task loads the members off the UI thread and appends them to the adapter
 * when it finishes.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.HelperUtility.CircleBitmapDisplayer;

public class PlayStreamListPlaying extends Dialog {
    private final String TAG = "PlayStreamListPlaying";
    private StreamPublish dataSource;
    private ListView listPlayer;
    private TextView publisherName;
    private TextView publisherLocation;
    private PlayStreamListPlayingAdapter adapter;
    private LinearLayout playStreamListPlayingClose;
    private ImageView publisherAvatar;
    /**
     * Kept so that member profiles open against the owning activity, and so that the activity's
     * class can set the profile's user type.
     */
    private Activity theOwner;

    public PlayStreamListPlaying(Activity ownerActivity) {
        super(ownerActivity);
        theOwner=ownerActivity;}
    public PlayStreamListPlaying(Activity ownerActivity, int theme){
        super(ownerActivity,theme);
        theOwner=ownerActivity;
    }

    public void setStreamPublish(StreamPublish dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[onCreate]...");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playstream_list_playing);

        playStreamListPlayingClose= (LinearLayout)findViewById(R.id.playStreamListPlayingClose);
        playStreamListPlayingClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });

        publisherAvatar = (ImageView)findViewById(R.id.list_player_avatar_img);
        // The avatar is drawn as a circle with a white border of width 2 and cached in memory.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 2))
                .cacheInMemory(true).build();
        ImageLoader.getInstance().displayImage(dataSource.UserInfo.ProfileImage, publisherAvatar, options);
        publisherName = (TextView)findViewById(R.id.list_player_publisher_name);

        // Twitter shows "@" plus ScreenName and Facebook shows Username, matched
        // case-insensitively; any other type leaves the name empty.
        String publisherNameString = "";
        if(dataSource.UserInfo.SocialNetworkType.equalsIgnoreCase("twitter")) {
            publisherNameString = "@" + dataSource.UserInfo.ScreenName;
        }else if(dataSource.UserInfo.SocialNetworkType.equalsIgnoreCase("facebook")){
            publisherNameString = dataSource.UserInfo.Username;
        }
        publisherName.setText(publisherNameString);

        publisherLocation = (TextView)findViewById(R.id.list_player_publisher_location);

        String publisherLocationString= dataSource.LocationName;

        // The category is appended after a " | " separator when the location is non-empty, e.g.
        // "Paris" and "Music" give "Paris | Music". With an empty location only the category
        // shows, and a null or empty category leaves the location text unchanged.
        if(dataSource.Category!=null && !dataSource.Category.equalsIgnoreCase("")){
            if(!publisherLocationString.equalsIgnoreCase(""))
                publisherLocationString=publisherLocationString + " | "+dataSource.Category;
            else
                publisherLocationString=dataSource.Category;
        }
        publisherLocation.setText(publisherLocationString);

        // The list starts empty and is filled later by GetListUserAsync.
        ArrayList<Member> members =  new ArrayList<Member>();
        adapter = new PlayStreamListPlayingAdapter(getContext(),
                R.layout.playstream_list_playing_item, members);
        listPlayer = (ListView)findViewById(R.id.list_player_list_user);
        listPlayer.setSelector(R.drawable.bg_list_player_in_playstream);
        listPlayer.setAdapter(adapter);

        listPlayer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Member i = (Member)parent.getAdapter().getItem(position);

                // The logged-in user's own entry opens no profile
                if(i.ID == WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID)
                    return;
                DialogUserProfile dialog = new DialogUserProfile(theOwner,R.style.DialogTheme);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setSelectedMember(i);
                // This is an exact class comparison, so an owner that is a subclass of either
                // activity sets no user type.
                if(theOwner.getClass() == PlayStreamVP.class) {
                    dialog.setUsertype("playinguser");
                }
                if(theOwner.getClass() == PublishStream.class) {
                    dialog.setUsertype("publishuser");
                }
                dialog.show();
            }
        });


        GetListUserAsync getListUserAsync = new GetListUserAsync();
        getListUserAsync.execute();
    }

    /**
     * Fetches the members for dataSource.ID on a background thread, also passing the logged
     * member's ID, and hands the list to onPostExecute on the UI thread.
     */
    private class GetListUserAsync extends AsyncTask<Void,Void, List<Member>> {
        @Override
        protected List<Member> doInBackground(Void... param) {
            Log.d(TAG, "[GetListUserAsync] Get list of users...");

            DataCenter dataCenter = new DataCenter(getContext().getString(R.string.data_ws));
            List<Member> listData= dataCenter.GetListMemberByStreamID(dataSource.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
            Log.d(TAG, "[GetListUserAsync] End with: " + ((listData == null)? "null" : (listData.size() +" users")));
            return listData;
        }

        @Override
        protected void onPostExecute(final List<Member> listData) {
            // A null result leaves the list empty; otherwise the members are appended to whatever
            // the adapter already holds.
            if(listData == null)
                return;

            Log.d(TAG, "[GetListUserAsync] Update UI...");
            adapter.addAll(listData);
            adapter.notifyDataSetChanged();
        }
    }
}
