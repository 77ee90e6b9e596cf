/*
 * Renders each Member as a row showing a circular avatar, loaded by ImageLoader, and the member's
 * Username, using the row layout given to the constructor.
 */
package tv.allevik.omnideo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.HelperUtility.CircleBitmapDisplayer;

public class PlayStreamListPlayingAdapter extends ArrayAdapter<Member> {
    private int resourceID;

    public PlayStreamListPlayingAdapter(Context context, int resourceID, List<Member> data) {
        super(context, resourceID, data);
        this.resourceID = resourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Recycled rows are reused as they are; new rows are inflated with attachToRoot false,
        // because the ListView attaches them itself.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resourceID, parent, false);
        }
        else {
            view = convertView;
        }

        Member item = getItem(position);
        ImageView avatarImg = (ImageView)view.findViewById(R.id.list_player_item_avatar);
        // The options are rebuilt on every call: a white circular border of width 2, with
        // in-memory caching.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 2))
                .cacheInMemory(true).build();
        // Because rows are recycled, the avatar and name are set for every position, so nothing
        // from a previously shown member stays on screen.
        ImageLoader.getInstance().displayImage(item.ProfileImage, avatarImg, options);

        TextView username = (TextView)view.findViewById(R.id.list_player_item_username);
        username.setText(item.Username);
        return view;
    }
}
