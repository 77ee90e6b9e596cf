/*
 * Sorts a measured bandwidth into kilobit-per-second ranges, with a value for when it is unknown.
 */
package tv.allevik.omnideo.DTO;

public enum EnumBandwidthRange {

	RANGE_UNKNOWN, RANGE_0_250_KBPS, RANGE_251_650_KBPS, RANGE_651_999_KBPS, RANGE_1000_1500_KBPS, RANGE_1501_UP_KBPS;
}
