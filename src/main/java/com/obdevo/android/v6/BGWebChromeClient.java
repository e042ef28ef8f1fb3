/*
 * Answers WebView prompts on the activity's behalf. Geolocation is granted only to pages whose
 * host matches the home URL's host. JavaScript alert and confirm calls become native dialogs, and
 * their buttons or dismissal settle the waiting JsResult.
 */
package com.obdevo.android.v6;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class BGWebChromeClient extends WebChromeClient {
  private final Activity act;
  private final String homeHost;

  BGWebChromeClient(Activity act, String homeUrlString) {
    this.act = act;
    homeHost = Uri.parse(homeUrlString).getHost();
  }
  /**
   * OK confirms the result, and back or an outside tap cancels it, so either path releases the
   * page's waiting script.
   */
  private AlertDialog.Builder buildAlertDialog(String message, final JsResult result) {
    DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        result.confirm();
      }
    };
    DialogInterface.OnCancelListener dismissed = new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        result.cancel();
      }
    };
    return new AlertDialog.Builder(act).setMessage(message).setPositiveButton(android.R.string.ok, ok)
      .setOnCancelListener(dismissed);
  }
  /**
   * Adds Cancel to the alert dialog, so confirm() in the page gets true from OK and false from
   * Cancel or dismissal.
   */
  private AlertDialog.Builder buildConfirmDialog(String message, final JsResult result) {
    DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        result.cancel();
      }
    };
    return buildAlertDialog(message, result).setNegativeButton(android.R.string.cancel, cancel);
  }
  @Override public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
    Uri originUri = origin==null? null: Uri.parse(origin);
    String originUriHost = originUri==null? null: originUri.getHost();
    // For an origin with no parsable host, the raw origin string is compared instead. A null
    // origin compares as not equal and is refused.
    if (originUriHost==null) originUriHost = origin;
    boolean allow = homeHost.equalsIgnoreCase(originUriHost);
    Log.d("ObdeVo", "geo "+origin+" "+allow);
    // The third argument asks the WebView to retain the decision for this origin rather than
    // prompt again.
    callback.invoke(origin, allow, true);
  }

  /**
   * Returning true tells the WebView this client shows the dialog, so the JsResult is answered
   * by the dialog's button, or cancelled when the dialog is dismissed with back or outside it.
   */
  @Override public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
    buildAlertDialog(message, result).create().show();
    return true;
  }

  /**
   * Same path as onJsAlert, but the dialog also carries a Cancel button.
   */
  @Override public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
    buildConfirmDialog(message, result).create().show();
    return true;
  }
}
