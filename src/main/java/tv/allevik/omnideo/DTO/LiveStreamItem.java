/*
 * Wraps a single StreamPublish, held in StreamAndMessage.
 */
package tv.allevik.omnideo.DTO;

public class LiveStreamItem {
	public StreamPublish StreamAndMessage;
}
