/*
 * Renders each stream row, with its message, location, category, play count, pin toggle, end date
 * and rounded thumbnail, for ReStreamActivity, and drives that activity's paging. When the last
 * loaded row is drawn, more rows exist according to TotalRow and no fetch is pending, it raises
 * its page counter and calls LoadMoreData with the ID of the first row. Pin clicks call the web
 * service directly and, when it succeeds, make the activity reload from page 1. The owner is cast
 * to ReStreamActivity wherever these calls are made.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.HelperUtility.Utils;

public class ReStreamAdapter extends ArrayAdapter<StreamPublish> {

    private String TAG = "ReStreamAdapter";
    private List<StreamPublish> list;
    /**
     * ID of the item at position 0, taken whenever that row is drawn and sent to the activity as
     * the last ID.
     */
    private int maxId = 0;
    private int TotalRecord = 0;
    /**
     * Last page requested; the activity sets it back to 1 before each full reload.
     */
    private int pagenum = 1;
    /**
     * Width bucket chosen once in the constructor; it selects the avatar corner radius.
     */
    private String screensize = "";
    private Activity owner;
    /**
     * Field initializers run after the ArrayAdapter constructor, so getContext already returns the
     * activity here.
     */
    private DataCenter dataCenter = new DataCenter(getContext().getString(R.string.data_ws));

    public ReStreamAdapter(Activity context, int resource, List<StreamPublish> objects, int total) {
        super(context, resource, objects);
        this.TotalRecord = total;
        this.owner = context;
        screensize = getscreensize();
    }

    public void setpagenum(int pagenum) {
        this.pagenum = pagenum;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row view is inflated on every call; convertView is not reused.
        View v = vi.inflate(R.layout.item_listview_sharestream, parent, false);
        if (position < this.getCount()) {
            StreamPublish itemData = getItem(position);
            if (position == 0) {
                maxId = itemData.ID;
            }
            setDataForNormalItem(v, itemData);
            // Example: with 20 rows loaded and TotalRow 45, drawing position 19 passes because 44
            // > 19 and requests page 2; with all 45 loaded, 44 > 44 fails and paging stops.
            if (getCount() > 0 && (position == getCount() - 1) && ((ReStreamActivity) owner).TotalRow() - 1 > position) {
                if (((ReStreamActivity) owner).isRefressData()) {
                    return v;
                } else {
                    pagenum += 1;
                    ((ReStreamActivity) owner).LoadMoreData(pagenum, maxId);
                }
            }
        }


        return v;
    }

    private void setDataForNormalItem(View v, final StreamPublish itemData) {
        /*Last Post Info*/
        TextView txtLastPost = (TextView) v.findViewById(R.id.textLastPostSmall);
        if (txtLastPost != null) {
            if (itemData.PostInfo.Message != null) {
                txtLastPost.setText(itemData.PostInfo.Message);
            } else {
                txtLastPost.setText("");
            }
        }
        TextView txtLocation = (TextView) v.findViewById(R.id.textLocationSmall);
        if (txtLocation != null) {
            txtLocation.setText(itemData.LocationName);
        }
        TextView txtCategory = (TextView) v.findViewById(R.id.textDescriptionSmall);
        if (txtCategory != null) {
            if (itemData.Category != null) {
                txtCategory.setText(itemData.Category);
            } else {
                txtCategory.setText(" ");
            }

        }
        TextView txtViewCount = (TextView) v.findViewById(R.id.textPeopleViewCountSmall);
        if (txtViewCount != null) {
            txtViewCount.setText(itemData.TotalPlay + "");
        }
        LinearLayout lnPin = (LinearLayout) v.findViewById(R.id.ln_image_pin);
        final ImageView imagePin = (ImageView) v.findViewById(R.id.image_pin);
        if (imagePin != null) {
            if (itemData.Pinned > 0) {
                imagePin.setBackgroundResource(R.drawable.ico_pin_check);
                imagePin.setTag("yes");
            } else {
                imagePin.setBackgroundResource(R.drawable.ico_pin_uncheck);
                imagePin.setTag("no");
            }
        }

        // The icon flips at once, but the tag only changes, and the list reloads, when DoAction
        // returns a value above 0.
        lnPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imagePin.getTag().toString().equalsIgnoreCase("yes")) {
                    imagePin.setBackgroundResource(R.drawable.ico_pin_uncheck);
                    if (dataCenter.DoAction(itemData.ID, 0, DoActionEnum.UnPinStream) > 0) {
                        imagePin.setTag("no");
                        ((ReStreamActivity) owner).ReloadWhenPind(1, 0);
                    }
                } else {
                    imagePin.setBackgroundResource(R.drawable.ico_pin_check);
                    if (dataCenter.DoAction(itemData.ID, 0, DoActionEnum.PinStream) > 0) {
                        imagePin.setTag("yes");
                        ((ReStreamActivity) owner).ReloadWhenPind(1, 0);
                    }
                }
            }
        });
        TextView txtDatetime = (TextView) v.findViewById(R.id.textdatetime);
        if (txtDatetime != null) {
            txtDatetime.setText(Utils.dateToString(itemData.EndDate));
        }
        ImageView imgAvatar = (ImageView) v.findViewById(R.id.imageAvatarRectangle);
        // Radius by bucket: 18 for 600, 35 for 1080, 38 for 1200, and 26 for 480 and 720.
        int radius = 26;
        DisplayImageOptions options;
        if (screensize.equalsIgnoreCase("600")) {
            radius = 18;
        } else if (screensize.equalsIgnoreCase("1080")) {
            radius = 35;
        } else if (screensize.equalsIgnoreCase("1200")) {
            radius = 38;
        }
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(radius))
                .cacheInMemory(true)
                .build();
        ImageLoader.getInstance().displayImage(itemData.ThumbImageUrl, imgAvatar, options);
    }

    /**
     * Buckets the width in portrait, or the height in any other orientation: up to 480 gives
     * "480", then "600", "720" and "1080" as upper limits, and anything larger gives "1200"; for
     * example, 1440 gives "1200".
     */
    private String getscreensize() {
        DisplayMetrics displayMetrics = owner.getResources().getDisplayMetrics();
        String scwidth = "1080";
        if (owner.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (displayMetrics.widthPixels > 480) {
                if (displayMetrics.widthPixels <= 600) {
                    scwidth = "600";
                } else if (displayMetrics.widthPixels <= 720) {
                    scwidth = "720";
                } else if (displayMetrics.widthPixels <= 1080) {
                    scwidth = "1080";
                } else {
                    scwidth = "1200";
                }
            } else {
                scwidth = "480";
            }
        } else {
            if (displayMetrics.heightPixels > 480) {
                if (displayMetrics.heightPixels <= 600) {
                    scwidth = "600";
                } else if (displayMetrics.heightPixels <= 720) {
                    scwidth = "720";
                } else if (displayMetrics.heightPixels <= 1080) {
                    scwidth = "1080";
                } else {
                    scwidth = "1200";
                }
            } else {
                scwidth = "480";
            }
        }
        return scwidth;
    }
}
