/*
 * Robolectric tests that drive the contact list and detail screens. Each test seeds contacts,
 * either through AppHost.syncContact or through service.addContact, then opens ItemListActivity or
 * ItemDetailActivity and works the real views and dialogs. It checks the results twice: in the
 * rows the screens show, and in what the service reloads afterwards. The class-level width
 * qualifier gives the single-pane layout, in which a list tap starts a separate detail activity.
 * The last test widens the screen so that the detail pane is hosted inside the list activity
 * instead.
 */
package net.sf.peldarel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.Arrays;

import net.sf.jaltator.ContactAddress;
import net.sf.jaltator.ContactBirthday;
import net.sf.jaltator.ContactItem;
import net.sf.jaltator.ContactOrganization;
import net.sf.jaltator.PartialContact;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.timeline.ContactTimeline;
import net.sf.peldarel.timeline.ContactTimelineItem;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The list and detail screens: list, detail, add contact, duplicates, actions, two-pane. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ScreensTest extends DeviceTestBase {

  /**
   * Builds and stores a contact that fills every section the detail screen shows: two phones, an
   * email, an address, an organization, a birthday, and a note carrying a two-item timeline. The
   * tests use it to check each row and each action button against known values.
   */
  private PartialContact addFullContact() {
    PartialContact contact = new PartialContact();
    contact.accountName = AppHost.PERSONAL;
    contact.name.givenName = "Ada";
    contact.name.middleName = "King";
    contact.name.familyName = "Lovelace";
    contact.addPhone(new ContactItem(ContactItem.LabelValueType.PHONE, "home", "+44 20 1"));
    contact.addPhone(new ContactItem(ContactItem.LabelValueType.PHONE, "work", "+44 20 2"));
    contact.addEmail(new ContactItem(ContactItem.LabelValueType.EMAIL, "work", "ada@engines.org"));
    contact.addAddress(new ContactAddress("home", "Main St 1", "London", "SW1", null, "UK"));
    contact.organization = new ContactOrganization("Engines", "Analyst");
    contact.birthday = new ContactBirthday("1815-12-10");
    ContactTimeline timeline = new ContactTimeline();
    timeline.addTimelineItem(new ContactTimelineItem("2020-01", "phone", "home", "1"));
    timeline.addTimelineItem(new ContactTimelineItem("2020-02", "email", "home", "a@b"));
    // The note is the plain text with the timeline's XML merged in by replaceTimelineXML. The
    // detail note row therefore starts with the text, a blank line and the timeline header, while
    // the timeline row counts the two items added above.
    contact.note.note = timeline.replaceTimelineXML("Met at the fair");
    service.addContact(contact);
    return contact;
  }

  @Test
  public void listShowsContactsByNameAndOpensTheTappedOne() throws Exception {
    // The contacts are synced out of name order so that the list's alphabetical sorting is
    // actually exercised.
    AppHost.syncContact(AppHost.WORK, "Zed", "Zulu");
    AppHost.syncContact(AppHost.PERSONAL, "Ann", "Alpha");
    AppHost.syncContact(AppHost.PERSONAL, "Mia", "Mike");
    ActivityController<ItemListActivity> controller = Robolectric.buildActivity(ItemListActivity.class).setup();
    ItemListActivity list = controller.get();
    ListView listView = list.findViewById(R.id.item_list);
    assertEquals(Arrays.asList("Ann Alpha", "Mia Mike", "Zed Zulu"), AppHost.listRows(listView));

    // Position 1 in the sorted list is "Mia Mike", and the started intent must carry that
    // contact's uniId under ARG_ITEM_ID.
    listView.performItemClick(listView.getChildAt(1), 1, 1);
    Intent started = shadowOf(list).getNextStartedActivity();
    assertEquals(ItemDetailActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("Mia Mike", service.loadContactByUniId(started.getStringExtra(ItemDetailFragment.ARG_ITEM_ID)).getDisplayName());

    // a contact deleted in the detail screen is gone on return
    controller.pause();
    ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, started).setup().get();
    swipe(detail.findViewById(R.id.item_detail_name_show_text));
    ((Spinner) dialog().findViewById(R.id.item_detail_metadata_edit_action)).setSelection(1);
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertTrue(detail.isFinishing());
    controller.resume();
    assertEquals(Arrays.asList("Ann Alpha", "Zed Zulu"), AppHost.listRows(listView));
  }

  @Test
  public void detailShowsEveryKindOfDataOrItsHint() throws Exception {
    PartialContact ada = addFullContact();
    // A second raw contact on the work account makes the metadata row list both account names.
    service.getOrCreateRawContactByAccountName(service.loadContactByUniId(ada.uniId), AppHost.WORK);
    ItemDetailActivity detail = openDetail(ada.uniId);
    assertEquals("Ada Lovelace", ((CollapsingToolbarLayout) detail.findViewById(R.id.toolbar_layout)).getTitle().toString());
    assertEquals(Arrays.asList("Ada King Lovelace", "home | +44 20 1", "work | +44 20 2", "work | ada@engines.org",
        "home | Main St 1, SW1 London, UK"), AppHost.screenRows(detail.findViewById(R.id.item_detail_container)).subList(0, 5));
    // Rows 5 to 9 hold the note, organization, birthday, timeline count and metadata.
    String[] rows = AppHost.screenRows(detail.findViewById(R.id.item_detail_container)).toArray(new String[0]);
    assertTrue(rows[5].startsWith("Met at the fair\n\n<?xml type=\"timeline\">"));
    assertEquals("Engines (Analyst)", rows[6]);
    assertEquals("1815-12-10", rows[7]);
    assertEquals("2 timeline items.", rows[8]);
    // The account order is not fixed, so the pattern accepts either order, followed by the uniId
    // and two bracketed numbers.
    assertTrue(rows[9].matches("(personal, work|work, personal), " + ada.uniId + " \\[\\d+, \\d+\\]"));

    AppHost.syncContact(AppHost.WORK, "Empty", "Person");
    ItemDetailActivity empty = openDetail(service.loadContactByDisplayName("Empty Person").uniId);
    // A synced contact that has only a name gets a hint row in place of each empty section.
    assertEquals(Arrays.asList("Empty Person", "No phone yet.", "No email yet.", "No postal address yet.", "No note yet.",
        "No organization yet.", "No birthday yet.", "No timeline yet."),
        AppHost.screenRows(empty.findViewById(R.id.item_detail_container)).subList(0, 8));

    // An unknown id produces a toast, but the activity stays open instead of finishing.
    ItemDetailActivity missing = openDetail("999");
    assertEquals("There is no contact with id=999", ShadowToast.getTextOfLatestToast());
    assertFalse(missing.isFinishing());
  }

  @Test
  public void addContactAsksForANameAndShowsTheNewContact() {
    ItemListActivity list = Robolectric.setupActivity(ItemListActivity.class);
    // Menu item 1 is the add action; its intent carries no ARG_ITEM_ID, which is what puts the
    // detail screen into add mode.
    shadowOf(list).clickMenuItem(1);
    Intent addIntent = shadowOf(list).getNextStartedActivity();
    assertNull(addIntent.getStringExtra(ItemDetailFragment.ARG_ITEM_ID));
    ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, addIntent).setup().get();
    idle();
    AlertDialog dialog = dialog();
    // OK stays disabled until both the first and the last name have text; the first name alone is
    // not enough.
    assertFalse(isOkEnabled(dialog));
    type(dialog, R.id.item_detail_name_edit_first, "Al");
    assertFalse(isOkEnabled(dialog));
    type(dialog, R.id.item_detail_name_edit_last, "Zeta");
    assertTrue(isOkEnabled(dialog));
    ((Spinner) dialog.findViewById(R.id.item_detail_metadata_edit_account)).setSelection(1);
    press(dialog, AlertDialog.BUTTON_POSITIVE);

    UnifiedContact added = service.loadContactByDisplayName("Al Zeta");
    assertEquals(AppHost.WORK, added.getAccountNamesAsText());
    ContactTimeline timeline = ContactTimeline.createFromUnifiedContact(added);
    // A newly added contact gets a "creation" extra in its timeline.
    assertNotNull(timeline.getTimelineExtraForKey("creation"));
    assertEquals("Al Zeta", ((CollapsingToolbarLayout) detail.findViewById(R.id.toolbar_layout)).getTitle().toString());
    assertEquals("Al Zeta", ((TextView) detail.findViewById(R.id.item_detail_name_show_text)).getText().toString());

    // Cancelling add mode finishes the screen without saving anything, so "Al Zeta" remains the
    // only contact.
    ItemDetailActivity cancelled = openDetail(null);
    press(dialog(), AlertDialog.BUTTON_NEGATIVE);
    assertTrue(cancelled.isFinishing());
    assertEquals(1, service.loadContactList().size());
  }

  @Test
  public void deleteDuplicatesKeepsTheBiggestOfEachName() throws Exception {
    // As the phone counts asserted at the end show, any arguments after the name become phones.
    // Ann Lee's first copy has one phone and her second has none; Bob Ray's second copy has two
    // phones and his first has none.
    AppHost.syncContact(AppHost.PERSONAL, "Ann", "Lee", "123");
    AppHost.syncContact(AppHost.PERSONAL, "Ann", "Lee");
    AppHost.syncContact(AppHost.WORK, "Bob", "Ray");
    AppHost.syncContact(AppHost.WORK, "Bob", "Ray", "1", "2");
    AppHost.syncContact(AppHost.WORK, "Cy", "Solo");
    ActivityController<ItemListActivity> controller = Robolectric.buildActivity(ItemListActivity.class).setup();
    // Menu item 2 opens the delete-duplicates dialog.
    shadowOf(controller.get()).clickMenuItem(2);
    idle();
    // the dialog comes back whole when the system recreates the screen, e.g. on rotation
    controller.recreate();
    idle();
    ItemListActivity list = controller.get();
    AlertDialog dialog = dialog();
    // After recreation exactly one fragment exists, so the restored dialog has not been shown a
    // second time.
    assertEquals(1, list.getSupportFragmentManager().getFragments().size());
    TextView text = dialog.findViewById(R.id.item_list_delete_duplicates_text);
    assertEquals("2x Ann Lee (personal:2, personal:1)\n2x Bob Ray (work:3, work:1)", text.getText().toString());

    dialog.findViewById(R.id.item_list_delete_duplicates_action_run).performClick();
    // Five contacts minus the two duplicates leaves three. The run button is then disabled because
    // there is nothing left to delete.
    assertEquals("No duplicates present within 3 contacts.", text.getText().toString());
    assertFalse(dialog.findViewById(R.id.item_list_delete_duplicates_action_run).isEnabled());
    assertEquals(Arrays.asList("Ann Lee", "Bob Ray", "Cy Solo"), AppHost.listRows(list.findViewById(R.id.item_list)));
    // Only the copy with more data survives: Ann Lee keeps her one phone and Bob Ray keeps his
    // two.
    assertEquals(1, service.loadContactByDisplayName("Ann Lee").getUnifiedPhoneCount());
    assertEquals(2, service.loadContactByDisplayName("Bob Ray").getUnifiedPhoneCount());
  }

  @Test
  public void rowButtonsDialMailAndMap() {
    PartialContact ada = addFullContact();
    ItemDetailActivity detail = openDetail(ada.uniId);
    detail.findViewById(R.id.item_detail_phones_show_action).performClick();
    Intent dial = shadowOf(detail).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:+44 20 1", dial.getData().toString());
    detail.findViewById(R.id.item_detail_emails_show_action).performClick();
    Intent mail = shadowOf(detail).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:ada@engines.org", mail.getData().toString());
    detail.findViewById(R.id.item_detail_addresses_show_action).performClick();
    Intent map = shadowOf(detail).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, map.getAction());
    // The geo query is the address line as the detail screen formats it, with spaces encoded as
    // %20 and commas as %2C.
    assertEquals("geo:0,0?q=Main%20St%201%2C%20SW1%20London%2C%20UK", map.getData().toString());

    // With checkActivities on, Robolectric only starts intents that some registered activity can
    // handle, so the map intent finds no handler and the toast is shown.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    detail.findViewById(R.id.item_detail_addresses_show_action).performClick();
    assertEquals("Sorry, no map app found.", ShadowToast.getTextOfLatestToast());

    service.addContact(newNamed("Bea", "Blank"));
    ItemDetailActivity blank = openDetail(service.loadContactByDisplayName("Bea Blank").uniId);
    // A contact with no phone, email or address gets disabled action buttons rather than ones that
    // would start an empty intent.
    assertFalse(blank.findViewById(R.id.item_detail_phones_show_action).isEnabled());
    assertFalse(blank.findViewById(R.id.item_detail_emails_show_action).isEnabled());
    assertFalse(blank.findViewById(R.id.item_detail_addresses_show_action).isEnabled());
  }

  /**
   * Creates a personal-account contact with only given and family names set; the caller must add
   * it through the service itself.
   */
  private static PartialContact newNamed(String given, String family) {
    PartialContact contact = new PartialContact();
    contact.accountName = AppHost.PERSONAL;
    contact.name.givenName = given;
    contact.name.familyName = family;
    return contact;
  }

  @Test
  @Config(qualifiers = "w1000dp-h1600dp")
  public void twoPaneShowsTheDetailBesideTheListAndKeepsBothInStep() throws Exception {
    AppHost.syncContact(AppHost.PERSONAL, "Ann", "Lee");
    AppHost.syncContact(AppHost.PERSONAL, "Bob", "Ray");
    ItemListActivity list = Robolectric.setupActivity(ItemListActivity.class);
    ListView listView = list.findViewById(R.id.item_list);
    listView.performItemClick(listView.getChildAt(1), 1, 1);
    idle();
    // In two-pane mode a tap starts no new activity; the detail fragment fills the pane inside the
    // list activity.
    assertNull(shadowOf(list).getNextStartedActivity());
    TextView name = list.findViewById(R.id.item_detail_name_show_text);
    assertEquals("Bob Ray", name.getText().toString());

    swipe(name);
    AlertDialog dialog = dialog();
    type(dialog, R.id.item_detail_name_edit_first, "Bobby");
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    // Renaming in the detail pane updates the list row immediately. The name view is looked up
    // again afterwards before the second swipe.
    assertEquals(Arrays.asList("Ann Lee", "Bobby Ray"), AppHost.listRows(listView));
    name = list.findViewById(R.id.item_detail_name_show_text);
    assertEquals("Bobby Ray", name.getText().toString());

    swipe(name);
    dialog = dialog();
    ((Spinner) dialog.findViewById(R.id.item_detail_metadata_edit_action)).setSelection(1);
    idle();
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertEquals(Arrays.asList("Ann Lee"), AppHost.listRows(listView));
    // Deleting from the pane empties the detail names table while the list activity keeps running,
    // since it hosts both panes.
    assertEquals(0, ((android.widget.TableLayout) list.findViewById(R.id.item_detail_names_tab)).getChildCount());
    assertFalse(list.isFinishing());
  }
}
