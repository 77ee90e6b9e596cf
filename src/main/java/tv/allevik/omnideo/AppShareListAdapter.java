/*
 * Binds a list of installed-app entries to rows of a given layout, showing each entry's icon and
 * name in the row's image and text views, with a fallback drawable or fallback text when either is
 * missing.
 */
package tv.allevik.omnideo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.allevik.omnideo.DTO.AndroidInstalledAppInfo;

public class AppShareListAdapter extends ArrayAdapter<AndroidInstalledAppInfo> {
    private int ResourceID;
    public AppShareListAdapter(Context context, int layoutResouce, List<AndroidInstalledAppInfo> objects){
        super(context, layoutResouce, objects);
        this.ResourceID=layoutResouce;
    }
    /**
     * Reuses convertView when the list passes one and inflates a new row only when it is null; a
     * null item returns the row without binding anything to it.
     */
    public View getView(int position, View convertView, ViewGroup parent){
        AndroidInstalledAppInfo p=getItem(position);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(convertView==null)
            convertView= inflater.inflate(ResourceID,parent,false);
        if(p!=null){
            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imageIconShare);
            if(p.AppIcon!=null)
                imgIcon.setBackgroundDrawable(p.AppIcon);
            else
                imgIcon.setBackgroundResource(R.drawable.bg_button);
            TextView nameview = (TextView) convertView.findViewById(R.id.textNameAppShare);
            // An empty name counts as missing, so both cases show the fallback text.
            if(p.AppName!=null && !p.AppName.isEmpty())
                nameview.setText(p.AppName);
            else
                nameview.setText("No support");
        }
        return convertView;
    }

}
