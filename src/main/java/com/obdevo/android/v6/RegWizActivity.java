/*
 * Opens a WebView on the URL given as the launching Intent's data and shows the app name as the
 * title. RegisterUI handles the page's messages and the left button. The load is posted to the
 * view's queue so it starts after the WebView's clients are set up.
 */
package com.obdevo.android.v6;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public class RegWizActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regwiz);
        
        // Get app name
        String appName = getString(R.string.app_name);
        TextView title = findViewById(R.id.title);
        title.setText(appName);
        
        
        WebView web = findViewById(R.id.webview);
        // String.valueOf turns missing Intent data into the text "null" rather than a null
        // reference.
        String url = String.valueOf(getIntent().getData());
        setupWebView(web, url);
    }

    private void setupWebView(WebView web, String url) {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSavePassword(false);
        settings.setGeolocationDatabasePath(getFilesDir().getPath());
        web.setWebChromeClient(new BGWebChromeClient(this, url));
        // RegisterUI receives the obdevo: messages from this page.
        BGWebViewClient client = new BGWebViewClient(this, null);
        client.addUI(new RegisterUI(this));
        web.setWebViewClient(client);
        web.post(new Runnable() {
            @Override
            public void run() {
                Log.d("ObdeVo", "loading: "+url);
                web.loadUrl(url);
            }
        });
    }
    
}
