/*
 * Describes a resolution by size, aspect-ratio string and Count, with static lookups over a list
 * of them. findMatchedItemBySize tries an exact size match, then the largest item fitting inside
 * the requested size. findMatchedMinSize picks the smallest item, findLargestResolution the
 * largest, and findResolutionBySize returns an index. A count above 1 limits the first two lookups
 * to items whose Count is above 1.
 */
package tv.allevik.omnideo.DTO;

import java.util.List;

import tv.allevik.omnideo.HelperUtility.Size;

public class ResolutionItem {

	public Size Size;

	public String Ratio;

	public int Count;

	/**
	 * items must not be null. With findCount at most 1, a later equal item overwrites an earlier
	 * one, so the last exact match wins; above 1, the loop stops at the first equal item with
	 * Count above 1.
	 */
	public static ResolutionItem findMatchedItemBySize(List<ResolutionItem> items, int findCount, Size findSize) {
		ResolutionItem match = null;
		for (ResolutionItem item : items) {
			if (findCount <= 1) {
				// if not set default setting
				if (item.Size.equals(findSize)) {
					match = item;
				}
			} else {
				// if is default setting
				if (item.Count > 1 && item.Size.equals(findSize)) {
					match = item;
					break;
				}
			}
		}

		if (match != null) {
			return match;
		}

		// Fallback: among items no wider and no taller than findSize, an item replaces the pick
		// when either side is larger. Example: 640x480 and 1280x720 with a request of 800x600 give
		// 640x480; if nothing fits, the result is null.
		for (ResolutionItem item : items) {
			if (item.Size.width <= findSize.width && item.Size.height <= findSize.height) {
				if (findCount > 1) {
					if (item.Count > 1) {
						if (match == null) {
							match = item;
						} else if (item.Size.width > match.Size.width || item.Size.height > match.Size.height) {
							match = item;
						}
					}
				} else {
					if (match == null) {
						match = item;
					} else if (item.Size.width > match.Size.width || item.Size.height > match.Size.height) {
						match = item;
					}
				}
			}
		}

		return  match;
	}

	// -1 = can not find
	// -2 = invalid parameter
	public static int findResolutionBySize(List<ResolutionItem> items, Size size) {
		if (items == null) {
			return -2;
		}

		for (int index = 0; index < items.size(); index++) {
			// Returns the first index whose Size equals the given size.
			if (items.get(index).Size.equals(size)) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * An item replaces the pick when either side is smaller, so 1280x720 followed by 960x960 gives
	 * 960x960, picked for its smaller width. The result is null for an empty list or when no item
	 * qualifies.
	 */
	public static ResolutionItem findMatchedMinSize(List<ResolutionItem> items, int count) {
		ResolutionItem minItem = null;
		for (ResolutionItem item : items) {
			if (count > 1) {
				if (item.Count > 1) {
					if (minItem == null) {
						minItem = item;
					} else if (item.Size.width < minItem.Size.width || item.Size.height < minItem.Size.height) {
						minItem = item;
					}
				}
			} else {
				if (minItem == null) {
					minItem = item;
				} else if (item.Size.width < minItem.Size.width || item.Size.height < minItem.Size.height) {
					minItem = item;
				}
			}
		}

		return  minItem;
	}

	/**
	 * The filter here is Count >= count, not Count > 1; either side being larger replaces the
	 * pick. The result is null for a null list or when no item qualifies.
	 */
	public static ResolutionItem findLargestResolution(List<ResolutionItem> items, int count) {
		ResolutionItem largestItem = null;
		if (items == null) {
			return null;
		}

		for (int index = 0; index < items.size(); index++) {
			if (items.get(index).Count >= count) {
				if (largestItem == null) {
					largestItem = items.get(index);
				} else if (items.get(index).Size.width > largestItem.Size.width || items.get(index).Size.height > largestItem.Size.height) {
					largestItem = items.get(index);
				}
			}
		}

		return largestItem;
	}
}
