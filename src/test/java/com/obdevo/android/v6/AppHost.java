/*
 * Runs BGActivity under Robolectric as an interactive session driven by standard input. run first
 * sets up the device and starts WebAppServer. It then reads lines, sends each through handle and
 * prints the outcome with report. report uses settle to drain the main looper and
 * AsyncTask.SERIAL_EXECUTOR, pushes activities started with an explicit component and pops
 * finishing ones, then prints the new loads, toasts, notifications, dialogs and the view tree. The
 * fields record what has already been printed, so each event appears once, and carry the camera
 * intent and the last script dialog's result from one line to the next.
 */
package com.obdevo.android.v6;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;


import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command's host, not a test: BGActivity as a phone runs it, with the web app's
 * stand-in server, a camera and an SD card. Standard input gives the page's and the user's events,
 * a line each (README); after each line it prints what the app did and then the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
  /**
   * A stack of controllers: push and peek use the front, so the top activity is the one shown and
   * getLast is BGActivity, the first one pushed.
   */
  private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
  /**
   * Keyed by identity, so the new web view of a recreated activity starts again at zero.
   */
  private final Map<WebView, Integer> loadsShown = new IdentityHashMap<>();
  /**
   * An identity set, because the manager's full list is read again after every task and only
   * unseen notifications may print.
   */
  private final Set<Notification> notesShown = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Counts toasts already printed, compared against ShadowToast.shownToastCount.
   */
  private int toastsShown = 0;
  /**
   * The last dialog printed, so a dialog that stays showing is not printed again after every line.
   */
  private AlertDialog dialogShown;
  /**
   * The last image capture intent that report saw; the camera command answers it and writes into
   * its EXTRA_OUTPUT file.
   */
  private Intent capture;
  /**
   * The JsResult given to the page's latest alert or confirm; report prints its answer once and
   * then clears it.
   */
  private JsResult pending;

  @Test
  public void run() throws Exception {
    Application app = device();
    // The port comes from the home URL resource, so the app's requests reach this server.
    WebAppServer server = new WebAppServer(Uri.parse(app.getString(R.string.ObdeVoAppHomeUrl)).getPort());
    try {
      activities.push(Robolectric.buildActivity(BGActivity.class).setup());
      // Prints the start-up state before any input is read.
      report();
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = in.readLine()) != null; ) {
        System.out.println("> " + line);
        try {
          // A failing line only prints its error, and report still runs, so the session goes on.
          handle(line.trim());
        } catch (Exception ex) {
          System.out.println("error: " + ex);
        }
        report();
      }
    } finally {
      // Stopped even when reading input throws.
      server.stop();
    }
  }

  /** A phone with a camera and a mounted SD card. */
  static Application device() {
    Application app = RuntimeEnvironment.getApplication();
    // Without FEATURE_CAMERA and mounted storage, the app's camera paths would take their
    // no-camera or no-SD-card branches.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    return app;
  }

  private Activity top() {
    // Fails when the stack is empty, so at least one activity must remain.
    return activities.peek().get();
  }

  private void handle(String line) throws Exception {
    // The split makes at most three words, so the third keeps its spaces; rest is everything after
    // the first space. For example, "tap radio 2" gives the words tap, radio and 2.
    String[] words = line.split(" ", 3);
    String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
    WebView web = top().findViewById(R.id.webview);
    PageWebView page = Shadow.extract(web);
    switch (words[0]) {
      case "tap":
        // The id is looked up by resource name in the app's package. One argument clicks the view,
        // an AdapterView gets an item click at position n, and any other view must be a ViewGroup
        // whose nth child is clicked.
        View view = top().findViewById(top().getResources().getIdentifier(words[1], "id", top().getPackageName()));
        if (words.length < 3) {
          view.performClick();
        } else if (view instanceof AdapterView) {
          AdapterView<?> list = (AdapterView<?>) view;
          int n = Integer.parseInt(words[2]);
          list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
        } else {
          ((ViewGroup) view).getChildAt(Integer.parseInt(words[2])).performClick();
        }
        break;
      case "camera":
        if (words.length > 1) {
          // Needs an earlier report to have set capture; the given file replaces the one the app
          // named in EXTRA_OUTPUT.
          Files.copy(Paths.get(rest), new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(),
              StandardCopyOption.REPLACE_EXISTING);
        }
        // The result goes to the bottom activity; a path means RESULT_OK and no path means
        // RESULT_CANCELED.
        shadowOf(activities.getLast().get()).receiveResult(capture,
            words.length > 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        break;
      case "resume":
        // The lifecycle of a user leaving the app and coming back to it.
        activities.peek().pause().stop().restart().resume();
        break;
      case "error":
        // The failing URL is whatever the web view shows now.
        page.getWebViewClient().onReceivedError(web, Integer.parseInt(words[1]), words.length > 2 ? words[2] : "", web.getUrl());
        break;
      case "alert":
        // pending holds the result so report can print what the page gets once the dialog is
        // answered.
        page.getWebChromeClient().onJsAlert(web, web.getUrl(), rest, pending = new JsResult(result -> { }));
        break;
      case "confirm":
        page.getWebChromeClient().onJsConfirm(web, web.getUrl(), rest, pending = new JsResult(result -> { }));
        break;
      case "press":
        // "back" cancels the dialog, "ok" presses the positive button and any other word presses
        // the negative one.
        if (rest.equals("back")) ShadowAlertDialog.getLatestAlertDialog().cancel();
        else ShadowAlertDialog.getLatestAlertDialog().getButton(rest.equals("ok")
            ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        break;
      case "rotate":
        // Recreation makes a new web view, which loadsShown then counts from zero.
        activities.peek().recreate();
        break;
      case "geo":
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt(rest, (origin, allow, retain) ->
            System.out.println("location for " + origin + ": " + (allow ? "allowed" : "refused") + (retain ? ", remembered" : "")));
        break;
      default: // the page navigates
        // Any other line is a URL the page navigates to; it is loaded only when the client does
        // not take it.
        if (!page.getWebViewClient().shouldOverrideUrlLoading(web, line)) web.loadUrl(line);
    }
  }

  /**
   * Runs the main thread's tasks and the uploads until nothing is left to do, calling afterEach
   * after each task of the main thread.
   */
  static void settle(Runnable afterEach) throws InterruptedException {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Each pass runs every queued main-thread task, then queues a marker on the serial executor
    // and waits up to 30 seconds for it, so background work queued earlier, such as an upload, has
    // finished. That work posts its result to the main thread, so the loop repeats until the main
    // looper stays idle.
    do {
      afterEach.run();
      while (!main.isIdle()) {
        main.runOneTask();
        afterEach.run();
      }
      CountDownLatch done = new CountDownLatch(1);
      AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
      done.await(30, TimeUnit.SECONDS);
    } while (!main.isIdle());
  }

  private void report() throws Exception {
    settle(this::showEvents);
    // Intents with a component are built and set up as new activities on the stack, after the one
    // below is paused, and any events they cause are printed. Capture intents are only remembered.
    for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      System.out.println("started: " + describe(intent));
      if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) capture = intent;
      if (intent.getComponent() != null) {
        activities.peek().pause();
        activities.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        settle(this::showEvents);
      }
    }
    // Finishing activities are destroyed one at a time, and the one below is resumed.
    while (top().isFinishing()) {
      System.out.println("finished: " + top().getClass().getSimpleName());
      activities.pop().pause().stop().destroy();
      activities.peek().resume();
      settle(this::showEvents);
    }
    // getResult is true only after a confirm, and wasCancelled after a cancel, so an unanswered
    // dialog prints nothing yet.
    if (pending != null && (pending.getResult() || shadowOf(pending).wasCancelled())) {
      System.out.println("the page gets: " + (pending.getResult() ? "OK" : "Cancel"));
      pending = null;
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Only a dialog that is new and still showing is printed.
    if (dialog != null && dialog != dialogShown && dialog.isShowing()) {
      dialogShown = dialog;
      System.out.println("dialog: " + shadowOf(dialog).getMessage() + " " + button(dialog, DialogInterface.BUTTON_POSITIVE)
          + " " + button(dialog, DialogInterface.BUTTON_NEGATIVE));
    }
    boolean fullscreen = (top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    System.out.println("screen of " + top().getClass().getSimpleName() + (fullscreen ? ", full screen" : "") + ":");
    screen(top().findViewById(android.R.id.content), null);
  }

  /** What the web views loaded, toasts and notifications, since last shown. */
  private void showEvents() {
    for (ActivityController<? extends Activity> controller : activities) {
      WebView web = controller.get().findViewById(R.id.webview);
      PageWebView page = Shadow.extract(web);
      // Prints only the loads after the count already shown; line breaks, with the whitespace
      // around them, become one space.
      for (String load : page.loads.subList(loadsShown.getOrDefault(web, 0), page.loads.size())) {
        System.out.println("loaded: " + load.replaceAll("\\s*\n\\s*", " "));
      }
      loadsShown.put(web, page.loads.size());
    }
    for (; toastsShown < ShadowToast.shownToastCount(); toastsShown++) {
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
    NotificationManager nm = (NotificationManager) top().getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification note : shadowOf(nm).getAllNotifications()) {
      if (notesShown.add(note)) {
        // Shows the text, the small icon's resource name, and "ongoing" when FLAG_ONGOING_EVENT is
        // set.
        System.out.println("notification: " + note.extras.getCharSequence(Notification.EXTRA_TEXT)
            + " " + name(note.getSmallIcon().getResId()) + ((note.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " ongoing" : ""));
      }
    }
  }

  private static String button(AlertDialog dialog, int which) {
    View button = dialog.getButton(which);
    // A missing or hidden button prints as empty text.
    return button != null && button.getVisibility() == View.VISIBLE ? "[" + ((TextView) button).getText() + "]" : "";
  }

  private static String describe(Intent intent) {
    // Builds action, data and short class name; for a chooser it adds the wrapped intent,
    // described recursively, and the chooser title, then any EXTRA_OUTPUT target.
    StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
    if (intent.getData() != null) s.append(' ').append(intent.getData());
    if (intent.getComponent() != null) s.append(' ').append(intent.getComponent().getShortClassName());
    Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
    if (chosen != null) s.append(" of ").append(describe(chosen)).append(", titled ").append(intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
    Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    if (output != null) s.append(" into ").append(output);
    return s.toString();
  }

  /** A resource's name; null for an id that a view made for itself. */
  private String name(int resId) {
    // Resource ids keep a package number in their top byte, for example 0x7f in 0x7f0a0012, while
    // ids from View.generateViewId have zero there and no entry name.
    return resId >>> 24 == 0 ? null : top().getResources().getResourceEntryName(resId);
  }

  /** Each visible view with an id, or with something to show, and what it shows. */
  private void screen(View view, String parentId) {
    // A hidden view hides its whole subtree.
    if (view.getVisibility() != View.VISIBLE) return;
    String id = view.getId() == View.NO_ID ? null : name(view.getId());
    StringBuilder s = new StringBuilder();
    if (view instanceof TextView) s.append(" \"").append(((TextView) view).getText()).append('"');
    if (view instanceof ImageView) {
      Drawable image = ((ImageView) view).getDrawable();
      if (image != null) s.append(' ').append(name(shadowOf(image).getCreatedFromResId()));
    }
    if (view instanceof WebView) s.append(' ').append(((WebView) view).getUrl());
    if (view instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) view;
      for (int i = 0; i < list.getCount(); i++) s.append(i == 0 ? " " : " | ").append(list.getItemAtPosition(i));
    }
    if (view.getTag() instanceof String) s.append(" tag ").append(view.getTag());
    if (view instanceof Checkable && ((Checkable) view).isChecked()) s.append(" checked");
    // A view without a name prints only under a named parent, and only with something to show, as
    // the parent's id and its child index, for example "radio 2".
    if (id != null || (parentId != null && s.length() > 0)) {
      System.out.println("  " + (id != null ? id : parentId + " " + ((ViewGroup) view.getParent()).indexOfChild(view)) + s);
    }
    // The items of adapter views and the URL of web views are printed already, so their children
    // are skipped.
    if (view instanceof ViewGroup && !(view instanceof AdapterView) && !(view instanceof WebView)) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) screen(((ViewGroup) view).getChildAt(i), id);
    }
  }
}
