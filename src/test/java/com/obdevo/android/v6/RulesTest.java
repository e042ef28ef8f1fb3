/*
 * Checks how the activity handles odd or faulty obdevo: messages, plus edge cases of StorageUtil's
 * photo cleanup and JsonRequestTask.param. Each message is one URL-encoded string in which %2F
 * separates the command from its arguments. The tests send a message, then read views by id or the
 * page's recorded loads.
 */
package com.obdevo.android.v6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends ActivityTest {
  /**
   * Each drawer item is cast to String, so an adapter holding other items would throw here.
   */
  private List<String> drawer() {
    ListView list = act.findViewById(R.id.left_drawer);
    List<String> items = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) items.add((String) list.getItemAtPosition(i));
    return items;
  }

  @Test
  public void aMessageThatNoUiTakesChangesNothing() throws Exception {
    int loads = page.loads.size();
    // Decodes to nonsense/title/A; the test expects exactly one more recorded load and the title
    // reading A.
    assertTrue(send("obdevo:nonsense/title%2FA"));
    assertEquals(loads + 1, page.loads.size());
    assertEquals("A", ((TextView) act.findViewById(R.id.title)).getText().toString());
  }

  @Test
  public void theMenuShowsEntriesWithoutTextAsEmptyAndWrongJsonAsNoEntriesAndClicksNoEntryWithoutId() throws Exception {
    // Decodes to menu/[{"id":"a"},7,{"text":"b"}]. The entry without text shows as empty and the
    // bare number 7 shows as "null". A click on position 2, whose entry has no id, loads no
    // click() script.
    send("obdevo:menu%2F%5B%7B%22id%22%3A%22a%22%7D%2C7%2C%7B%22text%22%3A%22b%22%7D%5D");
    assertEquals(Arrays.asList("", "null", "b"), drawer());
    ((ListView) act.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
    assertFalse(lastLoad().contains("click()"));
    // Text that isn't JSON empties the drawer, and a click on the empty list loads no click()
    // script.
    send("obdevo:menu%2Fnot%20json");
    assertEquals(Arrays.asList(), drawer());
    ((ListView) act.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
    assertFalse(lastLoad().contains("click()"));
  }

  @Test
  public void navbarButtonsMissingFromTheJsonOrWithoutIdToggleTheMenu() throws Exception {
    // The first bar has buttons a and b. The second lists one button without an id, so the left
    // button loses its tag for lacking an id and the right one for being absent. Both then toggle
    // the drawer: open, then closed.
    send("obdevo:navbar%2F%5B%7B%22image%22%3A%22back%22%2C%22id%22%3A%22a%22%7D%2C%7B%22image%22%3A%22back%22%2C%22id%22%3A%22b%22%7D%5D");
    send("obdevo:navbar%2F%5B%7B%22image%22%3A%22back%22%7D%5D");
    assertNull(act.findViewById(R.id.leftButton).getTag());
    assertNull(act.findViewById(R.id.rightButton).getTag());
    act.findViewById(R.id.rightButton).performClick();
    assertTrue(shown(R.id.left_drawer));
    act.findViewById(R.id.leftButton).performClick();
    assertFalse(shown(R.id.left_drawer));
  }

  @Test
  public void toolbarEntriesBeyondTheTabsAreDroppedAndEncodedPartsStayWhole() throws Exception {
    // Decodes to toolbar/a%3Ab:x%2Fy/2/3/4/5/6. Each part is decoded only after splitting on /, so
    // the first entry keeps tag a:b and text x/y.
    send("obdevo:toolbar%2Fa%253Ab%3Ax%252Fy%2F2%2F3%2F4%2F5%2F6");
    ViewGroup radio = act.findViewById(R.id.radio);
    RadioButton first = (RadioButton) radio.getChildAt(0);
    assertEquals("a:b x/y", first.getTag() + " " + first.getText());
    assertEquals(View.VISIBLE, radio.getChildAt(radio.getChildCount() - 1).getVisibility());
    assertEquals("5", ((RadioButton) radio.getChildAt(4)).getText().toString());
    // Checks the third button, made from entry 3; a subtab matching no entry falls back to the
    // first.
    send("obdevo:subtab%2F3");
    assertTrue(((RadioButton) radio.getChildAt(2)).isChecked());
    send("obdevo:subtab%2Fnone");
    assertTrue(first.isChecked() && !((RadioButton) radio.getChildAt(2)).isChecked());
  }

  @Test
  public void withoutACameraNeitherTheButtonNorItsSupportShows() throws Exception {
    shadowOf(act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
    open();
    send("obdevo:camera%2Fshow");
    assertNull(((ImageButton) act.findViewById(R.id.rightButton)).getDrawable());
    assertFalse(page.loads.toString().contains("BG.supports.camera"));
  }

  @Test
  public void onlyEmptyPhotoFilesAreRemoved() throws Exception {
    // A one-byte photo and an unprefixed file must survive.
    File empty = StorageUtil.createEmptyPhotoFile(act);
    File taken = StorageUtil.createEmptyPhotoFile(act);
    Files.write(taken.toPath(), new byte[] {1});
    File other = new File(empty.getParentFile(), "other.jpg");
    other.createNewFile();
    StorageUtil.deleteEmptyPhotoFiles(act);
    assertEquals("false true true", empty.exists() + " " + taken.exists() + " " + other.exists());
  }

  @Test
  public void anObjectWithNoKeysFlattensToNoRequestParameters() throws Exception {
    assertArrayEquals(new String[0], JsonRequestTask.param(new JSONObject()));
  }
}
