/*
 * Carries texture and crop sizes from GLDrawer2D.calculateSizeDrawer2D into the GLDrawer2D
 * constructor.
 */
package com.lorrora.alleVikLib.rtmp.glutils;

public class SizeDrawer2D {
    public int textureWidth;
    public int textureHeight;
    public int cropWidth;
    public int cropHeight;
}
