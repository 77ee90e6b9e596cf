/*
 * Holds the fields of one social-network user profile, such as names, friend and follower counts,
 * image, location and description, through public fields with plain getters and setters.
 */
package tv.allevik.omnideo.Social.Twitter;

public class UserProfile {

    /**
     * Defaults to "Twitter"; it has no getter or setter and is read or changed only through the
     * public field.
     */
    public String SocailNetWorkType = "Twitter";


    public String UserName;
    public String ScreenName;
    /**
     * `FriendNum` and `FollowNum` are plain ints that start at 0 until set.
     */
    public int FriendNum;
    public int FollowNum;
    public String ProfileImage;
    public String Location;
    public String Description;


    public UserProfile() {

    }

    public String getUserName() {

        return UserName;

    }

    public String getScreenName() {

        return ScreenName;

    }

    public int getFriendNum() {
        return FriendNum;
    }

    public int getFollowNum() {
        return FollowNum;
    }

    public String getProfileImage() {
        return ProfileImage;
    }

    public String getLocation() {
        return Location;
    }

    public String getDescription() {
        return Description;
    }



    public void setUserName(String _UserName) {

        this.UserName = _UserName;

    }

    public void setScreenName(String _ScreenName) {


        this.ScreenName = _ScreenName;

    }

    public void setFriendNum(int value) {
        this.FriendNum = value;
    }

    public void setFollowNum(int value) {
        this.FollowNum = value;
    }

    public void setProfileImage(String value) {
        this.ProfileImage = value;
    }

    public void setLocation(String value) {
        this.Location = value;
    }

    public void setDescription(String value) {
        this.Description = value;
    }


}
