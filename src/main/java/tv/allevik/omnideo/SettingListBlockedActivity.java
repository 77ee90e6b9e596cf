/*
 * Shows the logged-in member's profile header and a swipe-to-refresh list of the members they have
 * blocked. onCreate builds the views, then SetData fills the header from WorkingSession, binds the
 * shared list to a Setting_Blocked_Adapter and starts a DownloadData task. That task fetches the
 * blocked members from DataCenter on a worker thread, appends them to the list on the UI thread
 * and stops the spinner when it ends. The adapter calls back into ReloadData to drop a row after
 * an unblock.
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

public class SettingListBlockedActivity extends FullScreenActivity {
    private String TAG = "SettingListBlockedActivity";
    private ListView lvblocked;
    /**
     * Backing rows shared with the adapter. Every change to it in this file happens on the UI
     * thread, so notifyDataSetChanged always sees a settled list.
     */
    private List<Member> list;
    private Setting_Blocked_Adapter adapter;
    private DataCenter dataCenter;
    private SwipeRefreshLayout swipeContainer;
    private LinearLayout ln_title;
    private LinearLayout btnback;
    private TextView tv_username, tv_location, tv_totallike, tv_slogan, tv_followtype;
    private String followtype;
    private ImageView avatarCircle;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_listblocked_activity);
        // SetUI must run first because SetData writes into the views it looks up. The list only
        // exists once SetData has run.
        SetUI();
        SetData();
    }
    private void SetUI() {
        lvblocked = findViewById(R.id.setting_lvblock);
        tv_username = findViewById(R.id.setting_tvusername);
        tv_location = findViewById(R.id.setting_tvlocation);
        tv_totallike = findViewById(R.id.setting_totallike);
        tv_slogan = findViewById(R.id.setting_slogan);
        tv_followtype = findViewById(R.id.setting_listfollow_followtype);
        avatarCircle = findViewById(R.id.imageAvatarCircle);

        ln_title = findViewById(R.id.setting_ln_title_template);
        ln_title.setOnClickListener(ln_title_click);
        btnback = findViewById(R.id.setting_listblock_btnback);
        btnback.setOnClickListener(btn_back_click);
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
                // DownloadData only appends rows, so emptying the list first keeps a refresh from
                // showing every member twice.
                list.clear();
                new DownloadData().execute();
            }
        });
    }
    private void SetData() {
        // String concatenation turns any field into a String for setText, and a null field becomes
        // the text "null".
        tv_username.setText(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Username + "");
        tv_location.setText(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.LocationName + "");
        tv_totallike.setText(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Likes + "");
        tv_slogan.setText(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Slogan + "");
        tv_followtype.setText("Blocked");

        WorkingSession.getInstance().LazyImageLoader.DisplayImage(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ProfileImage, avatarCircle);

        // The DataCenter is built from the web service address stored in the string resources.
        dataCenter = new DataCenter(getString(R.string.data_ws));
        list = new ArrayList<>();
        adapter = new Setting_Blocked_Adapter(this, R.layout.item_litsview_setting_block, list);
        lvblocked.setAdapter(adapter);

        // Turns the refresh indicator on after a 300 ms pause, unless the download has already
        // finished. setRefreshing is posted to the UI thread because this code runs on a worker thread.
        final DownloadData download = new DownloadData();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(300);
                    SettingListBlockedActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // download is the same task that is executed below, so a response that
                            // has already finished leaves the spinner off.
                            if (download.getStatus() != AsyncTask.Status.FINISHED)
                                swipeContainer.setRefreshing(true);
                        }
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // One DownloadData instance is shared with the timer thread. An AsyncTask instance can run
        // only once, which is why onRefresh creates a new one.
        download.execute();
    }
    private View.OnClickListener ln_title_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingListBlockedActivity.this, DialogSettingEditUserInfo.class);
            startActivity(intent);
        }
    };
    private View.OnClickListener btn_back_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Runs GetListMemberByID on the AsyncTask worker thread. Rows are handed to the UI thread
     * because the list and adapter belong to the ListView.
     */
    private class DownloadData extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            List<Member> tmp = dataCenter.GetListMemberByID(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, GetMemberEnum.Blocked);
            // An empty result adds nothing. A null result also stops the spinner at once, although
            // onPostExecute stops it again in either case.
            if (tmp != null && tmp.size() > 0) {
                SettingListBlockedActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        list.addAll(tmp);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            if (tmp == null) {
                Log.d(TAG, "No Data found");
                SettingListBlockedActivity.this.runOnUiThread(new Runnable() {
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
            // onPostExecute runs on the UI thread and always clears the spinner, whether or not
            // any rows arrived.
            swipeContainer.setRefreshing(false);
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Setting_Blocked_Adapter calls this after a successful unblock. The row position equals the
     * list index because the adapter wraps this same list. A position outside 0..size-1 makes
     * List.remove throw IndexOutOfBoundsException.
     */
    public void ReloadData(int position) {
        list.remove(position);
        adapter.notifyDataSetChanged();
    }
}
