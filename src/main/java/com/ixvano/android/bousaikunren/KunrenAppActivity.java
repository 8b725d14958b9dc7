/*
 * Shows app information: onCreate puts the installed package's versionName into a text view and
 * opens OpenSourceActivity from a button. The Up arrow finishes the screen, and the menu key shows
 * the KunrenManager toast.
 */
package com.ixvano.android.bousaikunren;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvano.android.bousaikunren2.R;

public class KunrenAppActivity extends Activity {

    private KunrenManager settings = new KunrenManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.log(2, "");
        setContentView(R.layout.activity_kunren_app);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView appVersion = findViewById(R.id.textAppVersion);
        // Starts as null, so a failed lookup leaves the version label with its layout text instead
        // of stopping the screen.
        PackageInfo packageInfo = null;
        try {
            packageInfo =
                    getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException exception) {
            // A missing package is only logged at level 8, and the screen still opens.
            AppLog.logThrowable(8, "バージョン取得エラー", exception);
        }
        if (packageInfo != null) {
            appVersion.setText(packageInfo.versionName);
        }

        Button btnOpenSource = findViewById(R.id.btnOpenSource);
        btnOpenSource.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentOpenSource = new Intent(KunrenAppActivity.this, OpenSourceActivity.class);
                // Started without a request code, so no result comes back here.
                startActivity(intentOpenSource);
            }
        });

        AppLog.log(3, "");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.log(2, "");
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Consumes the menu key after showing the toast; other keys get the default handling
            // below.
            if (settings != null) {
                settings.showMenuToast(this);
                AppLog.log(3, "");
                return true;
            }
            AppLog.log(3, "");
            return false;
        }
        AppLog.log(3, "");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.log(2, "");
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow simply closes this screen and returns to whatever is below it.
            finish();

            AppLog.log(3, "");
            return true;
        }
        AppLog.log(3, "");
        return super.onOptionsItemSelected(item);
    }
}
