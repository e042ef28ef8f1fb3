package com.obdevo.android.v6;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** BGActivity started as the start command starts it, with the page's side played by the test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTest {
  static final String HOME = "http://localhost:18080/app/";
  ActivityController<BGActivity> controller;
  BGActivity act;
  WebView web;
  PageWebView page;

  @Before
  public void start() throws Exception {
    // The camera feature, mounted storage and MediaStore provider are set before the activity is
    // built.
    AppHost.device();
    open();
  }

  void open() throws Exception {
    controller = Robolectric.buildActivity(BGActivity.class).setup();
    attach();
  }

  /** Takes the controller's activity as it is now, and the page loads in it. */
  void attach() throws Exception {
    act = controller.get();
    web = act.findViewById(R.id.webview);
    page = Shadow.extract(web);
    // Scripts don't run in Robolectric's WebView, so the message the page's check would send is
    // sent here; it starts the first page load.
    send("obdevo:reload");
  }

  /** The page navigates to the URL; returns whether the app kept it from the web view. */
  boolean send(String url) throws InterruptedException {
    boolean overridden = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    // Runs what the message posted before the caller asserts.
    AppHost.settle(() -> { });
    return overridden;
  }

  boolean shown(int id) {
    return act.findViewById(id).getVisibility() == View.VISIBLE;
  }

  String lastLoad() {
    // Throws when nothing has loaded.
    return page.loads.get(page.loads.size() - 1);
  }
}
