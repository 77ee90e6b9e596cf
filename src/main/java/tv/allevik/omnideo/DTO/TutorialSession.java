/*
 * Holds five boolean tutorial flags, all starting false.
 */
package tv.allevik.omnideo.DTO;

public class TutorialSession 
{
	public boolean ShowPrepublish = false;
	public boolean ShowWatch = false;
	public boolean ShowHotPeople = false;
	public boolean ShowHotStream = false;
	public boolean ShowSave = false;
}
