/*
 * Holds a post's text fields, link and social-network return id, tied to a member and a stream
 * publish.
 */
package tv.allevik.omnideo.DTO;

public class PostMessage 
{
	public int ID, MemberID, StreamPublishID;
	public String Message, Caption, Description, Title, Link, SocialNetworkReturnID, SocialNetworkType;
}
