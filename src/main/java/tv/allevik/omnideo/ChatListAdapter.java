package tv.allevik.omnideo;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.XMPPChatBubble;

/**
 * Adapter for the chat window list view
 */
public class ChatListAdapter extends ArrayAdapter<XMPPChatBubble> {

    /**
     * Layout resource id for a chat bubble
     */
    private int ChatItemResId;

    private int EventItemResId;

    private Activity activity;

    private DataCenter dataCenter;

    /**
     * Create a new adapter
     *
     * @param context Java activity object
     * @param chatItemResourceId Chat item layout resource id
     * @param eventItemResId Event item layout resource id
     * @param data List of data objects associated by this adapter
     */
    public ChatListAdapter(Activity context, int chatItemResourceId, int eventItemResId, ArrayList<XMPPChatBubble> data) {
        // getView is overridden, so this layout id is never used to inflate; ChatItemResId and
        // EventItemResId are chosen per bubble Type instead.
        super(context, chatItemResourceId, data);

        ChatItemResId = chatItemResourceId;
        EventItemResId = eventItemResId;
        activity = context;
        // Used only by the avatar click handler to fetch the sender's full member record.
        dataCenter = new DataCenter(context.getString(R.string.data_ws));

    }


    /**
     * Get the view required for a specific chat bubble
     *
     * @param idx position of the required chat bubble
     * @param convertView Unused; each chat bubble keeps its own inflated view.
     * @param parent The parent view group the chat bubble view is attached to.
     * @return The view of the required chat bubble
     */
    @Override
    public View getView(int idx, View convertView, ViewGroup parent) {
        //get the chat bubble
        final XMPPChatBubble chatBubble = getItem(idx);

        //if the view is not alread inflated
        if (chatBubble.InflatedView == null) {
            //inflate
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //inflate the correct layout (4 = chat item, 5 = event item)
            if (chatBubble.Type == XMPPChatBubble.MSG_TYPE_CHAT) {
                // The inflated view is stored on the bubble itself, so each bubble keeps one view
                // for its lifetime and convertView recycling is never used.
                chatBubble.InflatedView = vi.inflate(ChatItemResId, parent, false);
            }
            else if (chatBubble.Type == XMPPChatBubble.MSG_TYPE_EVENT) {
                chatBubble.InflatedView = vi.inflate(EventItemResId, parent, false);
            }
        }

        //return null if it failed
        if ( chatBubble.InflatedView == null ) {
            // Bubble types other than 4 and 5 never get a view, so null is returned for them.
            return null;
        }

        //add values to the chat bubble view
        if (chatBubble.Sender != null && chatBubble.Sender.ProfileImage != null && chatBubble.Sender.ProfileImage.length() != 0){
            //load profile image
            ImageView v = (ImageView)chatBubble.InflatedView.findViewById(R.id.imageAvatarCircleChat);
            // A new listener replaces the previous one each time getView runs for this bubble.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Member member = getItem(idx).Sender;

                    // The logged-in member's own avatar opens no profile dialog.
                    if(member.ID==WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID)
                        return;

                    final DialogUserProfile dialog = new DialogUserProfile(activity,R.style.DialogTheme);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);

                    new AsyncTask<Void, Void, Member>() {
                        @Override
                        protected Member doInBackground(Void... params) {
                            // The member is fetched again rather than taken from Sender; the viewer's ID
                            // is passed as the second argument.
                            return dataCenter.GetMemberByID(member.ID,WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
                        }

                        @Override
                        protected void onPostExecute(Member temp) {
                            dialog.setSelectedMember(temp);
                            // The exact activity class is compared, so subclasses or other hosts set no
                            // user type.
                            if(activity.getClass() == PlayStreamVP.class)
                                dialog.setUsertype("playinguser");
                            if(activity.getClass() == PublishStream.class)
                                dialog.setUsertype("publishuser");

                            dialog.show();
                        }
                    }.execute();
                }
            });

            WorkingSession.getInstance().LazyImageLoader.DisplayImage(chatBubble.Sender.ProfileImage, v);

            //load user name
            TextView  textUser =  (TextView)chatBubble.InflatedView.findViewById(R.id.textUserNameChat);
            // Twitter names get an "@" prefix. The current user's own bubble shows NameLastLogin
            // instead of ScreenName. Other network types leave the name view untouched.
            if (chatBubble.Sender.SocialNetworkType.equalsIgnoreCase("twitter"))
            {
                if(chatBubble.Sender.TwitterID == WorkingSession.getInstance().MemberTemp.TwitterID &&
                        chatBubble.Sender.SocialNetworkType.equalsIgnoreCase(WorkingSession.getInstance().MemberTemp.SocialNetworkType))
                    textUser.setText("@" + WorkingSession.getInstance().NameLastLogin);
                else
                    textUser.setText("@" + chatBubble.Sender.ScreenName);
            }
            else if(chatBubble.Sender.SocialNetworkType.equalsIgnoreCase("facebook"))
            {
                // Facebook senders are matched by ScreenName, where TextUtils.equals treats two
                // nulls as equal. Twitter senders are matched by TwitterID.
                if(TextUtils.equals(chatBubble.Sender.ScreenName, WorkingSession.getInstance().MemberTemp.ScreenName) &&
                        chatBubble.Sender.SocialNetworkType.equalsIgnoreCase(WorkingSession.getInstance().MemberTemp.SocialNetworkType))
                    textUser.setText(WorkingSession.getInstance().NameLastLogin);
                else
                    textUser.setText(chatBubble.Sender.ScreenName);
            }

        }

        //get the pointer to the text field and add the text to it
        ((TextView)chatBubble.InflatedView.findViewById(R.id.textChatContent)).setText(chatBubble.Message);

        //add send status indicator (status 1 = sent)
        TextView sendStatus = (TextView)chatBubble.InflatedView.findViewById(R.id.textChatSendStatus);
        // findViewById returns null when the inflated layout has no status view.
        if( sendStatus != null ) {
            // Any status other than 1 shows the indicator.
            if( chatBubble.Status == XMPPChatBubble.MSG_SENT) {
                sendStatus.setVisibility(View.GONE);
            }
            else {
                sendStatus.setVisibility(View.VISIBLE);
            }
        }

        return chatBubble.InflatedView;
    }

}
