/*
 * Lets the page use the device camera. Page messages show or hide a camera button in the toolbar,
 * start the capture app, and start an upload of the captured file. Capture writes into a fresh
 * file held in photoFile, which the activity saves and restores across recreation. When the
 * capture app returns, the page is told to upload or cancel. The page then sends camera/upload
 * with JSON describing the target, and Uploader callbacks update a per-album notification and call
 * BG.camera functions in the page on a later tick.
 */
package com.obdevo.android.v6;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraUI implements View.OnClickListener, BGUI {
  public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0xCA4432A;
  private static final int UPLOAD_NOTE = 0x1040;
  private static final String PHOTO_FILE = "CameraUI.photoFile";
  private final Activity act;
  private final boolean hasCamera;
  /**
   * Target of the last capture, set by startCamera or restoreState and handed to the Uploader; it
   * stays null until one of those runs.
   */
  private File photoFile = null;
  /**
   * The value returned by Uploader.upload, echoed back to the page in every addingPhoto call.
   */
  private String preview = null;

  CameraUI(Activity act) {
    this.act = act;
    hasCamera = act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
  }
  Activity getActivity() {
    return act;
  }
  void saveState(Bundle state) {
    if (photoFile!=null) state.putString(PHOTO_FILE, photoFile.getPath());
  }
  void restoreState(Bundle state) {
    String path = state.getString(PHOTO_FILE);
    if (path!=null) photoFile = new File(path);
  }
  @Override public boolean handleScriptMessage(WebView view, String msg) {
    boolean result = true;
    // The button's tag records ownership: hide clears only a button tagged with this instance, and
    // show claims only an untagged one.
    if (msg.equals("camera/hide")) {
      ImageButton rightButton = act.findViewById(R.id.rightButton);
      // If tagged by this we assume we were the ones who made it visible.
      if (equals(rightButton.getTag())) {
        rightButton.setTag(null);
        rightButton.setImageResource(android.R.color.transparent);
      }
    }
    else if (msg.equals("camera/show")) {
      ImageButton rightButton = act.findViewById(R.id.rightButton);
      // If not tagged assume not visible.
      if (hasCamera && rightButton.getTag()==null) {
        rightButton.setTag(this);
        rightButton.setImageResource(R.drawable.ic_action_camera);
      }
    }
    else if (msg.equals("camera/start")) {
      startCamera();
    }
    else if (msg.startsWith("camera/upload/")) {
      // substring(14) strips "camera/upload/", which is 14 characters, leaving the URI-encoded
      // JSON.
      upload(view, msg.substring(14));
    }
    else {
      result = false;
    }
    return result;
  }
  @Override public void init(WebView view) {
    // The flag is set only on devices with a camera, and BG.supports is created only if absent, so
    // flags set earlier are kept.
    if (hasCamera) view.loadUrl("javascript:BG.supports=BG.supports||{};BG.supports.camera=true");
  }
  private void nexttick(String cmd) {
    WebView web = act.findViewById(R.id.webview);
    nexttick(web, cmd);
  }
  private static void nexttick(WebView web, String cmd) {
    Log.d("ObdeVo", "CameraUI.nexttick("+cmd+")");
    // setTimeout(...,1) defers cmd to a later turn of the page's event loop. cmd is inserted
    // verbatim, so callers JSON-quote any string arguments first.
    String template = "javascript:setTimeout(function(){%s},1)";
    String urlString = String.format(template, cmd);
    web.loadUrl(urlString);
  }
  @Override public void onClick(View v) {
    // A click starts the camera only while this instance owns the button.
    if (equals(v.getTag())) startCamera();
  }
  void onUploadComplete(String album, JSONObject context, JSONObject photo) {
    showNotification(album, R.drawable.uploaded, R.string.uploadSuccess, Notification.FLAG_AUTO_CANCEL);

    // Context and photo reach the page as JSON text inside quoted JS string literals, so the page
    // receives strings and must parse them.
    String quotedContext = JSONObject.quote(context.toString());
    String quotedPreview = JSONObject.quote(preview);
    final String fmt = "BG.camera.addingPhoto(%s,%s,%s)";
    nexttick(String.format(fmt, quotedContext, quotedPreview, photo==null?"null":JSONObject.quote(photo.toString())));
  }
  void onUploadFail(String album, JSONObject context, String reason) {
    showNotification(album, R.drawable.uploadfail, R.string.uploadFailed, Notification.FLAG_AUTO_CANCEL);

    // The context's url is quoted when present; a missing url becomes the JS literal null.
    String quotedUrl = context.optString("url", null);
    if (quotedUrl==null) quotedUrl = "null";
    else                 quotedUrl = JSONObject.quote(quotedUrl);
    String quotedContext = JSONObject.quote(context.toString());
    final String fmt = "BG.camera.uploadError(%s,%s,%s)";
    nexttick(String.format(fmt, quotedUrl, quotedContext, reason==null?"null":JSONObject.quote(reason)));
  }
  void onUploadStart(String album, JSONObject context) {
    // The ongoing notification cannot be swiped away. Start, success and failure all share the
    // album tag and UPLOAD_NOTE id, so each one replaces the previous one for that album.
    showNotification(album, R.drawable.uploading, R.string.uploadOngoing,
                     Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR);

    String quotedContext = JSONObject.quote(context.toString());
    String quotedPreview = JSONObject.quote(preview);
    final String fmt = "BG.camera.addingPhoto(%s,%s,%s)";
    // Same page call as on completion, but with photo null, so the page can show the preview
    // before the upload ends.
    nexttick(String.format(fmt, quotedContext, quotedPreview, "null"));
  }
  void onReturnFromCamera(WebView web, boolean ok) {
    StorageUtil.deleteEmptyPhotoFiles(web.getContext());
    nexttick(web, ok? "BG.camera.upload()": "BG.camera.cancel()");
  }
  private void showNotification(String album, int iconId, int textId, int nflags) {
    Intent intent = new Intent(act, act.getClass());
    // CLEAR_TOP with SINGLE_TOP makes a tap on the notification return to the existing activity
    // instead of stacking a new one.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent contentIntent = PendingIntent.getActivity(act, 0, intent, 0);
    Notification notification = new Notification.Builder(act)
      .setContentIntent(contentIntent)
      .setContentText(act.getString(textId))
      .setContentTitle(act.getTitle())
      .setSmallIcon(iconId)
      .getNotification();
    notification.flags |= nflags;
    NotificationManager nm = (NotificationManager)act.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(album, UPLOAD_NOTE);
    nm.notify(album, UPLOAD_NOTE, notification);
  }
  private void startCamera() {
    // Without mounted external storage, a toast is shown and no capture starts.
    if (!StorageUtil.isExternalStorageMounted()) {
      String message = act.getString(R.string.no_sd_card);
      Toast.makeText(act, message, Toast.LENGTH_SHORT).show();
    }
    else {
      try {
        // If the file cannot be created, photoFile keeps its previous value and no capture starts.
        photoFile = StorageUtil.createEmptyPhotoFile(act);
      }
      catch (IOException ex) {
        Log.e("ObdeVo", "startCamera: "+ex.getMessage());
        String message = act.getString(R.string.sd_card_error);
        Toast.makeText(act, message, Toast.LENGTH_SHORT).show();
        return;
      }
      Intent imgCapIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      Uri uri = Uri.fromFile(photoFile);
      imgCapIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
      // The result comes back through the activity's onActivityResult with this request code,
      // which then calls onReturnFromCamera.
      act.startActivityForResult(imgCapIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }
  }
  private void upload(WebView web, String encodedArgs) {
    JSONObject context = null;
    // Malformed JSON is logged and context stays null.
    try { context = new JSONObject(Uri.decode(encodedArgs)); }
    catch (JSONException ex) { Log.e("ObdeVo", "upload: "+ex.getMessage()); }
    String addUrlString = Uploader.getAddPhotoUrlString(web.getUrl(), context);
    // The upload starts only when Uploader yields an add-photo URL; otherwise the message is
    // dropped without any feedback to the page.
    if (addUrlString!=null) {
      preview = new Uploader(this, context, addUrlString, photoFile).upload();
    }
  }
}
