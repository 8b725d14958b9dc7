package com.ixvano.android.bousaikunren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.ixvano.android.bousaikunren2.R;

/**
 * Completion screen. Back is disabled, and the only way out is the button that restarts the main
 * screen.
 */
public class FinishActivity extends Activity {

    private KunrenManager menuHandler = new KunrenManager();

    /**
     * Set up the finish screen.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log(2, "");
        setContentView(R.layout.activity_finish);

        Button btn = findViewById(R.id.btnFinish);
        btn.setOnClickListener(new View.OnClickListener() {
            /**
             * Go back to the main (start) activity.
             *
             * @param v
             */
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FinishActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Combined with NEW_TASK, this clears the whole back stack so MainActivity starts
                // as the only activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setAction("DismissDeleteDialog");
                startActivity(intent);
                finish();
            }
        });
        AppLog.log(3, "");
    }

    /**
     * Press the back key in this activity.
     * Refuse to press it.
     * Show menu in this activity.
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.log(2, "");

        // Cancel pushing the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppLog.log(3, "");
            return true;
        }

        // Show menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (menuHandler != null) {
                menuHandler.showMenuToast(this);
                AppLog.log(3, "");
                return true;
            }
            AppLog.log(3, "");
            return false;
        }

        AppLog.log(3, "");
        return super.onKeyDown(keyCode, event);
    }
}
