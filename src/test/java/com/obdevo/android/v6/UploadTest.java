/*
 * Runs photo uploads end to end against a WebAppServer on local port 18080. takePhoto drives the
 * camera intent and writes a real JPEG into the file the intent names. upload sends the
 * camera/upload message with a URL-encoded JSON context, and settleNotingNotifications collects
 * the notification texts as work settles. The tests then compare those texts, the bytes the server
 * stored, the page's javascript: loads and the photo files left in storage.
 */
package com.obdevo.android.v6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Jobs 13 and 14 of ../shared/JOBS.md, against the web app's stand-in server. */
public class UploadTest extends ActivityTest {
  /**
   * Decodes to {"url":"/albums/7/photos","album":"7"}.
   */
  private static final String CONTEXT = "%7B%22url%22%3A%22%2Falbums%2F7%2Fphotos%22%2C%22album%22%3A%227%22%7D";
  /**
   * As a field this gives each test its own server on the fixed port, so stopServer must free the
   * port before the next test binds it.
   */
  private final WebAppServer server = startServer();
  private final List<String> notes = new ArrayList<>();

  private static WebAppServer startServer() {
    try {
      // A field initializer can't throw checked exceptions, so a failure to bind is rethrown
      // unchecked.
      return new WebAppServer(18080);
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** The user takes a picture: the camera app writes a JPEG into the file it was given. */
  private byte[] takePhoto() throws Exception {
    return takePhoto(false);
  }

  /** Android may recreate the activity while the camera app is in front. */
  private byte[] takePhoto(boolean recreated) throws Exception {
    send("obdevo:camera%2Fstart");
    Intent capture = shadowOf(act).getNextStartedActivity();
    if (recreated) {
      // Recreation happens before the result arrives, and attach() follows it.
      controller.recreate();
      attach();
    }
    File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    // A black 640x480 image encoded as JPEG, so the upload carries real JPEG bytes.
    ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
    // The data is null, so the photo can only be found through the file named in EXTRA_OUTPUT.
    shadowOf(act).receiveResult(capture, Activity.RESULT_OK, null);
    return Files.readAllBytes(photo.toPath());
  }

  /** The page asks for the upload, and the upload runs to its end. */
  private void upload(String encodedContext) throws InterruptedException {
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obdevo:camera%2Fupload%2F" + encodedContext);
    settleNotingNotifications();
  }

  private void settleNotingNotifications() throws InterruptedException {
    NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
    AppHost.settle(() -> {
      for (Notification note : shadowOf(nm).getAllNotifications()) {
        String text = note.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // A text is appended only when it differs from the last one noted. Repeated runs over an
        // unchanged notification therefore add nothing, while a new text such as "Photo uploaded"
        // adds one entry.
        if (notes.isEmpty() || !notes.get(notes.size() - 1).equals(text)) notes.add(text);
      }
    });
  }

  private File[] keptFiles() {
    // An empty suffix matches every file with the prefix. That includes a photo's context file,
    // named by the photo path plus CONTEXT_SUFFIX.
    return StorageUtil.findFiles(act, StorageUtil.PHOTO_PREFIX, "");
  }

  @Test
  public void job13APhotoIsPostedWithNotificationsAndThePageIsTold() throws Exception {
    byte[] jpeg = takePhoto();
    upload(CONTEXT);
    assertEquals(List.of("Uploading photo…", "Photo uploaded"), notes);
    assertArrayEquals(jpeg, server.photos("/albums/7/photos").get(0));
    String started = page.loads.get(page.loads.size() - 2);
    assertTrue(started, started.matches("javascript:setTimeout\\(function\\(\\)\\{BG\\.camera\\.addingPhoto\\(\"\\{.*\\}\",\"data:image\\\\/jpeg;base64,[^\"]+\",null\\)\\},1\\)"));
    String done = lastLoad();
    // The last 9 characters of started are null)},1), so done must match started up to the data
    // URL. Its third argument must then hold the server's answer with the byte count.
    assertTrue(done, done.startsWith(started.substring(0, started.length() - 9)) && done.contains("\\\"bytes\\\":" + jpeg.length));
    assertEquals(0, keptFiles().length);
  }

  @Test
  public void aPhotoTakenWhileTheActivityWasRecreatedIsUploaded() throws Exception {
    byte[] jpeg = takePhoto(true);
    upload(CONTEXT);
    assertArrayEquals(jpeg, server.photos("/albums/7/photos").get(0));
  }

  @Test
  public void aFailedUploadTellsThePageAndKeepsThePhotoForTheNextResume() throws Exception {
    takePhoto();
    upload("%7B%22url%22%3A%22http%3A%2F%2Flocalhost%3A1%2Fx%22%7D");
    assertEquals(List.of("Uploading photo…", "Photo upload failed"), notes);
    assertTrue(lastLoad(), lastLoad().startsWith("javascript:setTimeout(function(){BG.camera.uploadError(\"http:\\/\\/localhost:1\\/x\","));
    assertEquals(2, keptFiles().length);
  }

  @Test
  public void job14ResumeUploadsAKeptPhotoAgainAgainstTheHomeUrl() throws Exception {
    // The relative url ../albums/7/photos is resolved against the home URL, and the server must
    // then store the bytes under /albums/7/photos.
    File photo = StorageUtil.createEmptyPhotoFile(act);
    Files.write(photo.toPath(), new byte[] {1, 2, 3});
    Files.writeString(new File(photo.getPath() + Uploader.CONTEXT_SUFFIX).toPath(), "{\"url\":\"../albums/7/photos\",\"album\":\"7\"}");
    controller.pause().resume();
    settleNotingNotifications();
    assertArrayEquals(new byte[] {1, 2, 3}, server.photos("/albums/7/photos").get(0));
    assertEquals(List.of("Uploading photo…", "Photo uploaded"), notes);
    assertEquals(0, keptFiles().length);
  }

  @Test
  public void resumeLeavesAnUploadUnderWayAlone() throws Exception {
    takePhoto();
    // The upload is started but not settled, so resume comes while it is under way; exactly one
    // stored photo shows resume didn't post it again.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obdevo:camera%2Fupload%2F" + CONTEXT);
    controller.pause().resume();
    AppHost.settle(() -> { });
    assertEquals(1, server.photos("/albums/7/photos").size());
  }

  @Test
  public void theUploadUrlNeedsAContextWithAUrlAndBothUrlsParsing() throws Exception {
    assertNull(Uploader.getAddPhotoUrlString(HOME, null));
    assertNull(Uploader.getAddPhotoUrlString(HOME, new JSONObject("{\"album\":\"7\"}")));
    assertNull(Uploader.getAddPhotoUrlString("no base", new JSONObject("{\"url\":\"/albums/7\"}")));
    assertNull(Uploader.getAddPhotoUrlString(HOME, new JSONObject("{\"url\":\"nope:x\"}")));
  }

  @Test
  public void aRequestAnsweredWithAnotherStatusThan200GivesNullAndTheException() {
    // An empty object posts no photo field, which the server answers with status 400.
    JsonRequestTask task = new JsonRequestTask("http://localhost:18080/albums/7/photos");
    assertNull(task.doSynchronous(new JSONObject()));
    assertTrue(task.getException().getMessage(), task.getException().getMessage().contains("response code: 400"));
  }
}
