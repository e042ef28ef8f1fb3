/*
 * Static helpers that read a raw resource as UTF-8 text and read the app's version name from the
 * package manager. Neither helper throws: a read failure is logged, and a missing package yields
 * the exception message as the result.
 */
package com.obdevo.android.v6;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.InputStreamReader;
import java.io.Reader;

final class BGAndroidUtil {
  private BGAndroidUtil() { /* nop */ }

  /**
   * Reads in 1024-char chunks until read returns -1. On any exception the text read so far is
   * returned, and that text may be empty.
   */
  public static String getTextResource(Context ctx, int id) {
    StringBuilder buf = new StringBuilder();
    try {
      Reader rd = new InputStreamReader(ctx.getResources().openRawResource(id), "UTF-8");
      try {
        char[] cb = new char[1024];
        int cnt;
        while ((cnt=rd.read(cb, 0, cb.length))>=0) buf.append(cb, 0, cnt);
      }
      finally { rd.close(); }
    }
    catch (Exception ex) {
      Log.e("ObdeVo", "getTextResource: "+ex.getMessage());
    }
    return buf.toString();
  }
  public static String getVersionString(Context ctx) {
    String versionName;
    PackageManager pm = ctx.getPackageManager();
    try {
      PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
      versionName = pi.versionName;
    }
    catch (PackageManager.NameNotFoundException ex) {
      versionName = ex.getMessage();
    }
    return versionName;
  }

}
