/*
 * Shows a list of installed apps and, when one is tapped, sends a plain-text share message to that
 * app's package through a chooser. onCreate inflates the layout, attaches an empty adapter,
 * registers the click handler and then starts a background task. That task reads the app list
 * already held in WorkingSession.ListAppShare and adds it to the adapter on the UI thread. The
 * list is not built here, and a null list leaves the dialog empty.
 */
package tv.allevik.omnideo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.AndroidInstalledAppInfo;

/**
 * Dialog to share the app to anyone via an installed program
 */
public class DialogAppShare extends Dialog {
    private final String TAG = "PlayStreamListPlaying";
    private ListView listAppShare;
    private AppShareListAdapter adapter;

    public DialogAppShare(Context context) {
        super(context);
    }

    public DialogAppShare(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_app_share_via);

        //get pointer to the list of apps to share with
        listAppShare = (ListView) findViewById(R.id.listViewAppShareVia);

        //create array list for the adapter
        ArrayList<AndroidInstalledAppInfo> data = new ArrayList<>();

        // The adapter starts with an empty list so the dialog can appear at once; rows arrive
        // later through onPostExecute.
        adapter = new AppShareListAdapter(getContext(), R.layout.item_share_app, data);
        listAppShare.setAdapter(adapter);

        listAppShare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final AndroidInstalledAppInfo selectItem = (AndroidInstalledAppInfo)parent.getAdapter().getItem(position);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getContext().getResources().getString(R.string.textShare));
                // setPackage limits the share intent to one package, taken from the session list
                // at the tapped position, so the chooser offers that app.
                shareIntent.setPackage(WorkingSession.getInstance().ListAppShare.get(position).PackageName);
                getContext().startActivity(Intent.createChooser(shareIntent, "Share With"));
            }
        });

        // Started last so that the adapter and click listener exist before any results are added.
        GetListAppShareAsync appShareSync = new GetListAppShareAsync();
        appShareSync.execute();

    }

    /**
     * Asynchronously loads the list of installed apps the user can share with
     */
    private class GetListAppShareAsync extends AsyncTask<Void, Void, List<AndroidInstalledAppInfo>> {

        @Override
        protected List<AndroidInstalledAppInfo> doInBackground(Void... params) {
            // Get the list of share apps from the working session
            Log.d(TAG, "[GetListAppShare] Get list of users...");
            List<AndroidInstalledAppInfo> listAppShare = WorkingSession.getInstance().ListAppShare;

            Log.d(TAG, "[GetListAppShare] End with: " + (listAppShare == null ? "null" : listAppShare.size() + " users"));
            return listAppShare;
        }

        @Override
        protected void onPostExecute(List<AndroidInstalledAppInfo> result) {
            // A null session list means there is nothing to show, and the adapter stays empty.
            if (result == null)
                return;

            // Update UI
            Log.d(TAG, "[GetListAppShare] Update UI...");
            // addAll runs in onPostExecute on the UI thread because the adapter backs a visible
            // ListView.
            adapter.addAll(result);
            adapter.notifyDataSetChanged();
        }
    }
}
