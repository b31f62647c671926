/*
 * Wraps a single free-text note for a contact, moving it to and from the provider as a one-element
 * value list under Note.NOTE and comparing notes null-safely.
 */
package net.sf.jaltator;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Note;

import java.util.ArrayList;
import java.util.List;

public final class ContactNote extends AbstractContactData
{
	public String note = null;

	public ContactNote()
	{
	}

	public ContactNote(String value)
	{
		note = value;
	}

	@Override
	public String toString()
	{
		return note;
	}

	@Override
	public boolean equals(Object dataObj)
	{
		if (!(dataObj instanceof ContactNote))
		{
			return false;
		}

		final ContactNote noteObj = (ContactNote) dataObj;
		// Two null notes are equal; a null and a non-null note are not.
		return ContactUtil.isEqualString(note, noteObj.note);
	}

	@Override
	public void copyFrom(final AbstractContactData from)
	{
		super.copyFrom(from);

		// Casting throws ClassCastException when from is not a ContactNote.
		final ContactNote dataNote = (ContactNote) from;
		note = dataNote.note;
	}

	public ContactNote copyNoteForBackup()
	{
		final ContactNote backupNote = new ContactNote();

		backupNote.copyFrom(this);
		return backupNote;
	}

	@Override
	public List<String> getValues()
	{
		final List<String> values = new ArrayList<String>();

		values.add(note);
		return values;
	}

	@Override
	public List<String> getValueTypes()
	{
		final List<String> valueTypes = new ArrayList<String>();

		valueTypes.add(Note.NOTE);
		return valueTypes;
	}

	@Override
	public void loadFromCursor(Cursor cur)
	{
		final List<String> values = loadValuesFromCursor(cur);
		// The type list has one entry, so any other count means the cursor row does not match it.
		if (1 != values.size())
		{
			throw new IllegalStateException("Unexpected number of values from cursor: "
					+ values.size());
		}

		note = values.get(0);
	}

	@Override
	public String getMimeType()
	{
		return Note.CONTENT_ITEM_TYPE;
	}
}
