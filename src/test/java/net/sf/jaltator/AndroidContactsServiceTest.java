/*
 * Runs the contacts service against a fresh device that DeviceTestBase sets up for each test.
 * Contacts are seeded either with AppHost.syncContact or with service.addContact, then read back
 * through the service's loaders. Each test covers one group of jobs and checks both the returned
 * objects and what a reload from the provider shows, so every change must survive the round trip.
 * Tests share no state, because the base class starts the device before each test and shuts the
 * provider down after it.
 */
package net.sf.jaltator;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import host.AppHost;
import net.sf.peldarel.DeviceTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's jobs (load, write, delete, portraits, accounts) through the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AndroidContactsServiceTest extends DeviceTestBase {

  /**
   * Builds an unsaved raw contact with only account and name set, so the display name is left for
   * addContact to derive.
   */
  private static PartialContact newContact(String account, String given, String family) {
    PartialContact contact = new PartialContact();
    contact.accountName = account;
    contact.name.givenName = given;
    contact.name.familyName = family;
    return contact;
  }

  @Test
  public void loadsContactsByListIdNamePhoneAndRawContacts() throws Exception {
    AppHost.syncContact(AppHost.WORK, "Zoe", "Quinn", "+49 (30) 1234-5");
    AppHost.syncContact(AppHost.PERSONAL, "Anna", "Berg", "0171 999");
    AppHost.syncContact(AppHost.PERSONAL, "Joanne", "Harris");

    // loadContactList returns contacts sorted by display name, so index 0 is the first name
    // alphabetically and index 2 is the WORK contact, the one with the phone.
    List<UnifiedContact> all = service.loadContactList();
    assertEquals(3, all.size());
    assertEquals("Anna Berg", all.get(0).getDisplayName());
    // The phone seeded by syncContact comes back with its formatting kept and the label mobile.
    assertEquals("+49 (30) 1234-5", all.get(2).getUnifiedPhoneList().get(0).value);
    assertEquals("mobile", all.get(2).getUnifiedPhoneList().get(0).label);

    UnifiedContact anna = service.loadContactByUniId(all.get(0).uniId);
    assertEquals("Anna", anna.getUnifiedName().givenName);
    assertEquals("personal", anna.getAccountNamesAsText());
    assertNotNull(anna.lookupKey);
    // An unknown uniId or display name gives null rather than an exception.
    assertNull(service.loadContactByUniId("999"));
    assertEquals("Zoe Quinn", service.loadContactByDisplayName("Zoe Quinn").getDisplayName());
    assertNull(service.loadContactByDisplayName("Nobody"));

    // a part of the name matches anywhere, a phone number by its digits
    List<HashMap> byName = service.getDataContactsAsMap("ann", false);
    // Two seeded names contain ann, one of them in the middle of a word.
    assertEquals(2, byName.size());
    // The phone search compares digits: the stored number with spaces, brackets and dashes still
    // matches the plain digits with a plus, and each hit map carries the contact's uniId under the
    // key uniId.
    List<HashMap> byPhone = service.getDataContactsAsMap("+493012345", true);
    assertEquals(1, byPhone.size());
    assertEquals(all.get(2).uniId, byPhone.get(0).get("uniId"));
    // A number that occurs nowhere gives no hit, and an empty query gives none instead of matching
    // everyone.
    assertTrue(service.getDataContactsAsMap("555", true).isEmpty());
    assertTrue(service.getDataContactsAsMap("", true).isEmpty());

    List<PartialContact> raws = service.loadRawContacts();
    assertEquals(3, raws.size());
    // loadRawContacts also takes a selection with arguments; here there is one raw contact per
    // seeded contact, and account_name filters them down to one.
    assertEquals(1, service.loadRawContacts("account_name=?", new String[] {AppHost.WORK}).size());
  }

  @Test
  public void addsAContactWithAllItsDataAndReadsItBackWhole() {
    PartialContact contact = newContact(AppHost.PERSONAL, "Ada", "Lovelace");
    contact.name.prefix = "Lady";
    contact.note.note = "Analyst";
    contact.organization = new ContactOrganization("Engines Ltd", "Programmer");
    contact.birthday = new ContactBirthday("1815-12-10");
    contact.avatar.setHighResImage(ContactAvatar.createRandomImage(256, 256));
    contact.addPhone(new ContactItem(ContactItem.LabelValueType.PHONE, "home", "+44 20 1"));
    contact.addPhone(new ContactItem(ContactItem.LabelValueType.PHONE, "boat", "+44 20 2"));
    contact.addEmail(new ContactItem(ContactItem.LabelValueType.EMAIL, "work", "ada@engines.org"));
    contact.addEmail(new ContactItem(ContactItem.LabelValueType.EMAIL, "home", "ada@home.org"));
    contact.addAddress(new ContactAddress("home", "12 St James's Square", "London", "SW1", null, "UK"));
    // addContact writes the raw contact with all its data rows and fills ids back into the passed
    // object: uniId, rawId and each item's dataId, plus the derived display name.
    service.addContact(contact);

    // The display name is composed from prefix, given name and family name.
    assertEquals("Lady Ada Lovelace", contact.name.displayName);
    assertNotNull(contact.getPhoneList().get(0).dataId);
    UnifiedContact loaded = service.loadContactByUniId(contact.uniId);
    // Data is read from the raw contact with this rawId, since a unified contact may hold several
    // raw contacts.
    PartialContact raw = loaded.getPartialContactByRawId(contact.rawId);
    assertEquals("Lady Ada Lovelace", loaded.getDisplayName());
    assertEquals("Analyst", raw.getNote());
    // Company and job title are joined as the company followed by the title in brackets.
    assertEquals("Engines Ltd (Programmer)", raw.organization.getValuesInOneLine());
    assertEquals("1815-12-10", raw.getBirthday());
    assertEquals(2, raw.getPhoneCount());
    assertEquals("+44 20 2", raw.getPhoneByLabel("boat").value);
    assertEquals("ada@home.org", raw.getEmailByLabel("home").value);
    // The one-line address gives the street, then postcode before city, then country; the null
    // region is left out.
    assertEquals("12 St James's Square, SW1 London, UK", raw.getAddressByLabel("home").getValuesInOneLine());
    // the provider keeps a thumbnail in the photo row and the image as display photo
    assertEquals(96, raw.avatar.lowResImage.getWidth());
    // The loaded avatar carries only the thumbnail, and the full image has to be fetched through
    // the content resolver; it comes back at the 256 pixels it was stored with.
    raw.avatar.loadHiResPortrait(RuntimeEnvironment.getApplication().getContentResolver());
    assertEquals(256, raw.avatar.highResImage.getWidth());

    // a second raw contact of the same display name in the same account is refused
    PartialContact twin = newContact(AppHost.PERSONAL, "Ada", "Lovelace");
    twin.name.displayName = "Lady Ada Lovelace";
    assertThrows(IllegalArgumentException.class, () -> service.addContact(twin));
    assertThrows(IllegalArgumentException.class, () -> service.addContact(newContact(AppHost.WORK, "A", "B")));
    // Both refused adds leave nothing behind, so only the first contact is listed.
    assertEquals(1, service.loadContactList().size());
  }

  @Test
  public void updatesRowsNamesAndAccountsOfAContact() {
    PartialContact added = newContact(AppHost.PERSONAL, "Alan", "Turing");
    added.addPhone(new ContactItem(ContactItem.LabelValueType.PHONE, "home", "111"));
    added.addPhone(new ContactItem(ContactItem.LabelValueType.PHONE, "work", "222"));
    service.addContact(added);
    // Edits are made on a reloaded unified contact, because only that carries the raw and data ids
    // the update works with.
    UnifiedContact contact = service.loadContactByUniId(added.uniId);

    // insert, update and delete rows in one update
    contact.prepareForUpdate();
    PartialContact raw = contact.getPartialContactByRawId(added.rawId);
    raw.getPhoneByLabel("home").value = "333";
    raw.removePhoneByDataId(raw.getPhoneByLabel("work").dataId);
    raw.addEmail(new ContactItem(ContactItem.LabelValueType.EMAIL, "work", "alan@bletchley.uk"));
    raw.note.note = "Enigma";
    // One updateContact call applies every kind of change: the edited phone, the phone removed by
    // its dataId, the new email and the note.
    service.updateContact(contact);
    PartialContact reloaded = service.loadContactByUniId(added.uniId).getPartialContactByRawId(added.rawId);
    assertEquals(1, reloaded.getPhoneCount());
    assertEquals("333", reloaded.getPhoneByLabel("home").value);
    assertEquals("alan@bletchley.uk", reloaded.getEmailByLabel("work").value);
    assertEquals("Enigma", reloaded.getNote());

    // a raw contact for a second account joins the same contact
    PartialContact work = service.getOrCreateRawContactByAccountName(contact, AppHost.WORK);
    // A second call for the same account returns the very same object instead of creating another
    // raw contact, and an empty account name is rejected.
    assertSame(work, service.getOrCreateRawContactByAccountName(contact, AppHost.WORK));
    assertThrows(IllegalArgumentException.class, () -> service.getOrCreateRawContactByAccountName(contact, ""));
    assertEquals(1, service.loadContactList().size());
    // The new raw contact joins the existing contact, so the list still has one entry while that
    // contact now holds two raw contacts.
    assertEquals(2, service.loadContactByUniId(added.uniId).getPartialContactCount());

    // a new name goes to all raw contacts, the provider recomputes the display name
    contact.prepareForUpdate();
    ContactName name = contact.getUnifiedName();
    name.givenName = "Alan Mathison";
    name.suffix = "OBE";
    // setNameForAll copies the edited name into every raw contact and updateContactName writes
    // them. Afterwards the in-memory contact already returns the new display name: given and
    // family name, then the suffix after a comma.
    contact.setNameForAll(name);
    service.updateContactName(contact);
    assertEquals("Alan Mathison Turing, OBE", contact.getDisplayName());
    UnifiedContact renamed = service.loadContactByUniId(added.uniId);
    for (PartialContact partial : renamed.getPartialContactList()) {
      assertEquals("Alan Mathison", partial.name.givenName);
      assertEquals("Alan Mathison Turing, OBE", partial.name.displayName);
    }

    // updateContactDisplayName stores a literal display name that replaces the composed one, and
    // the second raw contact carries it as well.
    service.updateContactDisplayName(added.uniId, "Prof. Turing");
    assertEquals("Prof. Turing", service.loadContactByUniId(added.uniId).getDisplayName());
    assertEquals("Prof. Turing", service.loadRawContacts().get(1).name.displayName);
    // A null uniId is rejected before anything is written.
    assertThrows(IllegalArgumentException.class, () -> service.updateContactDisplayName(null, "x"));
  }

  @Test
  public void deletesContactsRawContactsByNameAndAll() throws Exception {
    AppHost.syncContact(AppHost.PERSONAL, "Ann", "One", "1");
    // syncContact returns the raw id of the row it wrote, which is used below to delete single raw
    // contacts.
    long workRaw = AppHost.syncContact(AppHost.WORK, "Ann", "One", "2");
    AppHost.syncContact(AppHost.PERSONAL, "Bob", "Two");
    long bobWorkRaw = AppHost.syncContact(AppHost.WORK, "Bob", "Two");
    AppHost.syncContact(AppHost.PERSONAL, "Cid", "Three");
    // Same-name raw contacts in different accounts are joined into one contact, while the two
    // identical ones in the same account stay apart, so six raw contacts give four contacts.
    AppHost.syncContact(AppHost.PERSONAL, "Cid", "Three");
    List<UnifiedContact> all = service.loadContactList();
    assertEquals(4, all.size());

    // Removing the WORK raw contact leaves the contact with its PERSONAL raw contact and that
    // one's single phone.
    service.deleteRawContactByRawId(String.valueOf(workRaw));
    UnifiedContact ann = service.loadContactByDisplayName("Ann One");
    assertEquals(1, ann.getPartialContactCount());
    assertEquals(1, ann.getUnifiedPhoneCount());

    service.deleteContact(ann);
    assertNull(service.loadContactByDisplayName("Ann One"));

    // Sorted by name, index 2 is one of the two same-name contacts; deleting by display name
    // removes both of them, leaving the one contact that has two raw contacts.
    service.deleteContactByDisplayName(all.get(2));
    assertEquals(1, service.loadContactList().size());
    assertEquals(2, service.loadRawContacts().size());
    // a contact known only by its raw contacts is deleted by their raw ids
    UnifiedContact bobAtWork = new UnifiedContact();
    bobAtWork.addPartialContact(new PartialContact(String.valueOf(bobWorkRaw), AppHost.WORK));
    service.deleteContact(bobAtWork);
    // Only the WORK raw contact is gone, and the contact lives on with its PERSONAL one.
    assertEquals(Arrays.asList(AppHost.PERSONAL), service.loadContactByDisplayName("Bob Two").getAccountNamesAsList());

    // purgeContactDB empties both the contact list and the raw contacts.
    service.purgeContactDB();
    assertTrue(service.loadContactList().isEmpty());
    assertTrue(service.loadRawContacts().isEmpty());
    // An empty UnifiedContact gives nothing to delete by and is rejected.
    assertThrows(IllegalArgumentException.class, () -> service.deleteContact(new UnifiedContact()));
  }

  @Test
  public void portraitsAreStoredLoadedAndTransformed() throws Exception {
    PartialContact added = newContact(AppHost.PERSONAL, "Pia", "Photo");
    added.avatar.setHighResImage(ContactAvatar.createRandomImage(200, 200));
    service.addContact(added);
    ContactAvatar avatar = new ContactAvatar();
    avatar.rawContactId = added.rawId;
    // The thumbnail is not found by raw contact id alone; it needs the photo row's dataId, which
    // addContact filled into the added avatar.
    service.loadAvatarLowResPortrait(avatar);
    assertNull(avatar.lowResImage);
    avatar.dataId = added.avatar.dataId;
    service.loadAvatarLowResPortrait(avatar);
    assertEquals(96, avatar.lowResImage.getHeight());

    avatar.highResImage = ContactAvatar.createRandomImage(300, 300);
    // saveHiResPortrait replaces the full image of the raw contact, and reloading it by
    // rawContactId gives back identical pixels, a difference of 0.
    avatar.saveHiResPortrait(RuntimeEnvironment.getApplication().getContentResolver());
    ContactAvatar hiRes = new ContactAvatar();
    hiRes.rawContactId = added.rawId;
    hiRes.loadHiResPortrait(RuntimeEnvironment.getApplication().getContentResolver());
    assertEquals(0.0, ContactAvatar.getImageDifference(avatar.highResImage, hiRes.highResImage), 0.0);

    // createRandomImage marks its corners red, green and blue, which lets the checks below see
    // where scaling and cropping took their pixels from.
    Bitmap random = ContactAvatar.createRandomImage(16, 6);
    assertEquals(Color.RED, random.getPixel(0, 0));
    assertEquals(Color.GREEN, random.getPixel(15, 0));
    assertEquals(Color.BLUE, random.getPixel(0, 5));
    // getScaledImage fits the longer side to the given size and keeps the ratio: 16 by 6 becomes 8
    // by 3.
    assertEquals(8, ContactAvatar.getScaledImage(random, 8).getWidth());
    assertEquals(3, ContactAvatar.getScaledImage(random, 8).getHeight());
    // getSquareImage cuts to the shorter side, 6 by 6 here, and its first column is column 2 of
    // the source.
    Bitmap square = ContactAvatar.getSquareImage(random);
    assertEquals(6, square.getWidth());
    assertEquals(random.getPixel(2, 0), square.getPixel(0, 0));
    assertEquals(4, ContactAvatar.getResizedSquareImage(random, 4).getHeight());
    // The two images of unequal size compare as 1.0, while two random images of the same size
    // compare as 0.0, so createRandomImage gives the same pixels for the same size.
    assertEquals(1.0, ContactAvatar.getImageDifference(random, square), 0.0);
    assertTrue(ContactAvatar.getImageDifference(random, ContactAvatar.createRandomImage(16, 6)) == 0.0);

    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "portrait.png");
    // Writing the bitmap to a file and decoding it again loses nothing that getImageDifference
    // measures.
    ContactAvatar.writeBitmapToFile(random, file.getPath());
    assertEquals(0.0, ContactAvatar.getImageDifference(random,
        android.graphics.BitmapFactory.decodeFile(file.getPath())), 0.0);
  }

  @Test
  public void findsTheDeviceAccounts() {
    // The device has two accounts; getAccountByName gives null for an unknown or a null name
    // instead of throwing.
    assertEquals(2, service.getAccounts().size());
    assertEquals("host.local", service.getAccountByName(AppHost.WORK).type);
    assertNull(service.getAccountByName("other"));
    assertNull(service.getAccountByName(null));
  }
}
