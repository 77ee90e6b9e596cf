/*
 * Holds one social-network account's names, API token pair, profile image and numeric state,
 * status and member-link fields as plain public fields.
 */
package tv.allevik.omnideo.DTO;

public class SocialNick{

	 public int ID = -1000;
	 public String DisplayName;
	 public String ScreenName;	
	 public String APITokenSecret;
	 public String APIAccessToken;
	 public String TwitterID;
	 public String ProfileImage;
	 public int State;
	 public int Status;
	 public String SocialNetworkType;
	 public int AlleVikMemberID;
}
