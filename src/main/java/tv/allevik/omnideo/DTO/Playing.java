/*
 * Holds a member id and a stream publish id with a status, start and end date strings and a
 * relationship string.
 */
package tv.allevik.omnideo.DTO;

public class Playing 
{
	public int ID, MemberID, StreamPublishID, Status;
	
	public String DateStart, DateEnd, Relationship;
}
