package net.sf.jaltator;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Event data row holding a birthday as a "yyyy-MM-dd" string. Only TYPE_BIRTHDAY events are
 * loaded, and inserts always set that type.
 */
public final class ContactBirthday extends AbstractContactData
{
	public String birthday;
	
	public ContactBirthday(String bday)
	{
		super();
		birthday = bday;
	}
	public ContactBirthday()
	{
		// A null birthday means nothing is known about it.
		super();
		// uninitialized for indicating that we do not know anything about birthdays
	}
	
	/** Returns a formatter for "yyyy-MM-dd" dates in the GMT time zone. */
	public static SimpleDateFormat createDateFormatter()
	{
		// SimpleDateFormat is not thread-safe, so each caller gets its own instance. Parsing and
		// printing share GMT, so a round trip cannot shift the day.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); // for parsing from-to strings and printing
		TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT"); // parsing and printing both use the GMT time zone
		format.setTimeZone(gmtTimeZone);
		return format;
	}
	/**
	 * Returns the default date used when loading a date (not necessarily saving it). 
	 */
	public static Calendar getDefaultDate()
	{
		final Calendar ret = new GregorianCalendar();
		final TimeZone tz = TimeZone.getTimeZone("GMT");
		ret.setTimeZone(tz);
		return ret;
	}	
	/**
	 * Returns Gregorian calendar instance with the given day, month (zero-based, January is 0 not 1),
	 * and year in GMT.
	 */
	public static Calendar getDateFromDayMonthYear(int mDay, int mMonth, int mYear)
	{
		final Calendar calendar = getDefaultDate();
		// Only the date fields are set, and the time of day stays at the current GMT time, which
		// the date-only format drops. The month is zero-based: (15, 0, 1990) becomes "1990-01-15".
		calendar.set(Calendar.DAY_OF_MONTH, mDay);
		calendar.set(Calendar.MONTH, mMonth);
		calendar.set(Calendar.YEAR, mYear);
		return calendar;
	}
	public Date getBirthdayAsGMT()
	{
		if(ContactUtil.isEmptyString(birthday))
			return null;		
		final SimpleDateFormat format = createDateFormatter();
		try
		{
			// The formatter is lenient by default, so an out-of-range month rolls over:
			// "1990-13-01" parses as 1991-01-01.
			return format.parse(birthday);
		} catch(ParseException e)
		{
			Log.e("cs","Unable to parse birthday \"" + birthday + "\".");
			return null;
		}
	}
	
	/** Sets the birthday from a date expressed in the GMT time zone. */
	public void loadFromDate(Date date)
	{
		final SimpleDateFormat format = createDateFormatter();
		birthday = format.format(date);
	}
	
	public void loadFromDayMonthYear(int mDay, int mMonth, int mYear)
	{
		final Calendar cal = getDateFromDayMonthYear(mDay, mMonth, mYear);
		final Date date = cal.getTime();
		loadFromDate(date);		
	}	
	
	@Override
	public String toString() {
		return birthday;
	}
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof ContactBirthday)) {
			return false;
		}
		ContactBirthday cb = (ContactBirthday) obj;
		return ContactUtil.isEqualString(birthday, cb.birthday);
	}

	@Override
	public String getMimeType() {
		return ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;
	}
	@Override
	public void copyFrom(AbstractContactData other)
	{
		super.copyFrom(other);
		ContactBirthday src = (ContactBirthday) other;
		this.birthday = src.birthday;
	}	
	/** Returns a copy of this birthday where all mutable fields are copied. */
	public ContactBirthday copyBirthdayForBackup()
	{
		ContactBirthday ret = new ContactBirthday();
		ret.copyFrom(this);
		return ret;
	}
	
	@Override
	public List<String> getValues()
	{
		final ArrayList<String> ret = new ArrayList<String>();
		ret.add(birthday);
		return ret;
	}
	@Override
	public List<String> getValueTypes()
	{
		final ArrayList<String> ret = new ArrayList<String>();
		ret.add(ContactsContract.CommonDataKinds.Event.START_DATE);
		return ret;
	}
	@Override
	public void loadFromCursor(Cursor cursor)
	{
		final int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
		// only birthday events are loaded
		if(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY != type)
			return;
		final List<String> values = loadValuesFromCursor(cursor);
		if(1!=values.size())
			throw new IllegalStateException("Unexpected number of values from cursor: " + values.size());
		birthday = values.get(0);
	}
	
	
	@Override
	public ContentProviderOperation.Builder createOpInsert(String rawContactId)
	{
		// The base builder supplies the row values, and only the event type is added here.
		final ContentProviderOperation.Builder builder = super.createOpInsert(rawContactId);
		builder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
		return builder;
	}
}
