/*
 * Holds one installed app's label, icon and package name, filled in at startup for apps that
 * accept a plain-text share.
 */
package tv.allevik.omnideo.DTO;

import android.graphics.drawable.Drawable;

public class AndroidInstalledAppInfo {

	public String AppName;

	public Drawable AppIcon;

	public String PackageName;
}
