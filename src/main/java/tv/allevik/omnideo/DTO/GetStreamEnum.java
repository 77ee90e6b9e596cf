package tv.allevik.omnideo.DTO;

/**
 * Kinds of stream search. The grouping comments inside label only the first two rows.
 */
public enum GetStreamEnum {
	//	Search watching streams
	SearchWatch, SearchHotStream, SearchLocation,
	//	Search favorite streams
	SearchFavorite, SearchHotPeople, SearchHistory,
	SearchShareStream, SearchReplay, SearchConditionLive, SearchConditionReplay, SearchUserStream
}
