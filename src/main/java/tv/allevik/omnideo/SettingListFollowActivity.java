/*
 * Lists either the members the logged-in user follows or the members who follow them, chosen by
 * the "followtype" intent extra, beneath a profile header. onCreate stores the extra, builds the
 * views, binds the shared list to a SearchAdapter and starts a DownloadData task. onResume refills
 * the header from WorkingSession every time the screen is shown. The download runs the DataCenter
 * query on a worker thread and posts the rows to the UI thread. Swipe-to-refresh clears the list
 * and starts a new task.
 */
package tv.allevik.omnideo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.GetMemberEnum;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.base.FullScreenActivity;

public class SettingListFollowActivity extends FullScreenActivity {
    private String TAG = "SettingListFollowActivity";

    private ListView lvfollow;
    private List<Member> list;
    private SearchAdapter adapter;
    private DataCenter dataCenter;
    private SwipeRefreshLayout swipeContainer;

    private LinearLayout ln_title;
    private ImageView btnback;
    private LinearLayout ln_btnback;
    private TextView tv_username, tv_location, tv_totallike, tv_slogan, tv_followtype;
    private ImageView avatarCircle;

    /**
     * Because this field is static, every instance of this activity shares it. Each onCreate
     * overwrites it with its own extra, and DownloadData reads it when the task runs.
     */
    public static String followtype;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_listfollow_activity);
        // Holds null when the extra is absent. SetData then shows "Followers", and DownloadData
        // fetches nothing.
        followtype = getIntent().getStringExtra("followtype");
        SetUI();
        SetData();
        // Must follow SetData, because the task uses the dataCenter, list and adapter that SetData
        // creates.
        DoGetListFollow();
    }

    private void DoGetListFollow() {
        final DownloadData download = new DownloadData();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Turns the refresh indicator on after a 500 ms pause, posted to the UI thread
                    // from this worker thread, unless the download has already finished.
                    Thread.sleep(500);
                    SettingListFollowActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (download.getStatus() != AsyncTask.Status.FINISHED)
                                swipeContainer.setRefreshing(true);
                        }
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // The timer thread checks the status of this same instance. Each refresh needs a new task
        // because an AsyncTask executes only once.
        download.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the header is filled on first display as
        // well as on every return to this screen.
        LoadData();
    }

    private void SetUI() {
        lvfollow = findViewById(R.id.setting_lvfollow);
        tv_username = findViewById(R.id.setting_tvusername);
        tv_location = findViewById(R.id.setting_tvlocation);
        tv_totallike = findViewById(R.id.setting_totallike);
        tv_slogan = findViewById(R.id.setting_slogan);
        tv_followtype = findViewById(R.id.setting_listfollow_followtype);
        avatarCircle = findViewById(R.id.imageAvatarCircle);

        ln_title = findViewById(R.id.setting_ln_title_template);
        ln_title.setOnClickListener(ln_title_click);
        btnback = findViewById(R.id.setting_listfollow_btnback);
        ln_btnback = findViewById(R.id.setting_listfollow_lnbtnback);
        ln_btnback.setOnClickListener(btn_back_click);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared before the reload because DownloadData appends rows and never replaces
                // the list.
                list.clear();
                new DownloadData().execute();
            }
        });
    }

    private void SetData() {
        // The match ignores case, so "FOLLOWING" also shows "Following". Any other value,
        // including null, shows "Followers".
        if (followtype != null && followtype.equalsIgnoreCase("following")) {
            tv_followtype.setText("Following");
        } else {
            tv_followtype.setText("Followers");
        }

        dataCenter = new DataCenter(getString(R.string.data_ws));
        list = new ArrayList<>();
        adapter = new SearchAdapter(this, R.layout.item_listview_searchpeople, list);
        lvfollow.setAdapter(adapter);
    }

    private void LoadData() {
        tv_username.setText(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Username + "");
        tv_location.setText(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.LocationName + "");
        tv_totallike.setText(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Likes + "");
        tv_slogan.setText(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Slogan + "");

        WorkingSession.getInstance().LazyImageLoader.DisplayImage(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ProfileImage, avatarCircle);
    }

    private View.OnClickListener ln_title_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingListFollowActivity.this, DialogSettingEditUserInfo.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener btn_back_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private class DownloadData extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // tmp starts as an empty list. A followtype that is neither "following" nor "follower"
            // in any case, for example "followers", leaves it empty, so no rows are added and only
            // onPostExecute stops the spinner.
            List<Member> tmp = new ArrayList<>();
            if (followtype != null && followtype.equalsIgnoreCase("following")) {
                Log.d(TAG, "get list following");
                tmp = dataCenter.GetListMemberByID(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, GetMemberEnum.Following);
            } else if (followtype != null && followtype.equalsIgnoreCase("follower")) {

                Log.d(TAG, "get list follower");
                tmp = dataCenter.GetListMemberByID(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, GetMemberEnum.Follower);

            }
            if (tmp != null && tmp.size() > 0) {
                // The inner Runnable needs a final copy because tmp is reassigned above and is
                // therefore not effectively final.
                final List<Member> rows = tmp;
                SettingListFollowActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        list.addAll(rows);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            // Only a null response from DataCenter reaches this branch. The empty starting list
            // never does.
            if (tmp == null) {
                Log.d(TAG, "No Data found");
                SettingListFollowActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        swipeContainer.setRefreshing(false);
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground, whatever the result, so the spinner
            // always ends here.
            swipeContainer.setRefreshing(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the row at position and redraws. Position must lie within 0..size-1, otherwise
     * List.remove throws IndexOutOfBoundsException.
     */
    public void RemoveandReloadData(int position) {
        list.remove(position);
        adapter.notifyDataSetChanged();
    }
}
