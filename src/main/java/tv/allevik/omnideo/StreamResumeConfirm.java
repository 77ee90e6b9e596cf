/*
 * Asks the user to confirm resuming a stream: Yes finishes with RESULT_OK, while No and the
 * toolbar close both finish with RESULT_CANCELED, so the caller only needs to check for RESULT_OK.
 */
package tv.allevik.omnideo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import tv.allevik.omnideo.base.FullScreenActivity;

public class StreamResumeConfirm extends FullScreenActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stream_resume_confirm);

        Button btnNo = (Button) findViewById(R.id.resume_confirm_btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button btnYes = (Button) findViewById(R.id.resume_confirm_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // The toolbar close is handled the same as No, so dismissing the screen never counts as a
        // confirmation.
        LinearLayout layoutToolbarClose = (LinearLayout) findViewById(R.id.resume_confirm_layout_close);
        layoutToolbarClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
