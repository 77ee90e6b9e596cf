/*
 * Picks which related member list to work with: following, followers or blocked.
 */
package tv.allevik.omnideo.DTO;

public enum GetMemberEnum {
	Following, Follower, Blocked
}
