/*
 * Holds an image name with its CRC, a display string and an int CheckDownload value.
 */
package tv.allevik.omnideo.DTO;

public class ImageCRC 
{
	public String ImageName, ImageCRC, Display;
	public int CheckDownload;
}
