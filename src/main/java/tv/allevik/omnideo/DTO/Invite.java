/*
 * Holds an invite message with the stream and publisher ids it refers to.
 */
package tv.allevik.omnideo.DTO;

public class Invite {
	public int StreamID, PublisherID;
	public String Message;
}
