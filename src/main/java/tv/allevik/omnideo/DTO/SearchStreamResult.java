package tv.allevik.omnideo.DTO;

import java.util.List;

/**
 * Stream search result in raw response form. Each entry is turned into a StreamPublish with
 * ConvertToStreamPublic.
 */
public class SearchStreamResult 
{
	public int TotalRows;
	public List<ResponeStreampublish> ListStream;
}
