/*
 * Describes one published stream as a flat set of public fields: its owner and post, stream and
 * image URLs, counters for plays, likes, shares, flags and comments, start and end dates,
 * location, video size and sharing or chat options. toString serializes the whole object, nested
 * Member and PostMessage included, to JSON, so any field added here also shows up in that output.
 */
package tv.allevik.omnideo.DTO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.List;

public class StreamPublish {
   
	public Member UserInfo;
	public int ID;
	public String StreamID;
	public PostMessage PostInfo;
	public int TotalPlay;
	public String StreamURL;
	public String StreamURLHttp;
	public String PublishStatus;
	public int UserFlag;
	public int TotalFlag;
	public int UserShare;
	public int TotalShare;
	public int UserLike;
	public int TotalLike;
	public int TotalComment;
	public int StreamBitrate;
	public int CurrentPlay;
	public String ShareStreamURL;
	public Date StartDate;
	public Date EndDate;
	public int TotalReStreams;
	public double Latitude;
	public double Longitude;
	public String LocationName;
	public double VideoHeight;
	public double VideoWidth;
	public String MessageShare;
	public boolean IsEnableChat;
	public List<String> ListSocialNetWork;
	public String StreamImageUrl;
	public int VerifyStream;
	public List<String> ListSocial;
	public int Pinned;
	public int IsVideoPortrait;
	public boolean IsPublicShare;
	public int UserFollow;
	public int IsBlock;
	public String StreamFullImageUrl;
	public String ThumbImageUrl;
	public int AllowReplay;
	public int NotifiStatus;
	public int SocialNickID;
	public String ParseInstallationID;
	public String Category;
	@Override
	public String toString() {
		// A Gson built with default settings leaves out null fields, so unset strings, lists,
		// dates and nested objects are absent from the JSON.
		GsonBuilder builder = new GsonBuilder(); 
		
		Gson gson = builder.create();
		
		return gson.toJson(this);
		
	}
	
}
