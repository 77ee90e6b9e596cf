package tv.allevik.omnideo.DTO;

/**
 * Type of WorkingSession.UserSetting, with every setting held as an int.
 */
public class Setting {
	public int MemberID, ShareLinkWithAlleVik, FollowAlleVikAppOnSocial, PostToTwitter,
			PostToFacebook, LikeAlleVikOnFacebook, FollowAlleVikAppOnTwitter,  AutoSave, Notifications, ScreenOrientation;
}
