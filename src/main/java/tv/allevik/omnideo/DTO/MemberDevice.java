/*
 * Holds a member's device, OS, app and push-token details, almost all as plain strings.
 */
package tv.allevik.omnideo.DTO;

public class MemberDevice 
{
	public int MemberID;
	public String DeviceID, DeviceName, DeviceToken, DeviceTokenLastModified, DeviceType, OSVersion, TimeZone, AppName, AppVersion, 
	PushType;
	public String AppIdentifier, ParseVersion, ObjectID;
}
