package tv.allevik.omnideo.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class FullScreenDialog extends Dialog {


    public FullScreenDialog(Context context) {
        super(context);
    }

    public FullScreenDialog(Context context, int theme) {
        super(context, theme);
    }

    public FullScreenDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    /**
     * The flags are applied again each time the dialog regains focus, since other windows may have
     * changed the system UI state in between.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) { // Don't invoke this if lost the focus
            this.getWindow().getDecorView().setSystemUiVisibility(
                    // Bit 10 : lay out content as if the status bar were hidden.
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            // Bit 2 : hide status bar.
                            View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

}
