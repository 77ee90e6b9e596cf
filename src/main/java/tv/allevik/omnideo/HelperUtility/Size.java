/*
 * Holds a width and height in pixels as public fields. Two sizes are equal when both values match,
 * and equal sizes hash alike.
 */
package tv.allevik.omnideo.HelperUtility;

/**
 * A width and height in pixels, compared by value (camera resolutions, view boxes).
 */
public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Size))
            return false;
        Size other = (Size) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Mixes both values, e.g. 1280x720 gives 31*1280 + 720 = 40400.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
