/*
 * Fills each row of an account list with the SocialNick's network type and display name, plus an
 * "@"-prefixed screen name for twitter accounts only.
 */
package tv.allevik.omnideo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tv.allevik.omnideo.DTO.SocialNick;

public class ListAccountTypeAdapter extends ArrayAdapter<SocialNick> {
    private List<SocialNick> dataSource;
    private int resourceID;

    /**
     * resourceId is the row layout that getView inflates.
     */
    public ListAccountTypeAdapter(Context context, int resourceId, List<SocialNick> objects) {
        super(context, resourceId, objects);
        resourceID = resourceId;
        dataSource = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row and inflates a new one only when none is offered.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(resourceID, parent, false);
        }

        SocialNick socialnick = getItem(position);
        TextView txtNameSocial = (TextView) convertView.findViewById(R.id.textViewNameSocial);
        // Concatenating with "" turns a null field into the text "null" instead of passing null to
        // setText.
        txtNameSocial.setText(socialnick.SocialNetworkType + "");
        TextView txtDisplayname = (TextView) convertView.findViewById(R.id.textViewUserNameAccountType);
        txtDisplayname.setText(socialnick.DisplayName + "");
        TextView txtScreenName = (TextView) convertView.findViewById(R.id.textViewScreenNameAccountType);
        // The screen name is shown only when it is non-null and the network type matches "twitter"
        // in any case. Other rows are set to an empty string so a recycled row never keeps an old
        // handle.
        if (socialnick.ScreenName != null && "twitter".equalsIgnoreCase(socialnick.SocialNetworkType)) {
            txtScreenName.setText("@" + socialnick.ScreenName);
        } else {
            txtScreenName.setText("");
        }

        return convertView;

    }


}
