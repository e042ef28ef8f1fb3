// Stand-in for a phone's web view, which runs no page here: a loaded page gets onPageStarted and
// then onPageFinished, and a javascript: load leaves getUrl() at the page. Every load is recorded.
package com.obdevo.android.v6;

import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
  @RealObject private WebView web;
  private String pageUrl;
  /** What was loaded, in order: a URL with its headers, a script, or "data: " and the HTML. */
  public final List<String> loads = new ArrayList<>();

  @Implementation
  @Override
  protected void loadUrl(String url, Map<String, String> headers) {
    super.loadUrl(url, headers);
    loads.add(headers == null ? url : url + " " + headers);
    if (!url.startsWith("javascript:")) {
      pageUrl = url;
      WebViewClient client = getWebViewClient();
      // Both callbacks run inside loadUrl. A real WebView calls them later, as the page loads.
      client.onPageStarted(web, url, null);
      client.onPageFinished(web, url);
    }
  }

  @Implementation
  @Override
  protected void loadData(String data, String mimeType, String encoding) {
    super.loadData(data, mimeType, encoding);
    loads.add("data: " + ("base64".equals(encoding)
        ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8) : data));
  }

  @Implementation
  @Override
  protected String getUrl() {
    return pageUrl;
  }
}
