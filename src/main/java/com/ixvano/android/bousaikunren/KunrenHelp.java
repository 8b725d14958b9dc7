/*
 * Displays bundled help pages from the app's assets in a WebView. The Back key steps through the
 * WebView's page history before leaving the screen, and the menu key shows the KunrenManager
 * toast. onDestroy detaches and destroys the WebView.
 */
package com.ixvano.android.bousaikunren;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ixvano.android.bousaikunren2.R;

public class KunrenHelp extends Activity {

    private WebView webView;
    private KunrenManager settings = new KunrenManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.log(2, "");
        setContentView(R.layout.activity_help);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        webView = findViewById(R.id.viewHelp);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/Help/index.html");
        AppLog.log(3, "");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.log(2, "");
        FrameLayout parent = findViewById(R.id.webViewParent);
        // The WebView is detached from its parent before it is destroyed; its clients are then
        // cleared and the field nulled so the destroyed view is not used again.
        if (parent != null) {
            parent.removeView(webView);
        }
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            // Passing false clears only the in-memory cache and keeps the files on disk.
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
        // Back returns to the previous help page while one exists; on the first page it falls
        // through to the default handling, which closes the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (settings == null) {
                AppLog.log(3, "return false");
                return false;
            }
            // After the toast, this branch falls out to the shared return true and consumes the
            // key.
            settings.showMenuToast(this);
        } else {
            AppLog.log(3, "keyCode:" + keyCode + " event:" + event);
            return super.onKeyDown(keyCode, event);
        }
        AppLog.log(3, "return true");
        return true;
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
