/*
 * Shows one user's profile header and a pull-to-refresh list of that user's streams, and opens the
 * player for a tapped stream. onCreate reads the user id, fills the header in the background and
 * wires the list. The first onResume starts a worker thread that clears the list and runs
 * DownloadData for page 1; a swipe and LoadMoreData run DownloadData too. isRefresh is shared
 * across threads as a busy flag: set when a load starts, cleared inside DownloadData's background
 * work. A tap on a live or shared stream stores the stream to play in
 * WorkingSession.MyPlayingStream, then starts PlayStreamVP.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.GetStreamEnum;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.SearchStreamResult;
import tv.allevik.omnideo.DTO.SocialNick;
import tv.allevik.omnideo.DTO.StreamPublish;

public class UserStreamsActivity extends Activity
{
	private final String TAG = "UserStreamsActivity";
	
	private DataCenter dataCenter;
	
	// UI
	private TextView tv_username, tv_location, tv_totallike, tv_slogan, tv_loadmore;
	private ImageView avatarCircle;
	private ListView lvUserStream;
	private Small_item_ListAdapter adapter;
	private SwipeRefreshLayout swipeContainer;
	
	// Data
	private List<StreamPublish> list = new ArrayList<StreamPublish>();
	private Thread getUserStreamThread;
	/**
	 * isRefresh blocks new loads while one runs, isloadmore decides whether the load-more text may
	 * show, and isFirstRun lets onResume start the first load only once.
	 */
	private boolean isGetUserStreamRunning, isRefresh = false, isloadmore = false, isFirstRun = true;
	/**
	 * The scroll position kept by onScroll is compared with lastItemReachIdx after each download
	 * to decide whether to nudge the list.
	 */
	private int listViewCurrentFirstVisibleItem = 0, listViewCurrentVisibleItemCount = 0, lastItemReachIdx = 0;
	
	// Extras
	private int UserID;

	public boolean isRefressData(){
		return this.isRefresh;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "[onCreate] start");
		setContentView(R.layout.userstreams_activity);
		
		Intent intent = getIntent();
		// UserID is 0 when the extra is absent.
		UserID = intent.getIntExtra("USERID", 0);
		
		SetUI();
		SetData();
		
		// Setup ListView
		adapter = new Small_item_ListAdapter(this, R.layout.item_listview_small, list, 0, new Fragment());
		lvUserStream = (ListView)findViewById(R.id.userstream_listview);
		lvUserStream.setAdapter(adapter);
		lvUserStream.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final StreamPublish item = (StreamPublish) parent.getAdapter().getItem(position);
				// Only streams whose status is "Publishing" (case ignored) or that are publicly
				// shared react to a tap; other rows do nothing.
				if(item.PublishStatus.equalsIgnoreCase("Publishing") || item.IsPublicShare){
					WorkingSession.getInstance().ShowProgressBox(UserStreamsActivity.this, "Loading...");
					// xử lý các tác vụ bất đồng bộ: AsyncTask
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							DataCenter dc = new DataCenter(getResources().getString(R.string.data_ws));
	
							// get social network types
							List<SocialNick> listSocialNick = dc.GetListSocialNetWork(item.UserInfo.ID);
							// The social list is created on first use and the fetched types are
							// appended to it; a null fetch result adds nothing.
							if(item.ListSocialNetWork == null) {
								item.ListSocialNetWork = new ArrayList<>();
							}
							if(listSocialNick != null) {
								for(int i = 0 ; i < listSocialNick.size() ; i ++) {
									item.ListSocialNetWork.add(listSocialNick.get(i).SocialNetworkType);
								}
							}
							
							// The stream is looked up with the logged-in member's social network
							// id.
							ResponeStreampublish rs = dc.GetStreamInfo(item.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
							// If the lookup fails, the tapped item itself becomes the playing
							// stream with IsPublicShare cleared, which also stops the replay extra
							// below from being set.
							if(rs == null){
								item.IsPublicShare = false;
								WorkingSession.getInstance().MyPlayingStream = item;
							}
							else{
								// If conversion returns null, MyPlayingStream keeps whatever value
								// it already had.
								StreamPublish playingStream = ResponeStreampublish.ConvertToStreamPublic(rs);
								if(playingStream != null){
									playingStream.ListSocialNetWork = item.ListSocialNetWork;
									WorkingSession.getInstance().MyPlayingStream = playingStream;
								}
							}
							
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							
							WorkingSession.getInstance().DismissProgressBox(UserStreamsActivity.this);
							
							Intent playintent = new Intent(UserStreamsActivity.this, PlayStreamVP.class);
							// Example: shared with status "Ended" gives replay=1; status
							// "Publishing" never does.
							if(item.IsPublicShare && !item.PublishStatus.equalsIgnoreCase("Publishing")) {  // add new to detect whether user playing replay
								playintent.putExtra("replay", 1);
							}
							// The rotation flag is true when IsVideoPortrait is 0.
							playintent.putExtra("MUST-BE-ROTATED", WorkingSession.getInstance().MyPlayingStream.IsVideoPortrait == 0);
							UserStreamsActivity.this.startActivity(playintent);
						}
				       
					}.execute();
				}
			}
		});
		
    	// Đăng ký gọi sự kiện onScroll của listview
		lvUserStream.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				listViewCurrentFirstVisibleItem = firstVisibleItem;
				listViewCurrentVisibleItemCount = visibleItemCount;
			}
		});

		Log.d(TAG, "[onCreate] Done");
	}
	
	private void SetUI()
	{
		tv_username = (TextView)findViewById(R.id.setting_tvusername);
		tv_location = (TextView)findViewById(R.id.setting_tvlocation);
		tv_totallike= (TextView)findViewById(R.id.setting_totallike);
		tv_slogan = (TextView)findViewById(R.id.setting_slogan);
		tv_loadmore = (TextView)findViewById(R.id.userstream_tv_loadmore);
		avatarCircle = (ImageView)findViewById(R.id.imageAvatarCircle);
		
		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
	    swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() 
			{
				// A swipe during a running load is ignored; otherwise the list is emptied and page
				// 1 is requested from offset 0.
				if (isRefresh == false)
				{				
					isloadmore = false;
					list.clear();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
					adapter.setpagenum(1);
					LoadMoreData(1,0,0);
				}
				
			}
		});
	}
	
	private void SetData(){
		// get user data
		dataCenter = new DataCenter(getResources().getString(R.string.data_ws));
		new AsyncTask<Void, Void, Member>() {

			@Override
			protected Member doInBackground(Void... params) {
				Member user = dataCenter.GetMemberByID(UserID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
				return user;
			}
			
			@Override
			protected void onPostExecute(Member user) {
				super.onPostExecute(user);
				// A failed lookup or an unknown user leaves the header as the layout has it.
				if (user == null)
					return;
				// fill user data to the UI
				tv_username.setText("" + user.Username);
				tv_location.setText("" + user.LocationName);
				tv_totallike.setText("" + user.Likes);
				tv_slogan.setText("" + user.Slogan);

				WorkingSession.getInstance().LazyImageLoader.DisplayImage(user.ProfileImage, avatarCircle);
			}
	       
		}.execute();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "[onResume] ");
		
		super.onResume();
		
		// Watch's exit confirmation sets ExitRequesting, so this screen closes as soon as it comes
		// back to front.
		if(WorkingSession.getInstance().ExitRequesting)
		{
			Log.d(TAG, "[onCreate] ExitRequesting = true. Finishing...");
			finish();
			return;
		}
		
		// Only the first resume starts the load; later resumes keep the list as it is.
		if(!isGetUserStreamRunning && isFirstRun)
		{
			isFirstRun = false;
			Log.d(TAG, "[onResume] Start get older stream");
			isGetUserStreamRunning = true;
			getUserStreamThread = new Thread(doGetUserStream);
			getUserStreamThread.start();
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "[onPause] ");
		super.onPause();
		try {
			Log.d(TAG, "[onPause] getUserStreamThread.interrupt();");
			// If onResume never started the thread, the field is null and the catch absorbs the
			// exception; because isFirstRun is already false, the load is not restarted on the
			// next resume.
			isGetUserStreamRunning = false;
			getUserStreamThread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "[onDestroy] ");
		super.onDestroy();
		try {
			Log.d(TAG, "[onDestroy] getUserStreamThread.interrupt();");
			isGetUserStreamRunning = false;
			getUserStreamThread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}
	
	private Runnable doGetUserStream = new Runnable() {
		
		@Override
		public void run() {
			// isRefresh is set before the delay, so swipes and LoadMoreData calls are ignored
			// until DownloadData's background work ends; an interrupt during the sleep only cuts
			// the wait short.
			isRefresh = true;
			Log.d(TAG, "[doGetolderStream]...");
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Call refresh
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Show refresh circle
					swipeContainer.setRefreshing(true);
				}
			}) ;
			
			isloadmore = false;
			// The list is cleared on this worker thread while the redraw is posted to the UI
			// thread.
			list.clear();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
			adapter.setpagenum(1);
			// DownloadData is run directly because LoadMoreData would return early with isRefresh
			// already true.
			new DownloadData().execute(1,0);
		}
	};
	
	/**
	 * Starts a download of the given page and offset unless one is running; lastReachIdx is kept
	 * for the scroll check after the download.
	 */
	public void LoadMoreData(int pagenum, int offset, int lastReachIdx)
	{		
		if (isRefresh) return;
		isRefresh = true;

		lastItemReachIdx = lastReachIdx;
		
		//Show loadmore on refresh
		if (isloadmore) tv_loadmore.setVisibility(View.VISIBLE);
		
		new DownloadData().execute(pagenum, offset);
	}
	
	public int TotalRow()
	{
		// Holds TotalRows from the last response that had a stream list; 0 until then.
		return UserStreamTotalRows;
	}
	
	private int UserStreamTotalRows = 0;
	/**
	 * Fetches one page in the background and, on the UI thread, appends it to list.
	 */
	private class DownloadData extends AsyncTask<Integer, Void, SearchStreamResult>{

		@Override
		protected SearchStreamResult doInBackground(Integer... params) {
			int pagenum = params[0];
			int offset = params[1];

			if (pagenum == 1)
			{
				// Page 1 empties the list again here, so a page-1 load never appends to old rows.
				list.clear();
			}

			Log.d(TAG, "[DownloadData] start get user stream");
			SearchStreamResult rs = dataCenter.GetStreamCategory(UserID, pagenum, 
					WatchReplayFragment.DOWNLOAD_MAX_ITEM, offset, GetStreamEnum.SearchUserStream);
			Log.d(TAG, "[DownloadData] GetStreamEnum.SearchUserStream done");
			// The busy flag is cleared before onPostExecute appends, so another load can start in
			// between.
			isRefresh=false;

			if(rs == null) {
				Log.d(TAG, "No data found");
				// hide the refresh circle
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						swipeContainer.setRefreshing(false);
					}
				});
			}

			return rs;
		}

		@Override
		protected void onPostExecute(SearchStreamResult result) {
			super.onPostExecute(result);
			// A null result or a null stream list counts as no data and leaves TotalRows
			// unchanged.
			if(result != null && result.ListStream != null) {
				
				UserStreamTotalRows = result.TotalRows;
				
				final List<StreamPublish> listnew = new ArrayList<StreamPublish>();
				StreamPublish stemp;
				for (ResponeStreampublish temp : result.ListStream) {
					stemp = ResponeStreampublish.ConvertToStreamPublic(temp);
					listnew.add(stemp);
				}

				// Fill to list
				list.addAll(listnew);
				adapter.notifyDataSetChanged();
			} else {
				Log.d(TAG, "[doGetHotStream] No data found");
			}
			
			// Each finished download, with or without data, enables the load-more text and hides
			// both indicators.
			isloadmore = true;
			swipeContainer.setRefreshing(false);
			tv_loadmore.setVisibility(View.GONE);
			
			// Nếu người dùng đang nằm ở dưới cùng. => Scroll down xuống tí để user biết là có thêm data
			if(listViewCurrentFirstVisibleItem+listViewCurrentVisibleItemCount > lastItemReachIdx) 
		    {
				lvUserStream.smoothScrollBy(100, 2000);
		    }
		}
	}
}
