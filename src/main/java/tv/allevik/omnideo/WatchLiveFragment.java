/*
 * Shows a pull-to-refresh list of live streams fetched page by page from a DataCenter web service,
 * and keeps it current with a background polling thread. Loads go through LoadMoreData or
 * RefreshDataOnSwipe into the DownloadData task. That task queries either the plain listing or the
 * search-filtered one in pages of 10, then posts the rows into the shared list on the UI thread.
 * DoResume runs 200 ms after onResume: it registers a broadcast receiver, drops a stream that has
 * ended, reloads when needed and starts the poller, which onPause and onDestroy stop. While the
 * list sits at the top, the poller reloads roughly every 30 seconds; otherwise it only checks for
 * a newer stream to show a banner. lastTest is the poller's clock, and other paths move it forward
 * or back to delay or hasten the next reload.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logger.Log;

import org.apache.http.conn.ConnectTimeoutException;

import tv.allevik.omnideo.DTO.GetStreamEnum;
import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.SearchStreamResult;
import tv.allevik.omnideo.DTO.SocialNick;
import tv.allevik.omnideo.DTO.StreamPublish;

public class WatchLiveFragment extends Fragment
{
	private DataCenter dataCenter;
	private PublishStreamListAdapter adapter;
	/**
	 * Polling thread running doGetWatchableStream; a new one is created on each DoResume and
	 * interrupted in onPause and onDestroy.
	 */
	private Thread getWatchableStreamThread;
	/**
	 * The same list instance is handed to the adapter, so rows change by mutating it and then
	 * calling notifyDataSetChanged.
	 */
	private List<StreamPublish> list;
	private ListView listPublishStream;
	/**
	 * Holds the most recently constructed instance, overwritten by each constructor call.
	 */
	private static WatchLiveFragment theInstance;

	private final String TAG = "WatchLiveFragment";

	private boolean issearch = false;
	/**
	 * False until a load succeeds; when true, LoadMoreData shows the load-more label. Every reset
	 * to page 1 sets it back to false, so a full reload shows only the swipe spinner.
	 */
	private boolean isloadmore = false;
	private TextView tv_loadmore;

	private boolean IsFirstRun = true;
	/**
	 * True from onCreateView until the first successful load finishes in
	 * DownloadData.onPostExecute.
	 */
	public boolean IsCreateView = false;

	/**
	 * In-flight gate for DownloadData: set by LoadMoreData, cleared at the end of doInBackground
	 * when a member is logged in, and cleared again in onPostExecute. The poller also skips its
	 * reload while it is set.
	 */
	private boolean isRefresh = false;
	private DownloadData currentDataLoader;
	private SwipeRefreshLayout swipeContainer;
	private TextView tv_message_newstream;
	private LinearLayout ln_message_newstream;
	/**
	 * Set from CheckNewStream's background thread when the server's newest stream starts later
	 * than the list head; consumed by onScroll once the list reaches the top.
	 */
	private boolean isNewStream = false;

	/**
	 * Last values reported by onScroll, read by the poller and by DownloadData.onPostExecute.
	 */
	private int listViewCurrentFirstVisibleItem = 0;
	private int listViewCurrentVisibleItemCount = 0;

	/**
	 * Row index passed to LoadMoreData; after a successful load, if the visible window ends past
	 * it, the list is nudged down.
	 */
	private int lastItemReachIdx;
	/**
	 * Non-null only between DoResume registering it and onPause unregistering it.
	 */
	private BroadcastReceiver receiver = null;

	public WatchLiveFragment()
	{
		Log.d(TAG, "[ctor]...");
		theInstance = this;
	}

	/**
	 * Lets callers see whether a DownloadData load is in flight.
	 */
	public boolean isRefressData()
    {
        return isRefresh;
    }

    public static WatchLiveFragment getInstance()
	{
		return theInstance;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Log.d(TAG, "[onCreateView] ...");
        // Each view creation makes a new DataCenter, list and adapter, so rows from an earlier
        // view are not carried over.
        View view = inflater.inflate(R.layout.watch_live_activity, container, false);
        IsFirstRun = true;
        IsCreateView = true;
        this.dataCenter = new DataCenter(getResources().getString(R.string.data_ws));
        this.list = new ArrayList<StreamPublish>();
        this.adapter = new PublishStreamListAdapter(getActivity(), R.layout.item_listview_big,R.layout.item_listview_small, this.list, 0, this);
        this.swipeContainer = (SwipeRefreshLayout)view.findViewById(R.id.swipeContainer);

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Ignored while a load is in flight. Otherwise it clears the search condition so
                // the refresh returns to the plain listing, empties the list and reloads page 1.
                if (!isRefresh)
                {
                    WorkingSession.getInstance().ClearSearchCondition();
                    isloadmore = false;
                    list.clear();
                    adapter.notifyDataSetChanged();
                    adapter.setpagenum(1);
                    LoadMoreData(1, 0, 0);
                }
            }
        });
        this.listPublishStream = (ListView)view.findViewById(R.id.watch_live_listview);
        this.listPublishStream.setAdapter(this.adapter);
        this.listPublishStream.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                final StreamPublish stream = (StreamPublish)parent.getAdapter().getItem(position);
                // Only rows whose PublishStatus is Publishing, compared case-insensitively, open
                // the player; other taps do nothing.
                if (!stream.PublishStatus.equalsIgnoreCase("Publishing")) return;
                WorkingSession.getInstance().ShowProgressBox(getActivity(),"Please wait...");
                AsyncTask<Void, Void, Void> doListSocialNetWork = new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... voids)
                    {
                        // Runs off the UI thread: appends the broadcaster's social network types
                        // to the stream, creating its list if absent, then publishes the stream as
                        // MyPlayingStream for the player activity.
                        List<SocialNick> listSocial = dataCenter.GetListSocialNetWork(stream.UserInfo.ID);
                        if (stream.ListSocialNetWork == null) stream.ListSocialNetWork = new ArrayList<String>();
                        if (listSocial != null)
                        {
                            for (int i = 0; i < listSocial.size(); i++)
                            {
                                stream.ListSocialNetWork.add(listSocial.get(i).SocialNetworkType);
                            }
                        }
						// The background step takes at least one second, so the progress box stays
						// up that long before the player starts.
						try{Thread.sleep(1000);}catch (Exception e){}
                        WorkingSession.getInstance().MyPlayingStream = stream;
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        super.onPostExecute(aVoid);
                        WorkingSession.getInstance().DismissProgressBox(getActivity());
                        Intent intent = new Intent(getActivity(), PlayStreamVP.class);
                        // The extra is true when IsVideoPortrait is 0; any other value sends
                        // false.
                        intent.putExtra("MUST-BE-ROTATED", (WorkingSession.getInstance().MyPlayingStream.IsVideoPortrait == 0));
                        startActivity(intent);
                    }
                };
                doListSocialNetWork.execute();
            }
        });

        this.listPublishStream.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                listViewCurrentFirstVisibleItem = firstVisibleItem;
                listViewCurrentVisibleItemCount = visibleItemCount;
                int childCount = listPublishStream.getChildCount();
                // The first row's top is 0 only when the list is scrolled fully to the top. With a
                // pending new-stream flag, this hides the banner, clears the flag so it fires
                // once, and refreshes after 500 ms.
                if (firstVisibleItem == 0 && childCount > 0 && listPublishStream.getChildAt(0).getTop() == 0 && isNewStream)
                {
                    Log.d(TAG, "Load data when have new stream");
                    ln_message_newstream.setVisibility(View.GONE);
                    isNewStream = false;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            RefreshDataOnSwipe();
                        }
                    }, 500);

                }
            }
        });
        tv_loadmore = (TextView) view.findViewById(R.id.watch_live_tv_loadmore);
        tv_loadmore.setVisibility(View.GONE);

        tv_message_newstream = (TextView) view.findViewById(R.id.message_newstream_tvcontent);
        tv_message_newstream.setText(Html.fromHtml("&#8679; New Streams"));
        ln_message_newstream = (LinearLayout)view.findViewById(R.id.message_newstream_lnparent);
        ln_message_newstream.setVisibility(View.GONE);
        // Tapping the banner scrolls to the top, which lets the scroll listener above trigger the
        // refresh.
        ln_message_newstream.setOnClickListener(ln_newstream_click);
		return view;
	}
    /**
     * Poller's reference clock: a reload is due once more than 30 seconds have passed since it. It
     * is written from the UI thread, the poller thread and DownloadData's background thread.
     */
    private Time lastTest = new Time();
	@Override
	public void onPause()
    {
        Log.d(TAG,"[onPause] ");
        super.onPause();
		Log.d(TAG, "[BroadcastReceiver] Unregister Receiver from Notification ...");
		try
        {
            Log.d(TAG,"[onPause] getWatchableStreamThread.interrupt();");
            // Clearing the flag ends the poller's loop at its next check, and interrupt wakes it
            // from sleep so it exits at once. If no thread was ever started, the exception is
            // caught below.
            isGetWatchableStreamRunning = false;
            getWatchableStreamThread.interrupt();
            if (receiver != null)
			{			
				if (getActivity() != null)
				{     
					 getActivity().unregisterReceiver(receiver);
				}
				receiver = null;
			}				
			
		}catch (Exception e) {e.printStackTrace();}
		System.gc();
	}

    public void onResume()
    {
        Log.d(TAG,"[onResume] ");
        super.onResume();
        // DoResume runs 200 ms later on the UI thread's looper; a pause inside that window does
        // not cancel it.
        Handler handle = new Handler();
        handle.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                DoResume();
            }
        }, 200);
    }

    /**
     * Set by RefreshDataOnSwipe; lets the next DoResume skip the full reload once and only restart
     * the poller.
     */
    private boolean isRefreshDataOnSwipe = false;
    private void DoResume()
    {
		Log.d(TAG, "[DoResume] Register Receiver from Notification ...");
		try
		{
			// The receiver sets lastTest to a fixed past date, so the poller's next tick sees more
			// than 30 seconds elapsed and reloads, unless it is paused, scrolled away from the top
			// or mid-load.
			if (receiver == null)
			{		 
		    	receiver = new BroadcastReceiver()
		    	{
				    public void onReceive(Context context, Intent intent)
				    {
				    	Log.d(TAG, "[onReceive]..." );
				    	Log.d(TAG, "[BroadcastReceiver] Update UI WatchLive Activity from Notification ...");
				    	lastTest.set(1, 1, 2000);
				    }
				};
			
		    	IntentFilter filter = new IntentFilter();
				filter.addAction("intent.notification.updateui");
			
				if (getActivity() != null)
				{
					getActivity().registerReceiver(receiver, filter); 
				}			
			}	
		}catch(Exception e){Log.d(TAG, "exception: registerReceiver" + e.getMessage());}
	
   	
		WorkingSession.getInstance().DismissProgressBox(getActivity());

          // StreamIdFromStreamOver names a stream that ended while the user was away. Rows with
          // that ID are removed, and the marker is reset to 0 so this runs once. Example: IDs 5, 7
          // and 9 with marker 7 leave 5 and 9.
          if (WorkingSession.getInstance().StreamIdFromStreamOver!=0)
          {
              List<StreamPublish> tempList = new ArrayList<StreamPublish>();
              for(int i=0;i<list.size();i++)
              {
                  if (list.get(i).ID != WorkingSession.getInstance().StreamIdFromStreamOver)
                  {
                      tempList.add(list.get(i));
                  }
              }
              WorkingSession.getInstance().StreamIdFromStreamOver = 0;
              list.retainAll(tempList);
              if(getActivity()!=null)
              {
                  this.getActivity().runOnUiThread(new Runnable()
                  {
                      @Override
                      public void run()
                      {
                          adapter.notifyDataSetChanged();
                      }
                  });
              }
          }

        // A full reload runs when the poller was stopped or when any search filter text is set.
        if (!isGetWatchableStreamRunning || WorkingSession.getInstance().Search_live_category.length()>0 ||
                WorkingSession.getInstance().Search_live_content.length()>0)
        {
            Log.d(TAG, "[onResume] Start get live stream");
            //if not change filter, don't refresh all data, just refresh all time
            if(isRefreshDataOnSwipe && !WorkingSession.getInstance().isReturnFromSearchLive)
            {
                isRefreshDataOnSwipe = false;
                isGetWatchableStreamRunning = true;
                IsFirstRun = false;
                getWatchableStreamThread = new Thread(doGetWatchableStream);
                getWatchableStreamThread.start();
                return;
            }

            // The spinner is switched on from a short-lived thread that posts back to the UI
            // thread.
            Thread loadindata = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(getActivity()!=null)
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                swipeContainer.setRefreshing(true);
                            }
                        });
                }
            });
            loadindata.start();

            list.clear();
            Activity a = getActivity();
            if (a != null)
            {
                a.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            isloadmore = false;

            // If a load is already in flight, LoadMoreData starts nothing, and the list just
            // cleared is refilled by that earlier load.
            LoadMoreData(1, 0, 0);
        }
        WorkingSession.getInstance().isReturnFromSearchLive = false;
        isGetWatchableStreamRunning = true;
        IsFirstRun = false;
        // The new thread resets lastTest to now when it starts, so its first reload comes about 30
        // seconds later.
        getWatchableStreamThread = new Thread(doGetWatchableStream);
        getWatchableStreamThread.start();
    }
	@Override
	public void onDestroy() 
	{
        Log.d(TAG, "[onDestroy] ");
		super.onDestroy();
		try
		{
            Log.d(TAG,"[onDestroy] getWatchableStreamThread.interrupt();");
			isGetWatchableStreamRunning = false;
			// Stops the poller the same way as onPause; a thread that was never started ends in
			// the caught exception.
			getWatchableStreamThread.interrupt();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}			
	}
	
	/**
	 * Single-flight gate: returns false while a load is running. page is the page number, and
	 * 1 clears the list. lastItemReachIdx is the row index compared against after the load to
	 * decide on a nudge scroll.
	 */
	public boolean LoadMoreData(int page,int startIndex,int lastItemReachIdx)
	{
		// startIndex is passed through to DownloadData as the offset argument of the query.
		if(isRefresh) return false;
		isRefresh = true;
        if(isloadmore)
            tv_loadmore.setVisibility(View.VISIBLE);
		// Returns true only when a new DownloadData task was started.
		this.lastItemReachIdx = lastItemReachIdx;
		
		currentDataLoader = new DownloadData();
		currentDataLoader.execute(page,startIndex);
        return true;
	}

	public void RefreshDataOnSwipe()
	{
        // Read by the next DoResume to skip its full reload.
        isRefreshDataOnSwipe = true;
		tv_loadmore.setVisibility(View.GONE);
		swipeContainer.setRefreshing(true);
		list.clear();
        try
        {
            adapter.notifyDataSetChanged();
        }catch (Exception ex)
        {
            Log.e(TAG,"[RefreshDataOnSwipe] "+ex.getLocalizedMessage());
            ex.printStackTrace();
        }

		// If the fragment is detached, it stops after clearing rows, leaving the spinner on and
		// the poller clock untouched.
		if (!isAdded()) return;
		isloadmore = false;

		adapter.setpagenum(1);
		// Starts DownloadData directly, without the isRefresh gate in LoadMoreData, so it can run
		// alongside a load already in flight.
		currentDataLoader = new DownloadData();
		currentDataLoader.execute(1,0);
		// Resetting the poller clock here makes the poller wait another 30-plus seconds before its
		// own reload.
		Time now = new Time();
		now.setToNow();
		lastTest = now;
	}

	private boolean isPauseRefreshData = false;
	/**
	 * params[0] is the page and params[1] the start index. The result is false only when there is
	 * no logged member with social network info.
	 */
	private class DownloadData extends AsyncTask<Integer,Void,Boolean>
	{	
		@Override
		protected Boolean doInBackground(Integer... params) 
		{		
			int page = 0;
			int startIndex = 0;

			page = params[0].intValue();
			startIndex = params[1].intValue();

			// Page 1 replaces rather than appends: the list is emptied on the UI thread before the
			// query.
			if (page == 1 && getActivity() != null)
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						list.clear();
						adapter.notifyDataSetChanged();
					}
				});

            Log.d(TAG, "[doInBackground] Get Live stream...");

            if (WorkingSession.getInstance().LoggedMember != null && WorkingSession.getInstance().LoggedMember.SocialNetworkInfo != null)
            {
                SearchStreamResult childs;
                // With no search filter text, the plain listing is queried; otherwise the filtered
                // search is. Both ask for 10 rows at the given page and startIndex.
                if(WorkingSession.getInstance().Search_live_category.length()<=0&& WorkingSession.getInstance().Search_live_content.length()<=0)
                    childs = dataCenter.GetStreamCategory(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, page, 10, startIndex, GetStreamEnum.SearchWatch);
                else
                    childs = dataCenter.SearchStreamwithcondition(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, page, 10, startIndex, WorkingSession.getInstance().Search_live_content, WorkingSession.getInstance().Search_live_category, GetStreamEnum.SearchConditionLive);
                WorkingSession.getInstance().IsSearched = true;

                if (childs == null || childs.ListStream == null || childs.ListStream.size() <= 0)
                {
                    // Only an exact ConnectTimeoutException class match counts; subclasses do not.
                    if (dataCenter.getLastException() != null && dataCenter.getLastException().getClass() == ConnectTimeoutException.class) //khi mất kết nối ko lỗi, ko castexception thì sẽ phải pause doing một khoảng time sau
                    {
                        // Moves lastTest 180000 ms ahead. The poller's difference is then negative
                        // and passes 30 seconds only about 210 seconds from now, so polling backs
                        // off for three and a half minutes.
                        long nextStartTime = System.currentTimeMillis() + (60000 * 3); //xx giây sau sẽ bắt đầu check
                        lastTest.set(nextStartTime);
                    }
                    Log.d(TAG, "[doGetWatchableStream] No data found");
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // An empty page clears everything, including earlier pages when
                                // this was a load-more request.
                                list.clear();
                                adapter.clear();
                                swipeContainer.setRefreshing(false);
                            }
                        });
                } else
                {
                    // The server's TotalRows is kept for TotalRow().
                    LiveStreamTotalRows = childs.TotalRows;

                    List<StreamPublish> tempList = new ArrayList<StreamPublish>();
                    for (ResponeStreampublish item : childs.ListStream)
                    {
                        tempList.add(ResponeStreampublish.ConvertToStreamPublic(item));
                    }
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Rows are appended, so later pages extend the list built from
                                // page 1.
                                list.addAll(tempList);
                                adapter.notifyDataSetChanged();
                            }
                        });
                }
                // Cleared here, before onPostExecute, so the poller and LoadMoreData can start the
                // next load as soon as the query returns.
                isRefresh = false;
            }
            else
            {
				Log.d(TAG, "[doInBackground] LoggedMember = null or LoggedMember.SocialNetworkInfo = null");
				return false;	
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			Log.d(TAG, "[onPostExecute] result: "+result);
			isRefresh = false;
            swipeContainer.setRefreshing(false);
			if(!result) return;

			isloadmore = true;
			IsCreateView = false;
			tv_loadmore.setVisibility(View.GONE);
			// Example: after LoadMoreData(2, 10, 9) with first visible row 3 and 7 visible rows, 3
			// + 7 = 10 > 9, so the list scrolls 100 pixels over 2000 ms to reveal the new rows.
			if (listViewCurrentFirstVisibleItem + listViewCurrentVisibleItemCount > lastItemReachIdx)
			{			    
				listPublishStream.smoothScrollBy(100, 2000);
			}
		}	
	}
	
    /**
     * Polling loop run on getWatchableStreamThread: it ticks every 500 ms and acts only when more
     * than 30 whole seconds have passed since lastTest.
     */
    private Runnable doGetWatchableStream = new Runnable()
    {
    	@Override
    	public void run()
    	{
    		lastTest.setToNow();   		    		
    		while(isGetWatchableStreamRunning)
            {
		        try
		        {
				    Thread.sleep(500);
                    Time now = new Time();
                    now.setToNow();

                    long milisecondsDiff = now.toMillis(true) - lastTest.toMillis(true);
                    long secsDiff = TimeUnit.MILLISECONDS.toSeconds(milisecondsDiff);
                    // toSeconds truncates, so 30999 ms counts as 30 and the loop keeps waiting;
                    // the first action comes after 31 seconds.
                    if(secsDiff<=30) continue;

                    // Resetting before the checks below means a paused, scrolled or busy tick
                    // still starts a new 30-second wait.
                    lastTest = now;
                    if(isPauseRefreshData)
                    {
                        Log.d(TAG,"[doGetstreamreplay] pausing...");
                        continue;
                    }

                    //neu load du lieu lai ma list live stream chua scroll ve top, thi chi check xem co stream moi, ko reload data
                    if(listPublishStream.getChildCount() >0 && listPublishStream.getChildAt(0).getTop()<0 && listViewCurrentFirstVisibleItem != 0)
                    {
                        Log.d(TAG, "[doGetLivestream] listview is not scroll on top");
                        CheckNewStream();
                        continue;
                    }

                    if(isRefresh)
                    {
                        continue;
                    }

		        	if(!Thread.currentThread().isInterrupted())
		        	{            
		        		Log.d(TAG, "[doGetWatchableStream]...");

		        		if (getActivity() != null)
		        		{
			        		getActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{
									swipeContainer.setRefreshing(true);
								}
							});		        			
			        		getActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{
									list.clear();
									adapter.notifyDataSetChanged();
								}
							});
						}
		        		isloadmore = false;
					
						adapter.setpagenum(1);
						// Page 1 reload through the gate; if a load started in the meantime, this
						// call starts nothing.
						LoadMoreData(1,0,0);
		        	}
		        	else
		        	{
			        	break;
		        	}
		        }
			    catch(InterruptedException e)
			    {
			    	Log.d(TAG, "[doGetWatchableStream] Thread interrupted");
			    	break;
			    }
                catch (Exception e)
                {
                    Log.d(TAG, "[doGetWatchableStream] " + e.getMessage());
                    e.printStackTrace();
                }
		    }
    	} 
    };

    /**
     * Total row count from the last non-empty DownloadData result; it keeps its old value when a
     * page comes back empty.
     */
    private int LiveStreamTotalRows = 0;
	public int TotalRow()
	{
		return LiveStreamTotalRows;
	}

	/**
	 * Asks for a single row (page 1, size 1) using the same filter rule as DownloadData and
	 * compares its StartDate with the list's first row. A greater value sets isNewStream and shows
	 * the banner; anything else hides it.
	 */
	private void CheckNewStream()
	{
		AsyncTask<Void,Void,Boolean> checkNewStream = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... voids)
			{
				SearchStreamResult childs = new SearchStreamResult();
				if(WorkingSession.getInstance().Search_live_category.length()<=0&& WorkingSession.getInstance().Search_live_content.length()<=0)
					childs = dataCenter.GetStreamCategory(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, 1, 1, 0, GetStreamEnum.SearchWatch);
				else
					childs = dataCenter.SearchStreamwithcondition(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, 1, 1, 0, WorkingSession.getInstance().Search_live_content, WorkingSession.getInstance().Search_live_category, GetStreamEnum.SearchConditionLive);

                // An empty local list never reports a new stream, since there is no head row to
                // compare with.
                if (childs == null || childs.ListStream == null || childs.ListStream.size() <= 0 || list.isEmpty())
                {
                    Log.d(TAG, "No data found");
                    return false;
                }
				StreamPublish streamItem = ResponeStreampublish.ConvertToStreamPublic(childs.ListStream.get(0));
				int kq = streamItem.StartDate.compareTo(list.get(0).StartDate);
				if(kq>0)
				{
                    Log.d(TAG, "have new stream");
					isNewStream = true;
					return true;
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean)
			{
				super.onPostExecute(aBoolean);
				if(aBoolean)
				{
					ln_message_newstream.setVisibility(View.VISIBLE);
				}
				else
					ln_message_newstream.setVisibility(View.GONE);
			}
		};
		checkNewStream.execute();
	}

	private View.OnClickListener ln_newstream_click = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			listPublishStream.setSmoothScrollbarEnabled(true);
			listPublishStream.smoothScrollToPosition(0);
		}
	};

	/**
	 * While paused, the poller's ticks still reset lastTest, so after unpausing it can take about
	 * 30 seconds before the next reload.
	 */
	public void toggleRefreshData(boolean isPause)
    {
        this.isPauseRefreshData = isPause;
    }

	/**
	 * Loop condition for the poller: set by DoResume, cleared by onPause and onDestroy.
	 */
	private boolean isGetWatchableStreamRunning = false;
}
