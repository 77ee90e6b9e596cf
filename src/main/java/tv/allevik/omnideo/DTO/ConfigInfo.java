/*
 * Holds service settings: publish and play server addresses, two media ports, stream credentials,
 * a client key and third-party app keys and ids.
 */
package tv.allevik.omnideo.DTO;

public class ConfigInfo {

	public String GcmSender;
	public String PublishServerAddress;
	public String PlayServerAddress;
	public int MediaPort;
	public int MediaPort2nd;
	public String StreamUser;
	public String StreamPassword;
	public String ClientKey;

	public String Twitter_ConsummerKey;
	public String Twitter_ConsummerSecret;
	public String Parsecom_AppID;
	public String Facebook_AppID;
}
