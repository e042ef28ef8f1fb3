/*
 * Drives navigation in the app's WebView. Each page start and finish re-injects the onload script,
 * and page finish also lets every registered UI set itself up. Load errors replace the page with a
 * formatted error page. Links are routed by scheme: obdevo: URLs carry messages from the page,
 * which go first to a built-in reload and then to registered UIs in the order added, until one
 * accepts. mailto, tel and URLs other than the home URL are handed to outside apps.
 */
package com.obdevo.android.v6;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class BGWebViewClient extends WebViewClient {
  /**
   * Handlers are asked in insertion order, and the first to return true ends the search for that
   * message.
   */
  private final List<BGUI> uis = new ArrayList<BGUI>();
  private final Activity act;
  private final String homeUrlString;

  BGWebViewClient(Activity act, String homeUrlString) {
    this.act = act;
    this.homeUrlString = homeUrlString;
  }
  void addUI(BGUI ui) {
    uis.add(ui);
  }
  private static String getObdeVoUserAgent(Context ctx) {
    String appName = ctx.getString(R.string.app_name);
    String appVersion = BGAndroidUtil.getVersionString(ctx);
    int osVersion = Build.VERSION.SDK_INT;
    return "ObdeVo "+appName+" App "+appVersion+" for Android/"+osVersion;
  }
  /**
   * "reload" only recovers when a home URL is set; otherwise it falls through to the UIs like any
   * other message.
   */
  private void handleScriptMessage(WebView view, String msg) {
    Log.e("ObdeVo", "handleScriptMessage: "+msg);
    if (homeUrlString!=null && "reload".equals(msg)) { // Try to recover by reloading the home page:
      loadUrl(view, homeUrlString);
      return;
    }
    for (BGUI ui: uis) if (ui.handleScriptMessage(view, msg)) return;
  }
  private static void loadHtml(WebView view, String html) {
    try {
      // Base64 spares loadData from reading characters such as '#' or '%' in the markup as URL
      // syntax.
      byte[] data = Base64.encode(html.getBytes("UTF-8"), Base64.DEFAULT);
      html = new String(data, "US-ASCII");
    }
    catch (Exception ex) { Log.e("ObdeVo", "loadHtml: "+ex.getMessage()); }
    view.loadData(html, "text/html", "base64");
  }
  /**
   * Posting runs the load on the view's thread whatever thread calls this. The X-BG-User-Agent
   * header reads, for example, "ObdeVo <app_name> App 2.3 for Android/19".
   */
  static void loadUrl(final WebView view, final String urlString) {
    final Map<String,String> extraHeaders =
            Collections.singletonMap("X-BG-User-Agent", getObdeVoUserAgent(view.getContext()));
    view.post(new Runnable() { @Override public void run() {
      view.loadUrl(urlString, extraHeaders);
    }});
  }

  @Override public void onPageFinished(WebView view, String url) {
    Log.d("ObdeVo", "onPageFinished: "+url);
    // Injected again once the page has finished, then each UI's init runs in the order the UIs
    // were added.
    String onload = BGAndroidUtil.getTextResource(act, R.raw.onload);
    view.loadUrl("javascript:"+onload);
    for (BGUI ui: uis) ui.init(view);
  }

  @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
    Log.d("ObdeVo", "onPageStarted: "+url);
    String onload = BGAndroidUtil.getTextResource(act, R.raw.onload);
    view.loadUrl("javascript:"+onload);
  }

  @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    Log.d("ObdeVo", "onReceivedError: "+errorCode+"\n"+description+"\n"+failingUrl);
    String html = BGAndroidUtil.getTextResource(act, R.raw.error);
    String title = act.getString(R.string.net_error);
    try {
      // The template gets the localized title as {0}, the WebView's description as {1} and the
      // code as {2}. The code is passed as a string so MessageFormat inserts it as plain text. If
      // formatting throws, the unformatted template is shown.
      html = MessageFormat.format(html, title, description, String.valueOf(errorCode));
    }
    catch (Exception ex) { Log.e("ObdeVo", "onReceivedError: "+ex.getMessage()); }
    loadHtml(view, html);
  }

  @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
    boolean result = false;
    Log.d("ObdeVo", "shouldOverrideUrlLoading: "+url);
    if (url.startsWith("obdevo:")) {
      view.loadUrl("javascript:BG.nativeDo.actions.length=0"); // Empty the action array before executing any action.
      // Messages are separated by '/' and each is URI-decoded. For example,
      // obdevo:camera%2Fshow/reload gives "camera/show" and then "reload", so a slash inside a
      // message must be encoded.
      for (String msg: url.substring("obdevo:".length()).split("/"))
        handleScriptMessage(view, Uri.decode(msg));
      result = true;
    }
    else if (url.startsWith("about:")) {
      // about: URLs are swallowed, so the view does not navigate to them.
      result = true;
    }
    else if (url.startsWith("mailto:")) {
      Intent chooseEmailClient = Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)),
                                                      act.getString(R.string.action_sendto));
      act.startActivity(chooseEmailClient);
      result = true;
    }
    else if (url.startsWith("tel:")) {
      Intent chooseTelDialer = Intent.createChooser(new Intent(Intent.ACTION_DIAL, Uri.parse(url)),
                                                    act.getString(R.string.action_dial));
      act.startActivity(chooseTelDialer);
      result = true;
    }
    else if (homeUrlString==null || homeUrlString.equals(url)) {
      if (homeUrlString==null && url.endsWith("/external/closeframe.htm")) {
        act.finish();
        result = true;
      }
    }
    else {
      // Any other URL opens in an outside app via ACTION_VIEW. This includes other pages on the
      // home host, because only an exact match with the home URL stays inside.
      Uri uri = Uri.parse(url);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      act.startActivity(intent);
      result = true;
    }
    return result;
  }
}
