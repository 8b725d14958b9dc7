/*
 * Shows the bundled open-source license page from the app's assets in a WebView, with an Up arrow
 * in the action bar. Up closes the screen. The Menu key shows a toast instead of a menu.
 */
package com.ixvano.android.bousaikunren;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;

import com.ixvano.android.bousaikunren2.R;

/**
 * アプリが利用しているオープンソースのライセンスを表示する画面
 */
public class OpenSourceActivity extends Activity {

    /**
     * KunrenManager is held here only for its menu toast.
     */
    private KunrenManager settings = new KunrenManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Levels 2 and 3 route to AppLog's empty debug and notice methods, so these entry and exit
        // calls write nothing.
        AppLog.log(2, "");

        setContentView(R.layout.activity_open_source);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        WebView webView = findViewById(R.id.viewOpenSource);
        webView.loadUrl("file:///android_asset/OpenSource/index.html");
        AppLog.log(3, "");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.log(2, "");
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            settings.showMenuToast(this);
            AppLog.log(3, "");
            // Returning true consumes the Menu key, so the default handling never runs.
            return true;
        }
        AppLog.log(3, "");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.log(2, "");
        // android.R.id.home is the Up arrow that onCreate enabled. Any other item falls through to
        // the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            AppLog.log(3, "");
            return true;
        }
        AppLog.log(3, "");
        return super.onOptionsItemSelected(item);
    }
}
