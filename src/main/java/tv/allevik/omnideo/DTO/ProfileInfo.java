/*
 * Holds a profile's names, image URL, location and bitmap, along with its Member record.
 */
package tv.allevik.omnideo.DTO;

import android.graphics.Bitmap;

public class ProfileInfo {
	public Member SocialNetworkInfo;
	public String ScreenName, UserName, ProfileImageURL, Location;

	public Bitmap ProfileImageBitmap;
}
