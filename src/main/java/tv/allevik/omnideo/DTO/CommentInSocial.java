/*
 * Holds a comment's message text with the social nick, post and member ids that go with it.
 */
package tv.allevik.omnideo.DTO;

public class CommentInSocial 
{
	public int SocialNickID, PostMessageID, MemberID;
	public String Message;
}
