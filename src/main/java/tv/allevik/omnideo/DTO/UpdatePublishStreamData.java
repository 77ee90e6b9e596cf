/*
 * Gathers the values for updating one published stream, identified by MemberID and PublishID:
 * message, video size and orientation, chat, social sharing, bitrate, category, location and
 * notification settings.
 */
package tv.allevik.omnideo.DTO;

import java.util.List;

public class UpdatePublishStreamData {
	public int MemberID;
	public int PublishID;
	public String Message;	
	public double VideoWidth;
	public double VideoHeight;
	public boolean IsLandscape;
	public boolean IsEnableChat;
	public List<String> ListSocial;
	public int StreamBitrate;
	public String SocialNetworkType;
	public String Category;
	public double Latitude;
	public double Longitude;
	public int NotifiStatus;
	public String ParseInstallationID;
}
