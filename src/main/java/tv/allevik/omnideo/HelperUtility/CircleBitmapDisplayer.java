package tv.allevik.omnideo.HelperUtility;

/**
 * Round avatar for Universal Image Loader, with a border of the given color and width in pixels
 * ((0, 0): a transparent, no-width border, i.e. none).
 */
public class CircleBitmapDisplayer extends com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer {

    public CircleBitmapDisplayer(int strokeColor, int strokeWidth) {
        super(strokeColor, strokeWidth);
    }
}
