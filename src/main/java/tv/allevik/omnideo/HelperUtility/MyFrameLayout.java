package tv.allevik.omnideo.HelperUtility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Box of the camera preview / video player. The screens size it to 16:9 of the screen's short
 * side, which is larger than the space its parent offers, so it measures itself (and its children)
 * to the custom size instead of the parent's limits. Every new size is reported to the listener.
 */
public class MyFrameLayout extends FrameLayout {

    public interface OnSizeChangedListener {
        void onSizeChange(Size size);
    }

    /**
     * Set by the screen that is being laid out (PrePublish, PublishStream, PlayStreamVP), just
     * before it gives the same size to the layout params.
     */
    private static Size customSize = null;

    public static void setCustomSize(Size size) {
        customSize = size;
    }

    private Activity ownerActivity;
    private OnSizeChangedListener onSizeChangedListener;

    public MyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOwnerActivity(Activity activity) {
        ownerActivity = activity;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        onSizeChangedListener = listener;
    }

    /**
     * The custom size turned to the owner's current orientation: long side across in landscape,
     * long side down in portrait.
     */
    private Size getOrientedCustomSize() {
        if (customSize == null)
            return null;
        if (ownerActivity == null)
            return customSize;
        int min = Math.min(customSize.width, customSize.height);
        int max = Math.max(customSize.width, customSize.height);
        if (ownerActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return new Size(max, min);
        return new Size(min, max);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Size size = getOrientedCustomSize();
        if (size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(size.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size.height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onSizeChangedListener != null)
            onSizeChangedListener.onSizeChange(new Size(w, h));
    }
}
