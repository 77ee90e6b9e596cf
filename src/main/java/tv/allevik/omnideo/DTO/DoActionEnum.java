/*
 * Lists the actions a member can take on streams and users; most have an Un- counterpart that
 * reverses them, and Share has none.
 */
package tv.allevik.omnideo.DTO;

public enum DoActionEnum {
	Like, Share, Follow, Favorite, UnFavorite, FlagStream, UnFlagStream, UnLike, UnFollow, Block, UnBlock, Kick, UnKick, PinStream, UnPinStream, FlagUser, UnFlagUser

}
