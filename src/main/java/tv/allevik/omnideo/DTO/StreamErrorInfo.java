/*
 * Records which stream and viewer an error concerns, plus free-text extra info.
 */
package tv.allevik.omnideo.DTO;

public class StreamErrorInfo{

	public int StreamID;
	public int ViewerID;
	public String ViewerName;
	public String ExtraInfo;
}
