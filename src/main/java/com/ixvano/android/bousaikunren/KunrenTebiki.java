/*
 * Shows the bundled Japanese guide page from the app's assets in a WebView. The Up arrow finishes
 * the screen, the menu key shows the KunrenManager toast, and onDestroy detaches and destroys the
 * WebView.
 */
package com.ixvano.android.bousaikunren;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixvano.android.bousaikunren2.R;

public class KunrenTebiki extends Activity {

    private KunrenManager settings = new KunrenManager();
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log(2, "");

        setContentView(R.layout.activity_tebiki);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        webView = findViewById(R.id.viewTebiki);
        // No WebViewClient is set, so a followed link is handed to the system instead of loading
        // in this view.
        webView.loadUrl("file:///android_asset/Tebiki/index-jp.html");
        AppLog.log(3, "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.log(2, "");
        // Same teardown as in KunrenHelp: detach from the parent, stop loading, clear the clients
        // and the in-memory cache, destroy, then null the field.
        FrameLayout parent = findViewById(R.id.webViewParent);
        if (parent != null) {
            parent.removeView(webView);
        }
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.clearCache(false);
            webView.destroy();
            webView = null;
            AppLog.log(4, "webview is destroy.");
        }
        AppLog.log(3, "");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.log(2, "");

        // Unlike KunrenHelp, Back is not routed through the WebView's history; it goes straight to
        // the default handling and leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (settings != null) {
                settings.showMenuToast(this);
                AppLog.log(3, " return true");
                return true;
            }
            AppLog.log(3, " return false");
            return false;
        } else {
            AppLog.log(3, " keyCode:" + keyCode + " event:" + event);
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.log(2, "");
        if (item.getItemId() == android.R.id.home) {
            finish();
            AppLog.log(3, "");
            return true;
        }
        AppLog.log(3, "");
        return super.onOptionsItemSelected(item);
    }

}
