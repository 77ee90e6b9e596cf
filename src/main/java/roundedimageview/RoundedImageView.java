/*
 * Clips all of an ImageView's drawing, background and picture alike, to a rounded rectangle of the
 * view's size; setCornerRadius stores the radius in pixels and redraws, and draw rebuilds the clip
 * path each time from the current width and height.
 */
package roundedimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose drawn content (background and picture) is clipped to a rectangle with rounded
 * corners of the given radius in pixels.
 */
public class RoundedImageView extends ImageView {

    private float cornerRadius = 0;
    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadius(float radius) {
        // An unchanged radius skips the redraw.
        if (cornerRadius == radius)
            return;
        cornerRadius = radius;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // A zero or negative radius draws without any clip.
        if (cornerRadius <= 0) {
            super.draw(canvas);
            return;
        }
        clipRect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
        // Saving and restoring keeps the clip from affecting later drawing on the same canvas.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
