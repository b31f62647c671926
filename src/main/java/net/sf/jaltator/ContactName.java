/*
 * Holds one contact's structured name parts and display name, builds display strings from them,
 * and compares, merges and copies them field by field. The five name parts move to and from the
 * contacts provider through the parallel lists from getValues and getValueTypes, and
 * loadFromCursor reads them back in that order, taking the display name from its own column. toMap
 * and fromMap turn the fields into a string map and back. Every formatting method joins the
 * non-empty parts with ContactUtil.addStringToken, so null and empty parts are skipped without
 * leaving stray spacers.
 */
package net.sf.jaltator;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ContactName extends AbstractContactData
{
	/**
	 * Each part may be null; null and empty strings are treated alike when joining, but not when
	 * comparing, where an empty string differs from null.
	 */
	public String prefix = null;
	public String givenName = null;
	public String familyName = null;
	public String middleName = null;
	public String suffix = null;
	public String displayName = null;

	public ContactName()
	{
	}

	@Override
	public String toString()
	{
		return getCompleteName();
	}

	public boolean isValidName()
	{
		// Valid once given and family names together have at least three characters, e.g. "Al"
		// plus "B" gives 3; middle name, prefix and suffix do not count.
		int nameLength = ContactUtil.getStringLength(givenName)
				+ ContactUtil.getStringLength(familyName);
		return (nameLength >= 3);
	}

	public boolean isValidDisplayName()
	{
		return (displayName != null) && (displayName.length() >= 3);
	}

	HashMap<String, String> toMap()
	{
		final HashMap<String, String> result = new HashMap<String, String>();

		result.put("displayName", displayName);
		result.put("name", familyName);
		result.put("givenName", givenName);
		result.put("middleName", middleName);
		result.put("familyName", familyName);
		result.put("prefix", prefix);
		result.put("suffix", suffix);
		return result;
	}

	public static ContactName fromMap(HashMap<String, String> map)
	{
		final ContactName result = new ContactName();

		result.displayName = map.get("displayName");
		result.givenName = map.get("givenName");
		result.middleName = map.get("middleName");
		result.familyName = map.get("familyName");
		result.prefix = map.get("prefix");
		result.suffix = map.get("suffix");
		return result;
	}

	public String getFirstName()
	{
		final StringBuffer name = new StringBuffer();

		ContactUtil.addStringToken(name, givenName, " ");
		ContactUtil.addStringToken(name, middleName, " ");
		return name.toString();
	}

	public String getLastName()
	{
		final StringBuffer name = new StringBuffer();

		ContactUtil.addStringToken(name, prefix, " ");
		ContactUtil.addStringToken(name, familyName, " ");
		// The suffix is joined by a comma, e.g. "van", "Dyk", "Jr" gives "van Dyk, Jr"; with no
		// prefix or family name the suffix stands alone without a comma.
		ContactUtil.addStringToken(name, suffix, ", ");
		return name.toString();
	}

	public String getShortName()
	{
		final StringBuffer name = new StringBuffer();

		ContactUtil.addStringToken(name, givenName, " ");
		ContactUtil.addStringToken(name, familyName, " ");
		return name.toString();
	}

	public String getBasicName()
	{
		final StringBuffer name = new StringBuffer();

		ContactUtil.addStringToken(name, givenName, " ");
		ContactUtil.addStringToken(name, middleName, " ");
		ContactUtil.addStringToken(name, familyName, " ");
		return name.toString();
	}

	public String getCompleteName()
	{
		final StringBuffer name = new StringBuffer();

		ContactUtil.addStringToken(name, prefix, " ");
		ContactUtil.addStringToken(name, givenName, " ");
		ContactUtil.addStringToken(name, middleName, " ");
		ContactUtil.addStringToken(name, familyName, " ");
		ContactUtil.addStringToken(name, suffix, ", ");
		return name.toString();
	}

	public String getTwoLetterRepresentation()
	{
		// Tries sources in order: initials of both names, then the first two characters of the
		// family name, the given name, the display name and finally the complete name. Only the
		// initials branch is upper-cased, so "anna" and "berg" give "AB" while a lone family name
		// "li" gives "li".
		final int familyNameLength = ContactUtil.getStringLength(familyName);
		final int givenNameLength = ContactUtil.getStringLength(givenName);

		if ((familyNameLength > 0) && (givenNameLength > 0))
		{
			return (givenName.charAt(0) + "" + familyName.charAt(0)).toUpperCase();
		}
		if (familyNameLength >= 2)
		{
			return familyName.substring(0, 2);
		}
		if (givenNameLength >= 2)
		{
			return givenName.substring(0, 2);
		}
		if ((displayName != null) && (displayName.length() >= 2))
		{
			return displayName.substring(0, 2);
		}

		// Reached when no single field has two characters; with only given name "A" the complete
		// name "A" is returned whole, and with no parts at all an empty string comes back.
		final String tempName = getCompleteName();
		if (tempName.length() < 2)
		{
			return tempName;
		}
		return tempName.substring(0, 2);
	}

	@Override
	public void copyFrom(AbstractContactData from)
	{
		super.copyFrom(from);

		// The cast throws ClassCastException if from is any other data type.
		final ContactName dataName = (ContactName) from;
		prefix = dataName.prefix;
		givenName = dataName.givenName;
		familyName = dataName.familyName;
		middleName = dataName.middleName;
		suffix = dataName.suffix;
		displayName = dataName.displayName;
	}

	public void copyWhenLongerFrom(ContactName from)
	{
		// Each field keeps its current value unless from holds a strictly longer one; a null in
		// from never replaces a value, and on equal length the current value wins.
		prefix = ContactUtil.getBiggerStringOfTwo(prefix, from.prefix);
		givenName = ContactUtil.getBiggerStringOfTwo(givenName, from.givenName);
		familyName = ContactUtil.getBiggerStringOfTwo(familyName, from.familyName);
		middleName = ContactUtil.getBiggerStringOfTwo(middleName, from.middleName);
		suffix = ContactUtil.getBiggerStringOfTwo(suffix, from.suffix);
		displayName = ContactUtil.getBiggerStringOfTwo(displayName, from.displayName);
	}

	public ContactName copyNameForBackup()
	{
		final ContactName backupName = new ContactName();

		backupName.copyFrom(this);
		return backupName;
	}

	public ContactName copyForNewAccount()
	{
		final ContactName newName = new ContactName();

		newName.copyFrom(this);

		// DisplayName must not be taken over from the initial contact
		newName.displayName = null;
		return newName;
	}

	@Override
	public boolean equals(Object dataObj)
	{
		if (!(dataObj instanceof ContactName))
		{
			return false;
		}

		final ContactName nameObj = (ContactName) dataObj;
		return !isNameDifferent(nameObj);
	}

	public boolean isNameDifferent(ContactName nameObj)
	{
		return isDisplayNameDifferent(nameObj) || isNameDifferentExcludingDisplayName(nameObj);
	}

	public boolean isNameDifferentExcludingDisplayName(ContactName nameObj)
	{
		return isGivenNameDifferent(nameObj) || isMiddleNameDifferent(nameObj)
				|| isFamilyNameDifferent(nameObj) || isPrefixDifferent(nameObj)
				|| isSuffixDifferent(nameObj);
	}

	public boolean isDisplayNameDifferent(ContactName nameObj)
	{
		return ContactUtil.hasStringChanged(displayName, nameObj.displayName);
	}

	public boolean isGivenNameDifferent(ContactName nameObj)
	{
		return ContactUtil.hasStringChanged(givenName, nameObj.givenName);
	}

	public boolean isMiddleNameDifferent(ContactName nameObj)
	{
		return ContactUtil.hasStringChanged(middleName, nameObj.middleName);
	}

	public boolean isFamilyNameDifferent(ContactName nameObj)
	{
		return ContactUtil.hasStringChanged(familyName, nameObj.familyName);
	}

	public boolean isPrefixDifferent(ContactName nameObj)
	{
		return ContactUtil.hasStringChanged(prefix, nameObj.prefix);
	}

	public boolean isSuffixDifferent(ContactName nameObj)
	{
		return ContactUtil.hasStringChanged(suffix, nameObj.suffix);
	}

	@Override
	public List<String> getValues()
	{
		// The two lists are parallel, and loadFromCursor assigns the loaded values by index 0 to 4
		// in this order, so all three must change together.
		final List<String> values = new ArrayList<String>();

		values.add(givenName);
		values.add(middleName);
		values.add(familyName);
		values.add(prefix);
		values.add(suffix);
		return values;
	}

	@Override
	public List<String> getValueTypes()
	{
		final List<String> valueTypes = new ArrayList<String>();

		valueTypes.add(StructuredName.GIVEN_NAME);
		valueTypes.add(StructuredName.MIDDLE_NAME);
		valueTypes.add(StructuredName.FAMILY_NAME);
		valueTypes.add(StructuredName.PREFIX);
		valueTypes.add(StructuredName.SUFFIX);
		return valueTypes;
	}

	@Override
	public void loadFromCursor(Cursor cur)
	{
		final List<String> names = loadValuesFromCursor(cur);
		// Anything but five values means the value types and this assignment are out of step, so
		// it fails rather than mixing up parts.
		if (5 != names.size())
		{
			throw new IllegalStateException("Unexpected number of values from cursor: "
					+ names.size());
		}

		givenName = names.get(0);
		middleName = names.get(1);
		familyName = names.get(2);
		prefix = names.get(3);
		suffix = names.get(4);

		// The display name is not one of the five values; it is read straight from the
		// Contacts.DISPLAY_NAME column of the same cursor row.
		displayName = cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME));
	}

	@Override
	public boolean isAccountChangePossible()
	{
		// An account change is allowed only while isLoaded() reports false.
		return !isLoaded();
	}

	@Override
	public String getMimeType()
	{
		return StructuredName.CONTENT_ITEM_TYPE;
	}
}
