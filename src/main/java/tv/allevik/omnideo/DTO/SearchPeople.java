package tv.allevik.omnideo.DTO;

import java.util.List;

/**
 * Member search result: the member list plus a separate TotalRows count.
 */
public class SearchPeople 
{
	public int TotalRows;
	public List<Member> ListMember; 
}
