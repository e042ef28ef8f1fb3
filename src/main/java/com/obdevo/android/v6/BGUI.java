package com.obdevo.android.v6;

import android.webkit.WebView;

/**
 * A handler of the page's obdevo: messages. BGWebViewClient asks each in the order added.
 */
interface BGUI {
  /**
   * Returns true when this UI takes the message, so no later UI sees it.
   */
  boolean handleScriptMessage(WebView view, String msg);
  /**
   * Runs after each page finishes loading.
   */
  void init(WebView view);
}
