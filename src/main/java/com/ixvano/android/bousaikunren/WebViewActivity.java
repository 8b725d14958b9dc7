/*
 * Shows the terms page from the app's assets with agree and disagree buttons. The caller receives
 * the user's choice through the result code when the screen started with startActivityForResult.
 * The Menu key only shows a toast, and keys other than Menu and Back get the default handling.
 */
package com.ixvano.android.bousaikunren;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.ixvano.android.bousaikunren2.R;

/**
 * 利用規約の同意画面
 * 同意するとRESULT_OK、同意しない場合(戻るキーを含む)はRESULT_CANCELEDを返して閉じます。
 */
public class WebViewActivity extends Activity {

    /**
     * KunrenManager is held here only for its menu toast.
     */
    private KunrenManager settings = new KunrenManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log(2, "");

        setContentView(R.layout.activity_webview);
        WebView webView = findViewById(R.id.viewAgreement);
        webView.loadUrl("file:///android_asset/Agreement/index.html");

        Button btnAgree = findViewById(R.id.btnAgree);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish, or the caller receives the default
                // RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });

        Button btnDisagree = findViewById(R.id.btnDisagree);
        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        AppLog.log(3, "");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.log(2, "");
        // The Menu key shows a toast; Back declines.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            settings.showMenuToast(this);
            AppLog.log(3, "");
            return true;
        }
        // Back is handled here so that the canceled result is set explicitly before the screen
        // closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
            AppLog.log(3, "");
            return true;
        }
        AppLog.log(3, "");
        // All other keys, such as volume, get the activity's default handling.
        return super.onKeyDown(keyCode, event);
    }
}
