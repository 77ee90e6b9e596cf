/*
 * Pairs a member profile with a list of stream publishes.
 */
package tv.allevik.omnideo.DTO;

import java.util.List;

public class FollowingStream 
{
	public Member UserProfile;
	public List<StreamPublish> ListStreams;
}
