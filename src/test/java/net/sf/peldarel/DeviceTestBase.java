/*
 * Gives each device test a fresh AppHost device and a contacts service bound to the test
 * application, and shuts the provider down after each test so no data reaches the next one. The
 * helpers drive screens as a user would and run the main looper after every step that starts UI
 * work. That way fragment transactions and dialog updates are done before a test checks the
 * result.
 */
package net.sf.peldarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import net.sf.jaltator.AndroidContactsService;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The device with its provider and accounts, and the screens driven as a user does: taps, swipes, typing. */
public abstract class DeviceTestBase {
  protected AndroidContactsService service;

  @Before
  public void startDevice() {
    AppHost.startDevice();
    service = new AndroidContactsService(RuntimeEnvironment.getApplication());
  }

  @After
  public void stopDevice() {
    AppHost.provider.shutdown();
  }

  protected static void idle() {
    // Runs every task queued on the main looper, so posted UI work is done before the next check.
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected static ItemDetailActivity openDetail(String uniId) {
    return openDetailController(uniId).get();
  }

  protected static ActivityController<ItemDetailActivity> openDetailController(String uniId) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class);
    if (uniId != null) {
      intent.putExtra(ItemDetailFragment.ARG_ITEM_ID, uniId);
    }
    // setup takes the activity through create, start and resume, so its fragment is added before
    // idle runs the work it posted.
    ActivityController<ItemDetailActivity> controller = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup();
    idle();
    return controller;
  }

  /** A rightward swipe of 80px over the view, dispatched from its activity's window. */
  protected static void swipe(View view) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    // Starts 5 pixels inside the view's left edge at its vertical middle, in window coordinates,
    // because the events are sent to the decor view.
    float x = at[0] + 5, y = at[1] + view.getHeight() / 2f;
    View window = ((Activity) view.getContext()).getWindow().getDecorView();
    long down = SystemClock.uptimeMillis();
    // Down, two moves 40 pixels apart and up, each 10 ms after the last, form one continuous
    // rightward drag.
    window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x + 40, y, 0));
    window.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x + 80, y, 0));
    window.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x + 80, y, 0));
    idle();
  }

  protected static AlertDialog dialog() {
    // This is the most recently shown dialog, whichever screen opened it.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Types the text into the field, which validates it on the key release. */
  protected static void type(AlertDialog dialog, int fieldId, String text) {
    EditText field = dialog.findViewById(fieldId);
    field.setText(text);
    // Shift is used because its release adds no character to the text.
    field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
  }

  protected static boolean isOkEnabled(AlertDialog dialog) {
    return dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
  }

  protected static void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    idle();
  }
}
