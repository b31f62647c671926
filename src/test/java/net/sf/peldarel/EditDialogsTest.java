/*
 * Drives the detail screen's edit dialogs as a user would and checks each change twice: in the
 * provider, reloaded through the service, and in the detail views. Each test adds one contact
 * through open, which also opens its detail screen and keeps the controller so the screen can be
 * recreated as on a rotation. Most dialogs open by a swipe on their row, get values typed or
 * selected, and are confirmed with OK.
 */
package net.sf.peldarel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import net.sf.jaltator.ContactAvatar;
import net.sf.jaltator.ContactItem;
import net.sf.jaltator.PartialContact;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.timeline.ContactTimeline;
import net.sf.peldarel.timeline.ContactTimelineItem;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The edit dialogs, opened by a swipe on a detail row (the portrait by a long click). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class EditDialogsTest extends DeviceTestBase {
  /**
   * controller, detail and uniId are set by open and replaced whenever a test reopens or recreates
   * the screen.
   */
  private ActivityController<ItemDetailActivity> controller;
  private ItemDetailActivity detail;
  private String uniId;

  /** Adds a contact in the personal account and opens its detail. */
  private PartialContact open(PartialContact contact) {
    // Overwrites account and name on whatever contact is passed, so callers only set the data
    // under test.
    contact.accountName = AppHost.PERSONAL;
    contact.name.givenName = "Ada";
    contact.name.familyName = "Lovelace";
    // addContact fills in uniId, which the detail screen is then opened with.
    service.addContact(contact);
    uniId = contact.uniId;
    controller = openDetailController(uniId);
    detail = controller.get();
    return contact;
  }

  private AlertDialog swipeOpen(int viewId) {
    swipe(detail.findViewById(viewId));
    return dialog();
  }

  private static List<String> items(AlertDialog dialog, int spinnerId) {
    Spinner spinner = dialog.findViewById(spinnerId);
    List<String> items = new ArrayList<>();
    // Reads the spinner's entries as text, so tests can compare the offered actions, labels and
    // accounts as strings.
    for (int i = 0; i < spinner.getCount(); i++) {
      items.add(spinner.getItemAtPosition(i).toString());
    }
    return items;
  }

  private static void select(AlertDialog dialog, int spinnerId, String item) {
    ((Spinner) dialog.findViewById(spinnerId)).setSelection(items(dialog, spinnerId).indexOf(item));
    idle();
  }

  private UnifiedContact stored() {
    return service.loadContactByUniId(uniId);
  }

  private String shown(int viewId) {
    return ((TextView) detail.findViewById(viewId)).getText().toString();
  }

  @Test
  public void nameIsOverwrittenInAllRawContactsOrDeletedWithTheContact() {
    open(new PartialContact());
    // The second raw contact is added outside the screen, so the detail is reopened to show both.
    service.getOrCreateRawContactByAccountName(stored(), AppHost.WORK);
    detail = openDetail(uniId);
    AlertDialog dialog = swipeOpen(R.id.item_detail_name_show_text);
    // The name dialog offers no account choice and no timeline record, and OK starts disabled.
    assertEquals(View.GONE, dialog.findViewById(R.id.item_detail_metadata_edit_account).getVisibility());
    assertEquals(Arrays.asList("overwrite", "delete"), items(dialog, R.id.item_detail_metadata_edit_action));
    assertEquals(View.GONE, dialog.findViewById(R.id.item_detail_metadata_edit_record).getVisibility());
    assertFalse(isOkEnabled(dialog));
    type(dialog, R.id.item_detail_name_edit_first, "Augusta Ada");
    press(dialog, AlertDialog.BUTTON_POSITIVE);

    // The new given name reaches every raw contact, and the recomputed name shows in both the
    // toolbar and the name row.
    for (PartialContact raw : stored().getPartialContactList()) {
      assertEquals("Augusta Ada Lovelace", raw.name.displayName);
    }
    assertEquals("Augusta Ada Lovelace", ((CollapsingToolbarLayout) detail.findViewById(R.id.toolbar_layout)).getTitle().toString());
    assertEquals("Augusta Ada Lovelace", shown(R.id.item_detail_name_show_text));

    dialog = swipeOpen(R.id.item_detail_name_show_text);
    select(dialog, R.id.item_detail_metadata_edit_action, "delete");
    assertTrue(isOkEnabled(dialog));
    // Deleting from the name dialog removes the whole contact and closes the detail screen.
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertNull(stored());
    assertTrue(detail.isFinishing());
  }

  @Test
  public void phoneIsOverwrittenRecordedAddedToAnotherAccountAndDeleted() {
    PartialContact contact = new PartialContact();
    contact.addPhone(new ContactItem(ContactItem.LabelValueType.PHONE, "home", "111"));
    open(contact);
    swipeOpen(R.id.item_detail_phones_show_number);
    // recreated by the system, e.g. on rotation, the screen comes back without the dialog
    controller.recreate();
    idle();
    detail = controller.get();
    assertNull(detail.getSupportFragmentManager().findFragmentByTag(ItemDetailFragment.DIALOG_SHOW_TAG));
    AlertDialog dialog = swipeOpen(R.id.item_detail_phones_show_number);
    // For an existing phone the actions are overwrite, delete and add, its current label is
    // preselected and recording into the timeline is on.
    assertEquals(Arrays.asList("overwrite", "delete", "add"), items(dialog, R.id.item_detail_metadata_edit_action));
    assertEquals("home", ((Spinner) dialog.findViewById(R.id.item_detail_label_edit_fix)).getSelectedItem());
    assertTrue(((CheckBox) dialog.findViewById(R.id.item_detail_metadata_edit_record)).isChecked());
    // Typing the unchanged value leaves OK disabled, and only a different value enables it.
    type(dialog, R.id.item_detail_phone_edit_value, "111");
    assertFalse(isOkEnabled(dialog));
    type(dialog, R.id.item_detail_phone_edit_value, "222");
    assertTrue(isOkEnabled(dialog));
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertEquals("222", stored().getUnifiedPhoneList().get(0).value);
    assertEquals("222", shown(R.id.item_detail_phones_show_number));
    // With record on, the overwritten value goes into the note's timeline, and the timeline row
    // counts it.
    assertEquals("1 timeline items.", shown(R.id.item_detail_timeline_show_text));

    dialog = swipeOpen(R.id.item_detail_phones_show_number);
    // Adding to WORK with record off creates a WORK raw contact inside the same contact and leaves
    // the timeline count at 1.
    select(dialog, R.id.item_detail_metadata_edit_action, "add");
    select(dialog, R.id.item_detail_metadata_edit_account, AppHost.WORK);
    ((CheckBox) dialog.findViewById(R.id.item_detail_metadata_edit_record)).setChecked(false);
    type(dialog, R.id.item_detail_phone_edit_value, "333");
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    UnifiedContact contactNow = stored();
    assertEquals(1, service.loadContactList().size());
    assertEquals("333", contactNow.getPartialContactByAccount(AppHost.WORK).getPhoneList().get(0).value);
    assertEquals("1 timeline items.", shown(R.id.item_detail_timeline_show_text));

    dialog = swipeOpen(R.id.item_detail_phones_show_number);
    select(dialog, R.id.item_detail_metadata_edit_action, "delete");
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    // One of the two phones is deleted and the other stays.
    assertEquals(1, stored().getUnifiedPhoneCount());
  }

  @Test
  public void emailIsAddedWithAFreeLabelAndMovedToAnotherAccount() throws Exception {
    open(new PartialContact());
    AlertDialog dialog = swipeOpen(R.id.item_detail_emails_show_address);
    // With no email yet, add is the only action offered.
    assertEquals(Arrays.asList("add"), items(dialog, R.id.item_detail_metadata_edit_action));
    // the last label switches to free text
    select(dialog, R.id.item_detail_label_edit_fix, "other");
    // The fixed label spinner is hidden in favour of the free text field, and OK waits for both a
    // value and a label.
    assertEquals(View.GONE, dialog.findViewById(R.id.item_detail_label_edit_fix).getVisibility());
    type(dialog, R.id.item_detail_email_edit_value, "ada@engines.org");
    assertFalse(isOkEnabled(dialog));
    type(dialog, R.id.item_detail_label_edit_var, "club");
    assertTrue(isOkEnabled(dialog));
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    ContactItem email = stored().getUnifiedEmailList().get(0);
    assertEquals("club", email.label);
    assertEquals("club", shown(R.id.item_detail_emails_show_type));

    dialog = swipeOpen(R.id.item_detail_emails_show_address);
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.item_detail_label_edit_var).getVisibility());
    // Choosing another account for an existing email moves it: it is gone from PERSONAL and
    // present in WORK with its free label.
    select(dialog, R.id.item_detail_metadata_edit_account, AppHost.WORK);
    type(dialog, R.id.item_detail_email_edit_value, "ada@work.org");
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    UnifiedContact contact = stored();
    assertEquals(0, contact.getPartialContactByAccount(AppHost.PERSONAL).getEmailCount());
    assertEquals("ada@work.org", contact.getPartialContactByAccount(AppHost.WORK).getEmailByLabel("club").value);

    // a suggestion picked after typing its prefix goes back to the spinner at that label
    dialog = swipeOpen(R.id.item_detail_emails_show_address);
    AutoCompleteTextView labelVar = dialog.findViewById(R.id.item_detail_label_edit_var);
    labelVar.setText("wo");
    // Filtering runs off the main thread, so the loop polls for up to about two seconds until
    // exactly one suggestion is left.
    for (int i = 0; i < 200 && labelVar.getAdapter().getCount() != 1; i++) {
      Thread.sleep(10);
      idle();
    }
    // A plain ListView takes the adapter so that the click listener has a parent to read the
    // picked item from; position 0 is the only suggestion.
    ListView suggestions = new ListView(detail);
    suggestions.setAdapter(labelVar.getAdapter());
    labelVar.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
    idle();
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.item_detail_label_edit_fix).getVisibility());
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertEquals("ada@work.org", stored().getUnifiedEmailList().get(0).value);
    // The picked suggestion replaces the free label, so the stored label is work again.
    assertEquals("work", stored().getUnifiedEmailList().get(0).label);
  }

  @Test
  public void addressIsParsedFromOneLineAndBackAndRecorded() {
    open(new PartialContact());
    AlertDialog dialog = swipeOpen(R.id.item_detail_addresses_show_address);
    ((TextView) dialog.findViewById(R.id.item_detail_address_edit_parse_text)).setText("Main St 1, 12345 Town (North), Land");
    // The parse button works in both directions: with text present it fills the fields, and with
    // the text empty it writes the fields back as one line.
    dialog.findViewById(R.id.item_detail_address_edit_parse_button).performClick();
    assertEquals("Town", ((TextView) dialog.findViewById(R.id.item_detail_address_edit_city)).getText().toString());
    assertEquals("North", ((TextView) dialog.findViewById(R.id.item_detail_address_edit_region)).getText().toString());
    ((TextView) dialog.findViewById(R.id.item_detail_address_edit_parse_text)).setText("");
    type(dialog, R.id.item_detail_address_edit_street, "Side St 2");
    dialog.findViewById(R.id.item_detail_address_edit_parse_button).performClick();
    assertEquals("Side St 2, 12345 Town (North), Land",
        ((TextView) dialog.findViewById(R.id.item_detail_address_edit_parse_text)).getText().toString());
    press(dialog, AlertDialog.BUTTON_POSITIVE);

    assertEquals("Side St 2, 12345 Town (North), Land", stored().getUnifiedAddressList().get(0).getValuesInOneLine());
    assertEquals("Side St 2, 12345 Town (North), Land", shown(R.id.item_detail_addresses_show_address));
    // Addresses are recorded by default, and the timeline item keeps the kind addr and the
    // one-line value.
    ContactTimelineItem recorded = ContactTimeline.createFromUnifiedContact(stored()).getTimelineItems().get(0);
    assertEquals("addr", recorded.what);
    assertEquals("Side St 2, 12345 Town (North), Land", recorded.value);
  }

  @Test
  public void noteIsAddedOverwrittenAndDeletedWithoutTimeline() {
    open(new PartialContact());
    AlertDialog dialog = swipeOpen(R.id.item_detail_note_show_text);
    // Note edits never reach the timeline: the record box is hidden, and the timeline row still
    // shows none after two edits.
    assertEquals(View.GONE, dialog.findViewById(R.id.item_detail_metadata_edit_record).getVisibility());
    ((TextView) dialog.findViewById(R.id.item_detail_note_edit_text)).setText("First line\nsecond");
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertEquals("First line\nsecond", stored().getUnifiedNoteText());

    dialog = swipeOpen(R.id.item_detail_note_show_text);
    ((TextView) dialog.findViewById(R.id.item_detail_note_edit_text)).setText("Other");
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertEquals("Other", shown(R.id.item_detail_note_show_text));
    assertEquals("No timeline yet.", shown(R.id.item_detail_timeline_show_text));

    dialog = swipeOpen(R.id.item_detail_note_show_text);
    select(dialog, R.id.item_detail_metadata_edit_action, "delete");
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    // After a delete the note is null and the row falls back to its hint.
    assertNull(stored().getUnifiedNoteText());
    assertEquals("No note yet.", ((TextView) detail.findViewById(R.id.item_detail_note_show_text)).getHint().toString());
  }

  @Test
  public void organizationIsAddedRecordedOverwrittenAndDeleted() {
    open(new PartialContact());
    AlertDialog dialog = swipeOpen(R.id.item_detail_organization_show_text);
    type(dialog, R.id.item_detail_organization_edit_company, "Engines");
    type(dialog, R.id.item_detail_organization_edit_jobtitle, "Analyst");
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    // The organization is recorded with the label none and its one-line value.
    assertEquals("Engines (Analyst)", shown(R.id.item_detail_organization_show_text));
    ContactTimelineItem recorded = ContactTimeline.createFromUnifiedContact(stored()).getTimelineItems().get(0);
    assertEquals(Arrays.asList("orga", "none", "Engines (Analyst)"), Arrays.asList(recorded.what, recorded.label, recorded.value));

    dialog = swipeOpen(R.id.item_detail_organization_show_text);
    type(dialog, R.id.item_detail_organization_edit_jobtitle, "Countess");
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    // Only the new job title is reported afterwards.
    assertEquals("Countess", stored().getUnifiedJobTitles());

    dialog = swipeOpen(R.id.item_detail_organization_show_text);
    select(dialog, R.id.item_detail_metadata_edit_action, "delete");
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertTrue(stored().getUnifiedOrganizationList().isEmpty());
  }

  @Test
  public void birthdayIsTakenFromTheDatePickerAndDeleted() {
    open(new PartialContact());
    AlertDialog dialog = swipeOpen(R.id.item_detail_birthday_show_text);
    ((DatePicker) dialog.findViewById(R.id.item_detail_birthday_edit_date)).updateDate(1990, 5, 15);
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertEquals("1990-06-15", shown(R.id.item_detail_birthday_show_text));
    assertEquals("1990-06-15", stored().getUnifiedBirthday().birthday);

    TimeZone zone = TimeZone.getDefault();
    // Reopening under a zone behind UTC must still show the stored year and day; the finally block
    // restores the default zone so the rest of the run is not affected.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try {
      dialog = swipeOpen(R.id.item_detail_birthday_show_text);
      DatePicker picker = (DatePicker) dialog.findViewById(R.id.item_detail_birthday_edit_date);
      assertEquals(1990, picker.getYear());
      assertEquals(15, picker.getDayOfMonth());
    } finally {
      TimeZone.setDefault(zone);
    }
    select(dialog, R.id.item_detail_metadata_edit_action, "delete");
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertTrue(stored().getUnifiedBirthdayList().isEmpty());
  }

  /**
   * Checks a command's radio button and runs it, then idle finishes whatever the command queued on
   * the main looper.
   */
  private void runPortraitCommand(AlertDialog dialog, int radioId) {
    ((RadioGroup) dialog.findViewById(R.id.item_detail_portrait_edit_cmd_group)).check(radioId);
    dialog.findViewById(R.id.item_detail_portrait_action_run).performClick();
    idle();
  }

  private Bitmap headerImage() {
    return ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.detail_toolbar_image)).getDrawable()).getBitmap();
  }

  @Test
  public void portraitIsRandomReloadedDeletedAndPickedFromTheGallery() throws Exception {
    open(new PartialContact());
    // A long click on the name row's action view opens the portrait dialog.
    detail.findViewById(R.id.item_detail_name_show_action).performLongClick();
    idle();
    // the dialog comes back whole when the system recreates the screen, e.g. on rotation
    controller.recreate();
    idle();
    detail = controller.get();
    AlertDialog dialog = dialog();
    // Delete is disabled while the contact has no portrait.
    assertFalse(dialog.findViewById(R.id.item_detail_portrait_action_delete).isEnabled());
    // The random portrait is stored at 256 pixels and shown at that size in the header.
    runPortraitCommand(dialog, R.id.item_detail_portrait_action_random);
    ContactAvatar avatar = stored().getBiggestAvatar();
    avatar.loadHiResPortrait(detail.getContentResolver());
    assertEquals(256, avatar.highResImage.getWidth());
    assertEquals(256, headerImage().getWidth());

    // load_lores shows the 96 pixel thumbnail in the header, and load_hires shows the full 256
    // pixel image again.
    runPortraitCommand(dialog, R.id.item_detail_portrait_action_load_lores);
    assertEquals(96, headerImage().getWidth());
    runPortraitCommand(dialog, R.id.item_detail_portrait_action_load_hires);
    assertEquals(256, headerImage().getWidth());
    runPortraitCommand(dialog, R.id.item_detail_portrait_action_delete);
    // Delete removes the portrait from the stored contact.
    assertFalse(stored().hasAvatar());

    // the gallery needs the storage permissions first
    runPortraitCommand(dialog, R.id.item_detail_portrait_action_choose);
    ShadowActivity shadow = shadowOf(detail);
    ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
    assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        Arrays.asList(request.requestedPermissions));
    // The permission request shows up as the started permission activity, and nothing else is
    // started before the answer comes.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivityForResult().intent.getAction());
    assertNull(shadow.getNextStartedActivityForResult());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    // The answer is delivered by hand, after which the screen starts the gallery pick.
    detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    Intent pick = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());

    File picked = new File(detail.getCacheDir(), "picked.png");
    ContactAvatar.writeBitmapToFile(ContactAvatar.createRandomImage(1000, 800), picked.getPath());
    // The picked image is 1000 by 800 and is stored as a 720 pixel square, so it is both cut
    // square and scaled down.
    shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    idle();
    avatar = stored().getBiggestAvatar();
    avatar.loadHiResPortrait(detail.getContentResolver());
    assertEquals(720, avatar.highResImage.getWidth());
    assertEquals(720, avatar.highResImage.getHeight());
  }

  @Test
  public void timelineItemsAreRestoredIntoAnAccountAndTheContactMarkedHistorical() {
    PartialContact contact = new PartialContact();
    ContactTimeline timeline = new ContactTimeline();
    timeline.addTimelineItem(new ContactTimelineItem("2020-01", "phone", "home", "555"));
    timeline.addTimelineItem(new ContactTimelineItem("2021-03", "orga", "none", "Engines (Analyst)"));
    // The timeline lives in the note, so the contact opens with two timeline items and no phone or
    // organization of its own.
    contact.note.note = timeline.toXML();
    open(contact);
    swipeOpen(R.id.item_detail_timeline_show_text);
    // the dialog comes back whole when the system recreates the screen, e.g. on rotation
    controller.recreate();
    idle();
    detail = controller.get();
    AlertDialog dialog = dialog();
    ListView list = dialog.findViewById(R.id.item_detail_timeline_edit_list);
    ListAdapter adapter = list.getAdapter();
    // Rows list items newest first, so row 1 is the older phone, and its label is shown with its
    // time appended.
    assertEquals(2, adapter.getCount());
    View phoneRow = adapter.getView(1, null, list);
    assertEquals("home 2020-01", ((TextView) phoneRow.findViewById(R.id.item_detail_timeline_restore_list_content_label)).getText().toString());
    assertTrue(phoneRow.findViewById(R.id.item_detail_timeline_restore_list_content_check).isEnabled());
    ((CheckBox) phoneRow.findViewById(R.id.item_detail_timeline_restore_list_content_check)).setChecked(true);
    // a recycled row shows the state of its new item
    View recycled = adapter.getView(0, phoneRow, list);
    // The check state belongs to the item, not to the row view that shows it.
    assertFalse(((CheckBox) recycled.findViewById(R.id.item_detail_timeline_restore_list_content_check)).isChecked());
    // Checking an item does not enable OK; the run button restores the checked items at once.
    assertFalse(isOkEnabled(dialog));
    dialog.findViewById(R.id.item_detail_timeline_edit_action_run).performClick();

    ContactItem restored = stored().getUnifiedPhoneList().get(0);
    assertEquals("555", restored.value);
    // The restored phone keeps the time in its label.
    assertEquals("home 2020-01", restored.label);
    // the restored item is greyed out, the other one stays
    adapter = list.getAdapter();
    assertFalse(adapter.getView(1, null, list).findViewById(R.id.item_detail_timeline_restore_list_content_check).isEnabled());
    assertTrue(adapter.getView(0, null, list).findViewById(R.id.item_detail_timeline_restore_list_content_check).isEnabled());
    // leaving with the back button still shows what was restored
    dialog.onBackPressed();
    idle();
    assertEquals("555", shown(R.id.item_detail_phones_show_number));

    dialog = swipeOpen(R.id.item_detail_timeline_show_text);
    CheckBox historical = dialog.findViewById(R.id.item_detail_timeline_edit_historical);
    // Marking the contact historical enables OK and stores the extra with a four-digit value.
    historical.setChecked(true);
    assertTrue(isOkEnabled(dialog));
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertTrue(ContactTimeline.createFromUnifiedContact(stored()).getTimelineExtraForKey("historical").val.matches("\\d{4}"));

    dialog = swipeOpen(R.id.item_detail_timeline_show_text);
    historical = dialog.findViewById(R.id.item_detail_timeline_edit_historical);
    assertTrue(historical.isChecked());
    // Unchecking does not remove the extra but sets it to no.
    historical.setChecked(false);
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertEquals("no", ContactTimeline.createFromUnifiedContact(stored()).getTimelineExtraForKey("historical").val);
  }
}
