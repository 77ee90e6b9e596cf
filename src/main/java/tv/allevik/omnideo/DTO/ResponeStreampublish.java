/*
 * Flat stream-publish record, as held in SearchStreamResult lists, which ConvertToStreamPublic
 * splits into a StreamPublish with nested Member and PostMessage objects. Each field is carried
 * over, mostly unchanged. The exceptions are AccessComment, which becomes a boolean, the two date
 * strings, which are parsed by Utils, and IsVideoPortrait, which becomes 1 or 0.
 */
package tv.allevik.omnideo.DTO;

import tv.allevik.omnideo.HelperUtility.Utils;

public class ResponeStreampublish {
	public ResponeStreampublish() {
		super();
	}

	public int MemberID, IsFollow, IsKick, IsBlock, TotalFlag, TotalLike, TotalPlay, TotalShare, PublishID, TotalComment,
			TotalReStreams;

	public int PostID, UserLike, UserShare, UserFlag, UserFollow, CurrentPlay, AccessComment, AllowReplay;

	public int VerifyStream, Pinned;
	public String ScreenName, Username, ProfileImage, SocialNetworkType, MemberStatus, LocationName;

	public String PublishStatus, Message, Caption, SocialNetworkReturnID, Title, Link, StartDate, EndDate, Category;

	public String StreamID;

	public String StreamURL, StreamURLHttp, StreamImageUrl, StreamFullImageUrl, ShareStreamURL, MessageShare,
			ThumbImageUrl;

	public double VideoWidth, VideoHeight;

	/**
	 * respone must not be null. Member fields go to UserInfo, post fields to PostInfo and the rest
	 * onto the StreamPublish itself; MemberID is written to both UserInfo.ID and
	 * PostInfo.MemberID.
	 */
	public static StreamPublish ConvertToStreamPublic(ResponeStreampublish respone) {
		StreamPublish streamPublish = new StreamPublish();

		// Only the member fields set below are filled; the other Member fields keep Java defaults
		// (0 or null).
		streamPublish.UserInfo = new Member();
		streamPublish.UserInfo.ProfileImage = respone.ProfileImage;
		streamPublish.UserInfo.Username = respone.Username;
		streamPublish.UserInfo.ScreenName = respone.ScreenName;
		streamPublish.UserInfo.ID = respone.MemberID;
		streamPublish.UserInfo.SocialNetworkType = respone.SocialNetworkType;
		streamPublish.UserInfo.Status = respone.MemberStatus;
		streamPublish.UserInfo.IsFollow = respone.IsFollow;
		streamPublish.UserInfo.IsKick = respone.IsKick;

		streamPublish.PostInfo = new PostMessage();
		streamPublish.PostInfo.Message = respone.Message;
		streamPublish.PostInfo.Caption = respone.Caption;
		streamPublish.PostInfo.ID = respone.PostID;
		streamPublish.PostInfo.MemberID = respone.MemberID;
		streamPublish.PostInfo.SocialNetworkReturnID = respone.SocialNetworkReturnID;

		streamPublish.PostInfo.Title = respone.Title;
		streamPublish.PostInfo.Link = respone.Link;
		streamPublish.Category = respone.Category;

		streamPublish.CurrentPlay = respone.CurrentPlay;
		// Any non-zero AccessComment enables chat, so 2 gives true and 0 gives false.
		streamPublish.IsEnableChat = respone.AccessComment != 0;

		streamPublish.StreamID = respone.StreamID;
		streamPublish.StreamURL = respone.StreamURL;
		streamPublish.LocationName = respone.LocationName;

		streamPublish.VerifyStream = respone.VerifyStream;
		streamPublish.TotalFlag = respone.TotalFlag;
		streamPublish.TotalLike = respone.TotalLike;
		streamPublish.TotalPlay = respone.TotalPlay;
		streamPublish.TotalShare = respone.TotalShare;
		// PublishID becomes the publish's int ID, while StreamID stays a separate string.
		streamPublish.ID = respone.PublishID;

		streamPublish.UserLike = respone.UserLike;
		streamPublish.UserShare = respone.UserShare;
		streamPublish.UserFlag = respone.UserFlag;
		streamPublish.UserFollow = respone.UserFollow;
		streamPublish.PublishStatus = respone.PublishStatus;

		streamPublish.TotalComment = respone.TotalComment;

		// Both dates go through the same timezone-aware parser in Utils.
		streamPublish.StartDate = Utils.dateFromStringWithTimezone(respone.StartDate);
		streamPublish.EndDate = Utils.dateFromStringWithTimezone(respone.EndDate);

		streamPublish.StreamURLHttp = respone.StreamURLHttp;
		streamPublish.StreamImageUrl = respone.StreamImageUrl;
		streamPublish.StreamFullImageUrl = respone.StreamFullImageUrl;
		streamPublish.Pinned = respone.Pinned;

		streamPublish.VideoWidth = respone.VideoWidth;
		streamPublish.VideoHeight = respone.VideoHeight;
		streamPublish.ShareStreamURL = respone.ShareStreamURL;
		streamPublish.MessageShare = respone.MessageShare;
		streamPublish.ThumbImageUrl = respone.ThumbImageUrl;

		// IsBlock goes onto the stream publish, not onto UserInfo as IsFollow and IsKick do.
		streamPublish.IsBlock = respone.IsBlock;
		streamPublish.AllowReplay = respone.AllowReplay;

		streamPublish.TotalReStreams = respone.TotalReStreams;

		streamPublish.IsPublicShare = respone.IsPublicShare;

		// The boolean is stored as an int: true gives 1, false gives 0.
		streamPublish.IsVideoPortrait = respone.IsVideoPortrait ? 1 : 0;

		return streamPublish;
	}

	public boolean IsPublicShare;

	public boolean IsVideoPortrait;
}
