/*
 * Renders each found Member as a row with name, round profile picture and a follow toggle, and
 * drives paging for SearchActivity. When the last row of the list is drawn inside a SearchActivity
 * that is neither busy nor at its last page, the adapter advances its own page counter and asks
 * the activity for that page; the activity sets the counter back to 1 on pull-to-refresh. The
 * follow toggle calls DataCenter.DoAction off the UI thread. The new state goes into the Member
 * and into the button's tag only after the server returns a positive result.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.HelperUtility.CircleBitmapDisplayer;

public class SearchAdapter extends ArrayAdapter<Member>
{
  private int ResourceID;
  private DataCenter dataCenter;
  private final String TAG = "SearchAdapter";
  private Activity activity;
  /**
   * Number of the last page requested; the activity loads page 1 itself, so the first
   * scroll-triggered request is page 2.
   */
  private int pagenum = 1;

  public SearchAdapter(Activity activity, int resource, List<Member> objects)
  {
    super(activity, resource, objects);
    ResourceID = resource;
    this.activity = activity;
    dataCenter = new DataCenter(activity.getString(R.string.data_ws));
  }

  public void setpagenum(int pagenum)
  {
    this.pagenum = pagenum;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Each call inflates a new row view, because convertView is never reused, so the listeners and
    // tags set in SetData belong to the member at this position.
    View mainview = inflater.inflate(ResourceID, parent, false);
    if (position < getCount())
    {
      final Member member = getItem(position);
      SetData(mainview, member, position);
      // Reaching the last row triggers loading of the next page
      if (getCount() > 0 && position == getCount() - 1 && activity.getClass() == SearchActivity.class && !((SearchActivity) activity).Getislastpage())
      {
        // The busy check comes before the increment, so a last row redrawn while a page loads does
        // not skip a page; the exact class check above means other activities using this adapter
        // never page through it.
        if (((SearchActivity) activity).isRefressData())
        {
          return mainview;
        }
        else
        {
          pagenum++;
          ((SearchActivity) activity).LoadMoreData(pagenum, 20);
        }
      }
    }
    return mainview;
  }

  private void SetData(View mainview, final Member member, final int position)
  {
    TextView tvname = mainview.findViewById(R.id.item_listview_searchpeople_tvname);
    if (tvname != null)
    {
      tvname.setText(String.format("%s", member.Username));
      // Blocked members are shown in grey; because the row is freshly inflated, every other name
      // keeps the layout's default colour.
      if (member.IsBlock > 0)
      {
        tvname.setTextColor(Color.GRAY);
      }
    }
    final ImageView btnfollow = mainview.findViewById(R.id.searchpeople_btnfollow);
    if (member.IsFollow > 0)// is following
    {
      btnfollow.setBackgroundResource(R.drawable.ico_unfollow3);
      // The tag "yes" or "no" mirrors IsFollow and decides which action the next click sends.
      btnfollow.setTag("yes");
    }
    else// not_yet following
    {
      btnfollow.setBackgroundResource(R.drawable.ico_follow3);
      btnfollow.setTag("no");
    }
    LinearLayout lnbtnfollow = mainview.findViewById(R.id.searchpeople_ln_btnfollow);
    lnbtnfollow.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (btnfollow.getTag().toString().equalsIgnoreCase("yes"))
        {
          // The icon changes before the request; the tag and the member's IsFollow change only when
          // DoAction, run off the UI thread, returns a positive result.
          btnfollow.setBackgroundResource(R.drawable.ico_follow3);
          new AsyncTask<Void, Void, Integer>()
          {
            @Override
            protected Integer doInBackground(Void... voids)
            {
              return dataCenter.DoAction(member.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, DoActionEnum.UnFollow);
            }

            @Override
            protected void onPostExecute(Integer rs)
            {
              if (rs > 0)
              {
                btnfollow.setTag("no");
                member.IsFollow = 0;
                Toast.makeText(getContext(), "Not Following", Toast.LENGTH_SHORT).show();
                // In SettingListFollowActivity's "following" list, a successful unfollow also
                // removes the row at this position through the activity.
                if (activity.getClass() == SettingListFollowActivity.class && SettingListFollowActivity.followtype.equalsIgnoreCase("following"))
                {
                  ((SettingListFollowActivity) activity).RemoveandReloadData(position);
                }
              }
            }
          }.execute();
        }
        else
        {
          btnfollow.setBackgroundResource(R.drawable.ico_unfollow3);
          new AsyncTask<Void, Void, Integer>()
          {
            @Override
            protected Integer doInBackground(Void... voids)
            {
              return dataCenter.DoAction(member.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, DoActionEnum.Follow);
            }

            @Override
            protected void onPostExecute(Integer rs)
            {
              if (rs > 0)
              {
                btnfollow.setTag("yes");
                member.IsFollow = 1;
                Toast.makeText(getContext(), "Following", Toast.LENGTH_SHORT).show();

              }
            }
          }.execute();
        }
      }
    });
    ImageView imageView = mainview.findViewById(R.id.item_listview_searchpeople_image);
    if (member.ProfileImage != null)
    {
      DisplayImageOptions options;
      // Pictures are drawn round by CircleBitmapDisplayer and kept in the loader's memory cache;
      // without a ProfileImage value the layout's own image stays in place.
      options = new DisplayImageOptions.Builder().displayer(new CircleBitmapDisplayer(0, 0)).cacheInMemory(true).build();
      ImageLoader imageLoader = ImageLoader.getInstance();
      imageLoader.displayImage(member.ProfileImage, imageView, options);
    }
  }
}
