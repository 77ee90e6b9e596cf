/*
 * Lists the three social network kinds the program distinguishes.
 */
package tv.allevik.omnideo.DTO;

public enum SocialTypeEnum {
		Twitter, Facebook, GooglePlus
}
