package com.obdevo.android.v6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  @Test public void startLoadsTheHomeUrlWithTheAppHeaderAfterTheReloadCheck() {
    BGActivity act = Robolectric.setupActivity(BGActivity.class);
    assertEquals("ObdeVo", ((TextView) act.findViewById(R.id.title)).getText().toString());
    WebView web = act.findViewById(R.id.webview);
    PageWebView page = Shadow.extract(web);
    System.out.println(page.loads);
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obdevo:reload");
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println(page.loads);
    assertTrue(page.loads.contains("http://localhost:18080/app/ {X-BG-User-Agent=ObdeVo ObdeVo App 6.0 for Android/" + Build.VERSION.SDK_INT + "}"));
  }
}
