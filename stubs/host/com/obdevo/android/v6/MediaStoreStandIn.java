// Stand-in for the device's media store, as far as a camera request needs it: a scanned file keeps
// its file: URI.
package com.obdevo.android.v6;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class MediaStoreStandIn extends ContentProvider {
  @Override public Bundle call(String method, String path, Bundle extras) {
    Bundle scanned = new Bundle();
    // Returns the path's file: URI, where the device's media store gives a content: URI.
    scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
    return scanned;
  }

  @Override public boolean onCreate() {
    return true;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return null;
  }

  @Override public String getType(Uri uri) {
    return null;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
