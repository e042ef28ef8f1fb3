/*
 * Each test covers one numbered job and begins where ActivityTest.start leaves off, with
 * BGActivity set up and obdevo:reload sent. The tests play the page by calling the web view's
 * client and chrome client through Robolectric shadows. They check PageWebView's recorded loads,
 * the views, started intents and toasts. title, icon and started read back the app's visible
 * state.
 */
package com.obdevo.android.v6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** One test a job of ../shared/JOBS.md, 1 to 12. */
public class JobsTest extends ActivityTest {
  /**
   * The onload resource as a javascript: URL, which the app loads after each page.
   */
  private static final String ONLOAD = "javascript:" + BGAndroidUtil.getTextResource(RuntimeEnvironment.getApplication(), R.raw.onload);

  private String title() {
    return ((TextView) act.findViewById(R.id.title)).getText().toString();
  }

  /**
   * A transparent color resource is how the app clears a button, so it reads as "none".
   */
  private String icon(int buttonId) {
    ImageButton button = act.findViewById(buttonId);
    int resId = shadowOf(button.getDrawable()).getCreatedFromResId();
    return resId == android.R.color.transparent ? "none" : act.getResources().getResourceEntryName(resId);
  }

  private String started() {
    // Null when nothing was started. For a chooser, it describes the wrapped intent plus the
    // chooser's title.
    Intent intent = shadowOf(act).getNextStartedActivity();
    if (intent == null) return null;
    Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
    return chosen == null ? intent.getAction() + " " + intent.getData()
        : chosen.getAction() + " " + chosen.getData() + " " + intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
  }

  @Test
  public void job1StartShowsTheAppNameAndReloadsTheHomeUrlWithTheAppHeader() {
    assertEquals("ObdeVo", title());
    // The first load reloads the page only when the page lacks BG.go.
    assertEquals("javascript:if(!window.BG||!window.BG.go)location='obdevo:reload'", page.loads.get(0));
    // The home URL load is recorded with its header map, whose agent ends with the SDK level.
    assertTrue(page.loads.contains(HOME + " {X-BG-User-Agent=ObdeVo ObdeVo App 6.0 for Android/" + Build.VERSION.SDK_INT + "}"));
  }

  @Test
  public void job2MessagesGoToTheUisAndEachPageGetsTheOnloadScriptAndTheInits() throws Exception {
    assertTrue(page.loads.get(2).startsWith(HOME + " {X-BG-User-Agent="));
    // After the home load come the onload script twice, then one script for each UI in the order
    // they were added: camera support, then regurl support with the menu call.
    assertEquals(Arrays.asList(ONLOAD, ONLOAD, "javascript:BG.supports=BG.supports||{};BG.supports.camera=true",
        "javascript:BG.supports=BG.supports||{};BG.supports.regurl=true;BG.nativeDo.menu()"),
        page.loads.subList(3, page.loads.size()));
    // Each slash-separated segment is one message, decoded once: "title%2FA%252FB" becomes
    // title/A%2FB, and its argument is decoded again into A/B.
    assertTrue(send("obdevo:camera%2Fshow/title%2FA%252FB"));
    // Every handled message ends by clearing the page's pending actions.
    assertEquals("javascript:BG.nativeDo.actions.length=0", page.loads.get(page.loads.size() - 1));
    assertEquals("ic_action_camera", icon(R.id.rightButton));
    assertEquals("A/B", title());
  }

  @Test
  public void job3LinksGoToChoosersOrOutsideAppsAndTheHomeUrlStays() throws Exception {
    // mailto and tel links go to a chooser with a title; the home URL itself stays in the web view
    // and starts nothing, and so does about:blank, which is kept from the web view.
    assertTrue(send("mailto:a@example.com"));
    assertEquals("android.intent.action.SENDTO mailto:a@example.com Send email with", started());
    assertTrue(send("tel:123"));
    assertEquals("android.intent.action.DIAL tel:123 Call with", started());
    assertTrue(send("about:blank"));
    assertFalse(send(HOME));
    assertNull(started());
    assertTrue(send(HOME + "other"));
    // Other URLs, even under the home URL, open in a VIEW intent without a chooser.
    assertEquals(Intent.ACTION_VIEW + " " + HOME + "other", started());
  }

  @Test
  public void job4AFailedLoadShowsTheErrorPageWithTitleDescriptionAndCode() {
    shadowOf(web).getWebViewClient().onReceivedError(web, 1000, "bad host", HOME);
    // The error page is the latest load, recorded with a "data: " prefix.
    String html = lastLoad();
    assertTrue(html, html.startsWith("data: ") && html.contains("<h1>Network error</h1>")
        && html.contains("<p>bad host</p>") && html.contains("<p>1000</p>"));
  }

  @Test
  public void job5ScriptDialogsAnswerThePageWithTheirButton() throws Exception {
    JsResult alertResult = new JsResult(r -> { });
    assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, HOME, "Hi", alertResult));
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Hi", shadowOf(alert).getMessage());
    // An alert has no negative button.
    assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    JsResult confirmResult = new JsResult(r -> { });
    assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, HOME, "Sure?", confirmResult));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    JsResult dismissedResult = new JsResult(r -> { });
    shadowOf(web).getWebChromeClient().onJsAlert(web, HOME, "Bye", dismissedResult);
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    // Runs the dialog's queued tasks before the results are checked. Pressing OK confirms the
    // alert, and both the negative button and back cancel.
    AppHost.settle(() -> { });
    assertTrue(alertResult.getResult() && shadowOf(confirmResult).wasCancelled() && shadowOf(dismissedResult).wasCancelled());
  }

  @Test
  public void job6LocationIsAllowedOnlyToTheHomeHost() {
    List<String> decisions = new ArrayList<>();
    // Matching ignores case and the scheme: "LOCALHOST" without a scheme is allowed too. Every
    // answer is retained.
    for (String origin : new String[] {"http://localhost:18080", "http://elsewhere.example", "LOCALHOST", "http://LocalHost"}) {
      shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> decisions.add(o + " " + allow + " " + retain));
    }
    assertEquals(Arrays.asList("http://localhost:18080 true true", "http://elsewhere.example false true",
        "LOCALHOST true true", "http://LocalHost true true"), decisions);
  }

  @Test
  public void job7TheMenuFillsTheDrawerWhichTogglesAndClicksTheEntry() throws Exception {
    // The argument is URL-encoded JSON,
    // [{"id":"home","text":"Home"},{"id":"pics","text":"Photos"}], whose text values fill the
    // drawer.
    send("obdevo:menu%2F%5B%7B%22id%22%3A%22home%22%2C%22text%22%3A%22Home%22%7D%2C%7B%22id%22%3A%22pics%22%2C%22text%22%3A%22Photos%22%7D%5D");
    ListView drawer = act.findViewById(R.id.left_drawer);
    assertEquals(Arrays.asList("Home", "Photos"), Arrays.asList(drawer.getItemAtPosition(0), drawer.getItemAtPosition(1)));
    assertFalse(shown(R.id.left_drawer));
    // A menu message without an argument toggles the drawer.
    send("obdevo:menu");
    assertTrue(shown(R.id.left_drawer));
    // Position 1 clicks the element whose id is pics, through a script, and closes the drawer.
    drawer.performItemClick(null, 1, 1);
    assertEquals("javascript:setTimeout(function(){$(\"#pics\").click()},1)", lastLoad());
    assertFalse(shown(R.id.left_drawer));
  }

  @Test
  public void job8TheNavbarSetsIconsAndIdsAndHides() throws Exception {
    // Images back and cancel become navbar_ icons; only the left one has an id, prev.
    send("obdevo:navbar%2F%5B%7B%22image%22%3A%22back%22%2C%22id%22%3A%22prev%22%7D%2C%7B%22image%22%3A%22cancel%22%7D%5D");
    assertEquals("navbar_back", icon(R.id.leftButton));
    assertEquals("navbar_cancel", icon(R.id.rightButton));
    act.findViewById(R.id.leftButton).performClick();
    assertEquals("javascript:setTimeout(function(){$(\"#prev\").click()},1)", lastLoad());
    // The right button has no id, so a click opens the drawer instead of telling the page.
    act.findViewById(R.id.rightButton).performClick();
    assertTrue(shown(R.id.left_drawer));
    send("obdevo:hideNavbar");
    assertFalse(shown(R.id.navbar));
    send("obdevo:showNavbar");
    assertTrue(shown(R.id.navbar));
  }

  @Test
  public void job9ToolbarTabsShowCheckAndTellThePage() throws Exception {
    ViewGroup radio = act.findViewById(R.id.radio);
    // Three tabs fill the first three of five buttons, with left, center and right backgrounds;
    // the rest are gone, and the first is checked.
    send("obdevo:toolbar%2Fa%3AA%2Fm%3AM%2Fz%3AZ");
    assertTrue(shown(R.id.toolbar));
    List<String> tabs = new ArrayList<>();
    for (int i = 0; i < radio.getChildCount(); i++) {
      RadioButton tab = (RadioButton) radio.getChildAt(i);
      tabs.add(tab.getVisibility() == View.VISIBLE ? tab.getTag() + ":" + tab.getText() + " "
          + act.getResources().getResourceEntryName(shadowOf(tab.getBackground()).getCreatedFromResId()) + " " + tab.isChecked() : "gone");
    }
    assertEquals(Arrays.asList("a:A radioleft true", "m:M radiocenter false", "z:Z radioright false", "gone", "gone"), tabs);
    radio.getChildAt(2).performClick();
    assertTrue(((RadioButton) radio.getChildAt(2)).isChecked() && !((RadioButton) radio.getChildAt(0)).isChecked());
    assertEquals("javascript:setTimeout(function(){BG.App.subtab(\"z\")},1)", lastLoad());
    send("obdevo:subtab%2Fm");
    assertTrue(((RadioButton) radio.getChildAt(1)).isChecked() && !((RadioButton) radio.getChildAt(2)).isChecked());
    // A subtab message without an argument checks the first tab.
    send("obdevo:subtab");
    assertTrue(((RadioButton) radio.getChildAt(0)).isChecked());
    send("obdevo:hideToolbar");
    assertFalse(shown(R.id.toolbar));
    send("obdevo:showToolbar");
    assertTrue(shown(R.id.toolbar));
  }

  @Test
  public void job10TitleAndStatusBar() throws Exception {
    send("obdevo:title%2FScores");
    assertEquals("Scores", title());
    // A title message without an argument restores the app's name.
    send("obdevo:title");
    assertEquals("ObdeVo", title());
    send("obdevo:hideStatus");
    // hideStatus sets FLAG_FULLSCREEN on the window, and showStatus clears it.
    assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    send("obdevo:showStatus");
    assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  @Test
  public void job11TheRegistrationWizardOpensOnTheResolvedUrlAndCloses() throws Exception {
    // The doubly encoded argument ../join is resolved against the home URL.
    send("obdevo:regurl%2F..%252Fjoin");
    Intent intent = shadowOf(act).getNextStartedActivity();
    assertEquals(RegWizActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(Uri.parse("http://localhost:18080/join"), intent.getData());
    RegWizActivity wiz = Robolectric.buildActivity(RegWizActivity.class, intent).setup().get();
    // Lets the wizard load its URL before its loads are read.
    AppHost.settle(() -> { });
    WebView wizWeb = wiz.findViewById(R.id.webview);
    PageWebView wizPage = Shadow.extract(wizWeb);
    assertEquals("http://localhost:18080/join", wizPage.loads.get(0));
    ImageButton left = wiz.findViewById(R.id.leftButton);
    shadowOf(wizWeb).getWebViewClient().shouldOverrideUrlLoading(wizWeb, "obdevo:navbar%2Fcancel");
    assertEquals(R.drawable.navbar_cancel, shadowOf(left.getDrawable()).getCreatedFromResId());
    shadowOf(wizWeb).getWebViewClient().shouldOverrideUrlLoading(wizWeb, "obdevo:navbar%2Fback");
    assertEquals(R.drawable.navbar_back, shadowOf(left.getDrawable()).getCreatedFromResId());
    assertFalse(wiz.isFinishing());
    // The left button finishes the wizard whatever its icon.
    left.performClick();
    assertTrue(wiz.isFinishing());
    RegWizActivity other = Robolectric.buildActivity(RegWizActivity.class, intent).setup().get();
    WebView otherWeb = other.findViewById(R.id.webview);
    // Loading closeframe.htm also finishes a wizard.
    assertTrue(shadowOf(otherWeb).getWebViewClient().shouldOverrideUrlLoading(otherWeb, "http://localhost:18080/external/closeframe.htm"));
    assertTrue(other.isFinishing());
  }

  @Test
  public void job12TheCameraButtonTakesAPictureAndTellsThePage() throws Exception {
    send("obdevo:camera%2Fshow");
    assertEquals("ic_action_camera", icon(R.id.rightButton));
    act.findViewById(R.id.rightButton).performClick();
    Intent capture = shadowOf(act).getNextStartedActivity();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    // The output file exists, empty, before the camera answers.
    assertTrue(photo.exists() && photo.length() == 0);
    shadowOf(act).receiveResult(capture, Activity.RESULT_CANCELED, null);
    AppHost.settle(() -> { });
    assertEquals("javascript:setTimeout(function(){BG.camera.cancel()},1)", lastLoad());
    // Cancelling deletes the empty file and tells the page cancel; RESULT_OK tells it to upload.
    assertFalse(photo.exists());
    send("obdevo:camera%2Fstart");
    capture = shadowOf(act).getNextStartedActivity();
    shadowOf(act).receiveResult(capture, Activity.RESULT_OK, null);
    AppHost.settle(() -> { });
    assertEquals("javascript:setTimeout(function(){BG.camera.upload()},1)", lastLoad());
    send("obdevo:camera%2Fhide");
    // camera/hide clears the right button.
    assertEquals("none", icon(R.id.rightButton));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    // Without mounted storage, starting the camera only shows a toast.
    send("obdevo:camera%2Fstart");
    assertEquals("No SD card: the camera needs one", ShadowToast.getTextOfLatestToast());
  }
}
