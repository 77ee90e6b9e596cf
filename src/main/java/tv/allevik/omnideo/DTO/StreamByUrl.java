/*
 * Carries a share URL together with member and publish IDs.
 */
package tv.allevik.omnideo.DTO;

public class StreamByUrl{

	public int id;
	public String shareUrl;
	public int MemberID;
	public int PublishID;
	public StreamByUrl()
	{
		
	}
	/**
	 * Stores memberId in id rather than MemberID; MemberID and PublishID keep their default 0.
	 */
	public StreamByUrl(int memberId, String _shareUrl)
	{
		id = memberId;
		shareUrl = _shareUrl;
	}
	
}
