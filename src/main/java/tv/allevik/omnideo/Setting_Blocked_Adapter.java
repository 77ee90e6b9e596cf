/*
 * Renders each blocked member as a row with a name, a circular avatar and an unblock control,
 * backed by the list the activity passes in. Tapping unblock sends DoAction to the web service.
 * When the result is positive, the handler asks the owning SettingListBlockedActivity to remove
 * that row. For that cast to work, the activity given to the constructor must be a
 * SettingListBlockedActivity.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.HelperUtility.CircleBitmapDisplayer;

public class Setting_Blocked_Adapter  extends ArrayAdapter<Member> {
    private int ResourceID;
    private Activity activity;
    private DataCenter dataCenter;
    public Setting_Blocked_Adapter(Activity activity, int resource, List<Member> objects) {
        super(activity, resource, objects);
        this.ResourceID = resource;
        this.activity = activity;
        dataCenter = new DataCenter(activity.getString(R.string.data_ws));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row view is inflated on every call and convertView is never reused, so no view
        // state carries over between rows.
        view = layoutInflater.inflate(ResourceID, parent, false);
        // Get the current member
        Log.d("asds", String.valueOf(position));
        // Reads from the same list the activity mutates, so position is also the index used by
        // ReloadData.
        final Member mb = getItem(position);
        TextView tv_name = (TextView) view.findViewById(R.id.item_listview_searchpeople_tvname);
        // Each view lookup is null-checked so that a layout without that view still renders.
        if (tv_name != null) {
            tv_name.setText(String.format("%s", mb.Username));
        }
        TextView tv_unblock = (TextView) view.findViewById(R.id.setting_tv_unblock);
        if (tv_unblock != null) {
            tv_unblock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unblock the member and drop it from the list on success
                    int result = dataCenter.DoAction(mb.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, DoActionEnum.UnBlock);
                    // DoAction runs inside the click handler on the UI thread. Only a result above
                    // zero counts as success, so zero or a negative value leaves the row in place.
                    if (result > 0) {
                        ((SettingListBlockedActivity)(activity)).ReloadData(position);
                    }
                }
            });
        }
        ImageView imageview_avatar = (ImageView) view.findViewById(R.id.item_listview_searchpeople_image);
        // Without a ProfileImage the avatar keeps whatever the inflated layout shows. Otherwise
        // Universal Image Loader draws the image clipped to a circle and caches it in memory.
        if (mb.ProfileImage != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .displayer(new CircleBitmapDisplayer(0, 0))
                    .cacheInMemory(true)
                    .build(); ImageLoader.getInstance().displayImage(mb.ProfileImage, imageview_avatar, options);
        }
        return view;
    }
}
