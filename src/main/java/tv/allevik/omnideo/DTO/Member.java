/*
 * Serializable member profile with counters, relationship flags stored as ints, social-network
 * tokens and location.
 */
package tv.allevik.omnideo.DTO;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Member implements Serializable {
	
	public int ID, SocialNickID, Following, Followers, PublishStreamCount, FavoriteCount, Likes, Blocked;

	public int IsBlock, IsFlag, IsFollow, IsKick, IsFlagUser;

	public String ScreenName, Username, Status, City, State, ProfileImage, XmppUsername, XmppPassword;

	public String SocialNetworkType, APIAccessToken, APITokenSecret, TwitterID, Slogan, Country, Region;

	public double Latitude, Longitude;

	public int AllowPublishStream, InviteAll;

	public String alleVik_Version, LocationName;

	/**
	 * Transient, so serialization drops the bitmap and a deserialized Member has it null.
	 */
	public transient Bitmap ProfileImageBitmap;
}
