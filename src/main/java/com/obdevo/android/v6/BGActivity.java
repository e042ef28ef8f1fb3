package com.obdevo.android.v6;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public class BGActivity extends Activity {
  private CameraUI camera;

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case CameraUI.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
        WebView web = findViewById(R.id.webview);
        camera.onReturnFromCamera(web, resultCode==RESULT_OK);
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    String homeUrlString = getString(R.string.ObdeVoAppHomeUrl);
    String appName = getString(R.string.app_name);
    ((TextView)findViewById(R.id.title)).setText(appName);
    WebView web = findViewById(R.id.webview);
    setupWebView(web, homeUrlString);
    // The camera app may outlive this activity: the new one still uploads into the same file.
    if (savedInstanceState!=null) camera.restoreState(savedInstanceState);
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    camera.saveState(outState);
  }

  /**
   * If the page has lost BG.go, the injected script navigates to obdevo:reload, which the web
   * view client turns into a reload of the home URL. Pending uploads are then resumed.
   */
  @Override protected void onResume() {
    super.onResume();
    ((WebView)findViewById(R.id.webview)).loadUrl("javascript:if(!window.BG||!window.BG.go)location='obdevo:reload'");
    String homeUrlString = getString(R.string.ObdeVoAppHomeUrl);
    Uploader.resumeAll(new CameraUI(this), homeUrlString);
  }

  private void setupWebView(WebView web, String urlString) {
    WebSettings webSettings = web.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setSavePassword(false);
    webSettings.setGeolocationDatabasePath(getFilesDir().getPath());
    web.setWebChromeClient(new BGWebChromeClient(this, urlString));
    BGWebViewClient client = new BGWebViewClient(this, urlString);
    // UIs are asked in the order added, and the first whose handleScriptMessage returns true
    // consumes the message.
    camera = new CameraUI(this);
    client.addUI(camera);
    client.addUI(new JQMUI(this));
    web.setWebViewClient(client);
  }
}
