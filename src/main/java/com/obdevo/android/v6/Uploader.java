package com.obdevo.android.v6;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Posts one photo to the web app in the background and reports to the CameraUI on the main thread.
 * The upload's context is kept beside the photo file until it succeeds, so that resumeAll can try
 * it again.
 */
class Uploader extends AsyncTask<Void, Void, JSONObject> {
  /**
   * Appended to the photo's path to name its kept context, so "<photo>.json" sits beside the photo
   * and resumeAll can find it by suffix.
   */
  static final String CONTEXT_SUFFIX = ".json";
  /**
   * Longest side aimed at for the preview. The preview is never smaller than this on its longer
   * side unless the photo already is.
   */
  private static final int PREVIEW_SIZE = 160;
  /**
   * Paths of the photos being uploaded now. Only the main thread touches it.
   */
  private static final Set<String> ongoing = new HashSet<String>();
  private final CameraUI ui;
  private final JSONObject context;
  private final String addUrlString;
  private final File photoFile;
  /**
   * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write visible
   * on the main thread.
   */
  private Exception err = null;

  Uploader(CameraUI ui, JSONObject context, String addUrlString, File photoFile) {
    this.ui = ui;
    this.context = context;
    this.addUrlString = addUrlString;
    this.photoFile = photoFile;
  }
  /**
   * The context's url resolved against baseUrl, or null when there is none or either doesn't
   * parse.
   */
  static String getAddPhotoUrlString(String baseUrl, JSONObject context) {
    String url = context==null? null: context.optString("url", null);
    if (url==null) {
      Log.e("ObdeVo", "getAddPhotoUrlString: no url in "+context);
      return null;
    }
    try {
      return new URL(new URL(baseUrl), url).toString();
    }
    catch (MalformedURLException ex) {
      Log.e("ObdeVo", "getAddPhotoUrlString: "+ex.getMessage());
      return null;
    }
  }
  /**
   * Uploads again each photo whose context is still kept and that is not being uploaded now.
   */
  static void resumeAll(CameraUI ui, String homeUrlString) {
    File[] files = StorageUtil.findFiles(ui.getActivity(), StorageUtil.PHOTO_PREFIX,
                                         StorageUtil.PHOTO_SUFFIX+CONTEXT_SUFFIX);
    // A null result from findFiles counts as no files.
    for (int i=0; files!=null && i<files.length; i++) {
      String path = files[i].getPath();
      // Dropping ".json" from the context file's name gives the photo's path.
      File photo = new File(path.substring(0, path.length()-CONTEXT_SUFFIX.length()));
      // A photo still in flight is skipped so it isn't posted twice.
      if (ongoing.contains(photo.getPath())) continue;
      try {
        // A context that can't be read or parsed is logged and skipped; the other files still go.
        JSONObject context = new JSONObject(new String(readBytes(files[i]), "UTF-8"));
        String addUrlString = getAddPhotoUrlString(homeUrlString, context);
        if (addUrlString!=null) new Uploader(ui, context, addUrlString, photo).upload();
      }
      catch (Exception ex) { Log.e("ObdeVo", "resumeAll: "+ex.getMessage()); }
    }
  }
  /**
   * Keeps the context, starts the upload and returns the preview, a data: URL of a small JPEG, or
   * null when the photo can't be read. ui.onUploadStart follows once this has returned.
   */
  String upload() {
    String preview = getPreview();
    try {
      // Written before the upload starts so it outlasts a crash mid-upload. A failed write is only
      // logged and the upload still runs.
      OutputStream out = new FileOutputStream(getContextFile());
      try { out.write(context.toString().getBytes("UTF-8")); }
      finally { out.close(); }
    }
    catch (IOException ex) { Log.e("ObdeVo", "upload: "+ex.getMessage()); }
    // Added and removed on the main thread only, so upload() must be called there;
    // AsyncTask.execute needs that thread too.
    ongoing.add(photoFile.getPath());
    // An AsyncTask runs once, so a second upload() on the same Uploader throws. Uploads go one at
    // a time on the default serial executor.
    execute();
    return preview;
  }
  private File getContextFile() {
    return new File(photoFile.getPath()+CONTEXT_SUFFIX);
  }
  private String getPreview() {
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(photoFile.getPath(), opts);
    // The longer side over 160, at least 1. A 4000x3000 photo gives 25, which the decoder rounds
    // down to 16, so a preview of about 250x187.
    opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight)/PREVIEW_SIZE);
    opts.inJustDecodeBounds = false;
    // Null when the file is missing or not an image.
    Bitmap thumb = BitmapFactory.decodeFile(photoFile.getPath(), opts);
    if (thumb==null) return null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
    // NO_WRAP keeps the base64 on one line so the data: URL has no line breaks.
    return "data:image/jpeg;base64,"+Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }
  private static byte[] readBytes(File file) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    InputStream in = new FileInputStream(file);
    try {
      byte[] b = new byte[8192];
      int cnt;
      while ((cnt=in.read(b))>=0) buf.write(b, 0, cnt);
    }
    finally { in.close(); }
    // The whole photo sits in memory. The base64 copy in doInBackground is a third larger: 4 MB
    // for a 3 MB photo.
    return buf.toByteArray();
  }

  /**
   * Posts the context's fields and the photo's bytes in base64 under "photo".
   */
  @Override protected JSONObject doInBackground(Void... none) {
    // onProgressUpdate runs on the main thread only after upload() has returned, which is why
    // onUploadStart comes after the caller has the preview.
    publishProgress();
    try {
      // A copy, so the "photo" field reaches neither the kept file nor the UI callbacks. A "photo"
      // key in the context is replaced.
      JSONObject params = new JSONObject(context.toString());
      params.put("photo", Base64.encodeToString(readBytes(photoFile), Base64.NO_WRAP));
      JsonRequestTask task = new JsonRequestTask(addUrlString);
      JSONObject answer = task.doSynchronous(params);
      // onPostExecute counts any non-null answer as success, whatever err holds.
      err = task.getException();
      return answer;
    }
    catch (Exception ex) {
      err = ex;
      return null;
    }
  }
  @Override protected void onProgressUpdate(Void... none) {
    ui.onUploadStart(context.optString("album"), context);
  }
  /**
   * On success the photo and its kept context are deleted; on failure both stay for resumeAll.
   */
  @Override protected void onPostExecute(JSONObject answer) {
    // Removed before the callbacks so a resumeAll called from them can pick this photo up again.
    ongoing.remove(photoFile.getPath());
    if (answer!=null) {
      photoFile.delete();
      getContextFile().delete();
      ui.onUploadComplete(context.optString("album"), context, answer);
    }
    else {
      // The message is null when no exception was recorded.
      ui.onUploadFail(context.optString("album"), context, err==null? null: err.getMessage());
    }
  }
}
