/*
 * Shows the members matching a search text passed in the "searchcontent" extra, loading them in
 * pages of 20 from DataCenter.SearchMember into a list that SearchAdapter renders. Two places
 * start page loads: onCreate and pull-to-refresh request page 1, and the adapter calls
 * LoadMoreData with its own page counter when it draws the last row. The isRefresh flag is shared
 * busy state: the starting code sets it before a DownloadData task runs, and only that task's
 * onPostExecute clears it, so page requests never overlap. Tapping a row fetches that member and
 * opens a profile dialog whose follow and block choices are written back into the row.
 */
package tv.allevik.omnideo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.base.FullScreenActivity;

public class SearchActivity extends FullScreenActivity
{
  private SwipeRefreshLayout swipeContainer;
  private TextView tvsearch;
  private LinearLayout tvback;
  private TextView tvloadmore;

  private ListView lvsearch;
  private SearchAdapter adapter;
  private List<Member> list;

  private String searchcontent;
  private String TAG = "SearchActivity";
  /**
   * True while a DownloadData task runs; LoadMoreData, onRefresh and the adapter all check it
   * before starting another page request.
   */
  private boolean isRefresh = false;
  /**
   * False until the first page finishes and again after a pull-to-refresh, so the "load more"
   * footer appears only for pages loaded by scrolling.
   */
  private boolean isloadmore = false;
  private boolean isFirstRun = true;
  /**
   * Set when a page comes back short or empty; the adapter stops asking for pages while it is
   * true, and only a page-1 request resets it.
   */
  private boolean islastpage = false;
  private DataCenter dataCenter;

  /**
   * Read by SearchAdapter before it bumps its page counter, so a last row drawn during a load does
   * not advance the counter.
   */
  public boolean isRefressData()
  {
    return isRefresh;
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.search_activity);
    isFirstRun = true;
    list = new ArrayList();
    searchcontent = getIntent().getStringExtra("searchcontent");

    tvsearch = (TextView) findViewById(R.id.tvsearchcontent);
    tvsearch.setText("" + searchcontent);
    tvsearch.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Reopens the search form without extras, so SearchDialogActivity shows its people-search
        // layout; this screen closes and a new search arrives as a fresh SearchActivity.
        Intent i = new Intent(SearchActivity.this, SearchDialogActivity.class);
        startActivity(i);
        finish();
      }
    });
    tvback = (LinearLayout) findViewById(R.id.search_activity_btnback);
    tvback.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        finish();
      }
    });
    lvsearch = (ListView) findViewById(R.id.listviewsearch);
    lvsearch.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
      {
        new AsyncTask<Void, Void, Void>()
        {
          DialogUserProfile dialog = new DialogUserProfile(SearchActivity.this, R.style.DialogTheme);

          @Override
          protected void onPreExecute()
          {
            super.onPreExecute();
            WorkingSession.getInstance().ShowProgressBox(SearchActivity.this, "Loading...");
          }

          @Override
          protected Void doInBackground(Void... voids)
          {
            // Only the ID of the tapped row is used; the full member is reloaded from DataCenter
            // together with the logged-in member's social network ID.
            Member item = (Member) parent.getAdapter().getItem(position);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            Member currentMember = dataCenter.GetMemberByID(item.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
            dialog.setSelectedMember(currentMember);

            return null;
          }

          @Override
          protected void onPostExecute(Void aVoid)
          {
            super.onPostExecute(aVoid);
            dialog.setUsertype("showprofile");
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
              @Override
              public void onDismiss(DialogInterface dialog1)
              {
                // When the dialog closes, its follow and block flags are stored in the row as 1 or
                // 0 and the list is redrawn, so the row's follow icon and greyed name match the
                // choice made in the dialog.
                if (dialog.getflagfollow()) list.get(position).IsFollow = 1;
                else list.get(position).IsFollow = 0;
                if (dialog.getflagblock()) list.get(position).IsBlock = 1;
                else list.get(position).IsBlock = 0;

                adapter.notifyDataSetChanged();
              }
            });
            WorkingSession.getInstance().DismissProgressBox(SearchActivity.this);
            dialog.show();

          }
        }.execute();
      }
    });
    swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
    swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light);
    swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      @Override
      public void onRefresh()
      {
        // Pull-to-refresh starts over: the list is emptied and the adapter's page counter goes
        // back to 1, so the next scroll-triggered load asks for page 2. isloadmore false keeps the
        // "load more" footer hidden for this reload. A pull while a page loads is ignored.
        if (isRefresh)
        {
          return;
        }
        isloadmore = false;
        list.clear();
        adapter.notifyDataSetChanged();
        adapter.setpagenum(1);
        LoadMoreData(1, 20);
      }
    });

    dataCenter = new DataCenter(getString(R.string.data_ws));
    adapter = new SearchAdapter(this, R.layout.item_listview_searchpeople, list);
    lvsearch.setAdapter(adapter);
    tvloadmore = findViewById(R.id.searchactivity_tv_loadmore);
    tvloadmore.setVisibility(View.GONE);
    // The first page starts 200 ms later and goes straight to DownloadData; it sets isRefresh as
    // LoadMoreData does.
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // The 200 ms wait runs on a background thread, and the request is then started on the UI
          // thread, where the spinner and AsyncTask.execute belong.
          Thread.sleep(200);
          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              swipeContainer.setRefreshing(true);
              isRefresh = true;
              new DownloadData().execute(1, 20);
            }
          });
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

      }
    }).start();

  }

  public void onResume()
  {
    super.onResume();
  }

  /**
   * Starts a page request unless one is already running; the footer becomes visible only when
   * isloadmore is set, that is after a completed load and not right after a pull-to-refresh.
   */
  public void LoadMoreData(int pagenum, int pagesize)
  {
    if (isRefresh)
    {
      return;
    }
    // Set on the UI thread before the task starts, so a second call made while the first task is
    // still queued is already rejected.
    isRefresh = true;
    if (isloadmore)
    {
      tvloadmore.setVisibility(View.VISIBLE);
    }
    new DownloadData().execute(pagenum, pagesize);

  }

  private class DownloadData extends AsyncTask<Integer, Void, Void>
  {
    @Override
    protected Void doInBackground(Integer... params)
    {
      Log.d(TAG, "[LoadData] GetSearchStream...");
      int pagenum = params[0];
      int pagesize = params[1];
      if (pagenum == 1)
      {
        islastpage = false;
      }
      List<Member> listitem = dataCenter.SearchMember(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, searchcontent, pagenum, pagesize);

      if ((listitem != null) && (listitem.size() > 0))
      {
        // A page counts as the last one when it holds fewer than pagesize - 1 rows: with pagesize
        // 20, 18 rows end paging, while 19 or 20 rows let the adapter ask for the next page.
        if (listitem.size() < pagesize - 1)
        {
          islastpage = true;
        }
        runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            list.addAll(listitem);
            adapter.notifyDataSetChanged();
          }
        });
      }
      else
      {
        Log.d(TAG, "No data found");
        // An empty or null result also ends paging, for example when the page after 40 matches
        // comes back empty.
        islastpage = true;
        runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            swipeContainer.setRefreshing(false);
          }
        });
      }
      Log.d(TAG, "[doGetSearchStream] GetFollowingStream done");
      return null;
    }

    /**
     * Runs on the UI thread after doInBackground whether or not rows came back, so clearing
     * isRefresh here is what lets the next LoadMoreData or pull-to-refresh through.
     */
    protected void onPostExecute(Void aVoid)
    {
      super.onPostExecute(aVoid);

      isFirstRun = false;
      isRefresh = false;
      isloadmore = true;
      swipeContainer.setRefreshing(false);
      tvloadmore.setVisibility(View.GONE);
      adapter.notifyDataSetChanged();
    }

  }

  public boolean Getislastpage()
  {
    return islastpage;
  }
}
