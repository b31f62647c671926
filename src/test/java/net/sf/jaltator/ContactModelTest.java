/*
 * Checks the contact model in memory, with no provider involved: map conversion, one-line parsing
 * of addresses and organizations, label codes, name forms, how a unified contact merges its raw
 * contacts, search matching, duplicate grouping and the timeline kept in the note. The helpers
 * build raw and unified contacts straight from ids, so each test sets up exactly the shape it
 * needs and no more.
 */
package net.sf.jaltator;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.peldarel.timeline.ContactTimeline;
import net.sf.peldarel.timeline.ContactTimelineExtra;
import net.sf.peldarel.timeline.ContactTimelineItem;
import net.sf.peldarel.util.ContactDuplicatesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContactModelTest {

  /**
   * Fills the display name from given and family name, or from the given name alone when the
   * family name is empty, since no provider is here to compose it.
   */
  private static PartialContact partial(String rawId, String account, String given, String family) {
    PartialContact contact = new PartialContact(rawId, account);
    contact.name.givenName = given;
    contact.name.familyName = family;
    contact.name.displayName = ContactUtil.isEmptyString(family) ? given : given + " " + family;
    return contact;
  }

  private static UnifiedContact unified(String uniId, PartialContact... partials) {
    UnifiedContact contact = new UnifiedContact(uniId);
    for (PartialContact partial : partials) {
      contact.addPartialContact(partial);
    }
    return contact;
  }

  @Test
  public void contactSurvivesTheMapRoundTrip() {
    PartialContact raw = partial("7", "personal", "Ann", "Lee");
    raw.note.note = "note";
    raw.addPhone(new ContactItem(ContactItem.LabelValueType.PHONE, "home", "123"));
    raw.addPhone(new ContactItem(ContactItem.LabelValueType.PHONE, "work", "456"));
    raw.addEmail(new ContactItem(ContactItem.LabelValueType.EMAIL, "home", "ann@lee.org"));
    raw.addAddress(new ContactAddress("work", "Main St 1", "Town", "12345", "North", "Land"));

    // toMap followed by fromMap must keep uniId, raw id, account, note, every item with its label
    // and type, and all address parts.
    UnifiedContact copy = UnifiedContact.fromMap(unified("3", raw).toMap());
    PartialContact rawCopy = copy.getPartialContactByRawId("7");
    assertEquals("3", copy.uniId);
    assertEquals("Ann Lee", rawCopy.name.displayName);
    assertEquals("personal", rawCopy.accountName);
    assertEquals("note", rawCopy.getNote());
    assertEquals("456", rawCopy.getPhoneByLabel("work").value);
    assertEquals(ContactItem.LabelValueType.EMAIL, rawCopy.getEmailByLabel("home").itemType);
    // The one-line form of an address is street, then postcode and city, region in brackets, then
    // country.
    assertEquals("Main St 1, 12345 Town (North), Land", rawCopy.getAddressByLabel("work").getValuesInOneLine());
  }

  @Test
  public void addressAndOrganizationConvertToAndFromOneLine() {
    ContactAddress address = new ContactAddress();
    // fillFromOneLine parses that same form back into the five values, in the order street, city,
    // postcode, region, country.
    address.fillFromOneLine("Main St 1, 12345 Town (North), Land");
    assertEquals(Arrays.asList("Main St 1", "Town", "12345", "North", "Land"), address.getValues());
    ContactAddress noPostcode = new ContactAddress();
    noPostcode.fillFromOneLine("Main St 1, Town");
    // With no number, the second part is all city and postcode stays null; the line is written
    // back unchanged.
    assertNull(noPostcode.postcode);
    assertEquals("Main St 1, Town", noPostcode.getValuesInOneLine());
    ContactAddress postcodeOnly = new ContactAddress();
    // A second part made of a number only becomes the postcode and leaves city as an empty string,
    // not null.
    postcodeOnly.fillFromOneLine("Road 2, 999");
    assertEquals("999", postcodeOnly.postcode);
    assertEquals("", postcodeOnly.city);
    ContactAddress noStreet = new ContactAddress();
    // A null street comes back as an empty string, while the null region stays null.
    noStreet.fillFromOneLine(new ContactAddress("home", null, "Town", "12345", null, "Land").getValuesInOneLine());
    assertEquals(Arrays.asList("", "Town", "12345", null, "Land"), noStreet.getValues());
    ContactAddress noCity = new ContactAddress();
    // With only a street set, parsing its one-line form keeps every other part null.
    noCity.fillFromOneLine(new ContactAddress("home", "Main St 1", null, null, null, null).getValuesInOneLine());
    assertEquals(Arrays.asList("Main St 1", null, null, null, null), noCity.getValues());

    ContactOrganization orga = new ContactOrganization();
    // The one-line form of an organization is the company followed by the job title in brackets,
    // and either side may be missing.
    orga.fillFromOneLine("Acme (CEO)");
    assertEquals("Acme", orga.company);
    assertEquals("CEO", orga.jobTitle);
    assertEquals("(CEO)", new ContactOrganization(null, "CEO").getValuesInOneLine());
    // An empty job title is dropped together with its brackets.
    assertEquals("Acme", new ContactOrganization("Acme", "").getValuesInOneLine());
    ContactOrganization titleOnly = new ContactOrganization("Old", null);
    // A line holding only a bracketed title sets the title and keeps the company that was already
    // there.
    titleOnly.fillFromOneLine("(CTO)");
    assertEquals("Old (CTO)", titleOnly.getValuesInOneLine());
  }

  @Test
  public void labelsMapToTypesAndBack() {
    ContactItem phone = new ContactItem(ContactItem.LabelValueType.PHONE, "fax work", "1");
    // Codes depend on the item type, so the same label can give different codes for a phone, an
    // email and an address. Here an unknown phone label gives 0, a null phone label gives 7, and
    // the label mobile on an email gives 4.
    assertEquals(4, phone.getLabelAsInt());
    assertEquals("pager", phone.getLabelFromInt(6));
    phone.label = "boat";
    assertEquals(0, phone.getLabelAsInt());
    phone.label = null;
    assertEquals(7, phone.getLabelAsInt());
    ContactItem email = new ContactItem(ContactItem.LabelValueType.EMAIL, "mobile", "a@b");
    assertEquals(4, email.getLabelAsInt());
    // A code without a label gives null.
    assertNull(email.getLabelFromInt(99));
    ContactAddress address = new ContactAddress("work", "s", "c", null, null, null);
    assertEquals(2, address.getLabelAsInt());
    address.label = "cabin";
    assertEquals(0, address.getLabelAsInt());
    assertEquals("other", address.getLabelFromInt(3));
  }

  @Test
  public void nameFormsAndValidity() {
    ContactName name = new ContactName();
    name.prefix = "Dr.";
    name.givenName = "anna";
    name.middleName = "B";
    name.familyName = "berg";
    name.suffix = "Jr.";
    // getCompleteName joins prefix, given, middle and family name with spaces and puts the suffix
    // after a comma; getShortName keeps only given and family name.
    assertEquals("Dr. anna B berg, Jr.", name.getCompleteName());
    assertEquals("anna berg", name.getShortName());
    // getLastName keeps prefix, family name and suffix, and drops given and middle name.
    assertEquals("Dr. berg, Jr.", name.getLastName());
    // Takes the first letters of given and family name in upper case; with no given name it uses
    // the first two letters of the family name, as written.
    assertEquals("AB", name.getTwoLetterRepresentation());
    name.givenName = null;
    assertEquals("be", name.getTwoLetterRepresentation());
    assertTrue(name.isValidName());
    name.familyName = "Al";
    assertFalse(name.isValidName());
    // An empty name gives an empty string, not null.
    assertEquals("", new ContactName().getCompleteName());
  }

  @Test
  public void unifiedContactMergesAndPicksItsPartialContacts() {
    PartialContact small = partial("1", "work", "Al", "Lee");
    small.name.middleName = "Bo";
    PartialContact big = partial("2", "personal", "Alan", "Le");
    big.note.note = "a longer note";
    big.addPhone(new ContactItem(ContactItem.LabelValueType.PHONE, "home", "(030) 12-34"));
    big.addPhone(new ContactItem(ContactItem.LabelValueType.PHONE, "work", "+4930"));
    small.note.note = "short";
    // small holds the middle name and the longer family name, big the longer given name and more
    // data, so each pick below can only be satisfied by one of them.
    UnifiedContact contact = unified("9", small, big);

    ContactName unifiedName = contact.getUnifiedName();
    // The unified name takes parts from both raw contacts: the given name of big, the middle and
    // family name of small.
    assertEquals("Alan Bo Lee", unifiedName.getBasicName());
    // big is both the biggest raw contact and the one with the longer note.
    assertSame(big, contact.getBiggestPartialContact());
    assertSame(big, contact.getPartialContactByBiggerNote());
    assertSame(small, contact.getPartialContactByAccount("work"));
    // Accounts are listed personal before work, not in the order the raw contacts were added.
    assertEquals(Arrays.asList("personal", "work"), contact.getAccountNamesAsList());
    assertEquals("work", contact.getAccountNameByRawId("1"));
    assertNull(contact.getAccountNameByRawId("x"));
    // Notes are joined with a blank line between them, the longer note first.
    assertEquals("a longer note\n\nshort", contact.getUnifiedNoteText());
    // The display name is that of big, not the merged name.
    assertEquals("Alan Le", contact.getDisplayName());
    assertEquals(2, contact.getUnifiedPhoneList().size());
    // home and work are taken by big's phones, so mobile is the first label left free.
    assertEquals("mobile", contact.getUnifiedFirstUnusedPhoneLabel());
    // hasDataItem matches on type and label whatever the value, so another work number counts but
    // a work email does not.
    assertTrue(contact.hasDataItem(new ContactItem(ContactItem.LabelValueType.PHONE, "work", "other number")));
    assertFalse(contact.hasDataItem(new ContactItem(ContactItem.LabelValueType.EMAIL, "work", "a@b")));

    big.prepareForUpdate();
    small.prepareForUpdate();
    // cleanPhoneNumbers reports whether anything changed. The home number loses its brackets and
    // dash, the plus number stays, and a second run has nothing left to change.
    assertTrue(contact.cleanPhoneNumbers());
    assertEquals("030 1234", big.getPhoneByLabel("home").value);
    assertEquals("+4930", big.getPhoneByLabel("work").value);
    assertFalse(contact.cleanPhoneNumbers());
    // A country code in brackets becomes a plus prefix, and the dash is removed.
    ContactItem german = new ContactItem(ContactItem.LabelValueType.PHONE, "home", "(49)30-123");
    german.cleanUglyValue();
    assertEquals("+4930123", german.value);

    assertFalse(contact.isNameChanged());
    // harmonizeBeforeUpdate writes the merged name into the raw contacts, which differs from their
    // own names and so counts as a name change.
    contact.harmonizeBeforeUpdate();
    assertTrue(contact.isNameChanged());
  }

  @Test
  public void matchesSearchTextByEveryWord() {
    UnifiedContact contact = unified("1", partial("1", "a", "Ann", "Smith"));
    // A null text matches any contact; otherwise every word must occur in the name, ignoring case,
    // in any order and anywhere inside a word.
    assertTrue(contact.isMatchingText(null));
    assertTrue(contact.isMatchingText("MIT"));
    assertTrue(contact.isMatchingText("smith ann"));
    assertFalse(contact.isMatchingText("ann jones"));
    assertFalse(contact.isMatchingText("bob"));
  }

  @Test
  public void duplicatesAreGroupedByNameBiggestFirst() {
    PartialContact bigAnn = partial("2", "work", "Ann", "Lee");
    bigAnn.note.note = "x";
    UnifiedContact ann1 = unified("1", partial("1", "a", "Ann", "Lee"));
    UnifiedContact ann2 = unified("2", bigAnn);
    UnifiedContact ann3 = unified("3", partial("3", "a", "Ann", "Lee"));
    UnifiedContact bob = unified("4", partial("4", "a", "Bob", "Ray"));
    // Contacts are grouped by display name and only names seen more than once are kept; each group
    // starts with its biggest contact, here the one with a note.
    Map<String, List<UnifiedContact>> map = ContactDuplicatesUtil.getDuplicateContactsMap(Arrays.asList(ann1, ann2, ann3, bob));
    assertEquals(1, map.size());
    assertSame(ann2, map.get("Ann Lee").get(0));
    // The delete list holds every member of a group but the first, so the biggest contact of each
    // group is kept.
    assertEquals(Arrays.asList(ann1, ann3), ContactDuplicatesUtil.getDuplicateContactListFromMap(map));
  }

  @Test
  public void timelineIsWrittenIntoAndReadFromTheNote() {
    ContactTimeline timeline = new ContactTimeline();
    timeline.addTimelineExtra(new ContactTimelineExtra("creation", "2020-01-02"));
    timeline.addTimelineItem(new ContactTimelineItem("2020-01", "phone", "home", "123"));
    timeline.addTimelineItem(new ContactTimelineItem("2021-02", "addr", "work", "Main St 1, 12345 Town"));
    // replaceTimelineXML appends the XML to the existing note after a blank line, with items
    // written newest first.
    String note = timeline.replaceTimelineXML("Hi");
    assertTrue(note.startsWith("Hi\n\n<?xml type=\"timeline\">\n<tli t=\"2021-02\" i=\"addr\""));

    ContactTimeline read = new ContactTimeline();
    // Reading the note back gives both items and the extra, and replacing the timeline in a note
    // that already holds it gives the same note again.
    read.readFromNote(note);
    assertEquals(2, read.getTimelineItemCount());
    assertEquals("2020-01-02", read.getTimelineExtraForKey("creation").val);
    assertNull(read.getTimelineExtraForKey("historical"));
    assertEquals(note, read.replaceTimelineXML(note));
    // An extra is written as a tle element with k and v attributes.
    read.getTimelineExtraForKey("creation").setValue("no");
    assertTrue(read.toXML().contains("<tle k=\"creation\" v=\"no\"/>"));
    // isValueExistAndDifferentFrom is false for a null extra.
    assertTrue(ContactTimelineExtra.isValueExistAndDifferentFrom(new ContactTimelineExtra("k", "2020"), "no"));
    assertFalse(ContactTimelineExtra.isValueExistAndDifferentFrom(null, "no"));

    // Items come back newest first, so index 0 is the address; toContactData turns it into an
    // address whose label has the item's time appended after a space.
    ContactAddress address = (ContactAddress) read.getTimelineItems().get(0).toContactData();
    assertEquals("12345", address.postcode);
    assertEquals("work 2021-02", address.label);
    ContactItem phone = (ContactItem) read.getTimelineItems().get(1).toContactData();
    assertEquals("123", phone.value);
    // An unknown kind gives null, and an item can also be built from its own tli element.
    assertNull(new ContactTimelineItem("2020-01", "fax", "l", "v").toContactData());
    assertEquals("orga", new ContactTimelineItem("<tli t=\"2020\" i=\"orga\" l=\"none\" v=\"Acme (CEO)\"/>").what);

    ContactTimeline broken = new ContactTimeline();
    // A timeline that has a header but no proper end is read as empty instead of throwing, while
    // an extra element without its v attribute does throw.
    broken.readFromNote("<?xml type=\"timeline\">\n</xml> no end");
    assertEquals(0, broken.getTimelineItemCount());
    assertThrows(IllegalArgumentException.class, () -> new ContactTimelineExtra("<tle k=\"a\"/>"));

    UnifiedContact contact = unified("1", partial("1", "a", "Ann", "Lee"));
    contact.getPartialContactByRawId("1").note.note = note;
    // createFromUnifiedContact finds the timeline in the contact's note.
    assertEquals(2, ContactTimeline.createFromUnifiedContact(contact).getTimelineItemCount());
  }
}
