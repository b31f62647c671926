/*
 * Holds one phone number or email address of a contact: a single value string plus a label kept by
 * the label-data base class. The itemType field picks, in each switch, which contacts-provider
 * constants apply (MIME type, value column, type column, label column) and which label table is
 * used. Every type other than PHONE takes the email branch. Labels move between fixed English
 * strings and provider integer type codes through private switch tables. Items are filled by
 * loadFromCursor, copied with copyFrom or copyItemForBackup, and round-tripped through a string
 * map with toMap and fromMap.
 */
package net.sf.jaltator;

import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A generic container for contact information like phones and emails.
 */
public final class ContactItem extends AbstractContactLabelData
{
	/**
	 * Kind of item; each switch below branches on it to choose phone or email constants.
	 */
	public enum LabelValueType
	{
		PHONE,
		EMAIL
	};

	public String value;	// the value (in case of emails the email address for example)
	public LabelValueType itemType;	// the type of the item (phone number or email address)

	// mutable list of phone labels
	public static String[] phoneLabels = {"home", "work", "mobile", "fax work", "fax home", "main", "company", "pager", "other"};

	// mutable list of email labels
	public static String[] emailLabels = {"home", "work", "mobile", "other"};

	//constructors
	public ContactItem(LabelValueType _itemType)
	{
		// Label keeps the base-class default and value stays null until copyFrom or loadFromCursor
		// fills them.
		super();
		itemType = _itemType;
	}
	public ContactItem(LabelValueType _itemType, String _labelAsString, String _value)
	{
		// The null checks run after all fields are assigned, so the toString in each exception
		// message shows the rejected item.
		super(_labelAsString);
		itemType = _itemType;
		value = _value;

		// check constraints
		if(_labelAsString==null)
			throw new IllegalArgumentException("Label must not be null: " + this.toString());
		if(value==null)
			throw new IllegalArgumentException("Value must not be null: " + this.toString());
	}

	@Override
	public void copyFrom(AbstractContactData other){
		super.copyFrom(other);
		// Throws ClassCastException when other is not a ContactItem.
		ContactItem src = (ContactItem) other;
		value = src.value;
		itemType = src.itemType;
	}


	/** Returns a deep copy of this item where all mutable fields are copied. */
	public ContactItem copyItemForBackup()
	{
		// The current itemType is passed in because the constructor requires it; copyFrom then
		// overwrites every field, including the ids held by the base class.
		ContactItem ret = new ContactItem(this.itemType);
		ret.copyFrom(this);
		return ret;
	}

	@Override
	public String toString() {
		return "("+itemType+") "+label+":"+value + " (data=" + dataId + ", raw=" + rawContactId + ")";
	}
	
	/** Returns a map which represents the current object. Used for conversion to JSON objects. */
	HashMap<String,String> toMap()
	{
		final HashMap<String,String> ret = new HashMap<String,String>();
		// Stores the enum constant name, which fromMap turns back into the enum with valueOf.
		ret.put("itemType", itemType.toString());
		ret.put("label", label);
		ret.put("value", value);
		return ret;
	}
	/** Converts the given JSON mapped object back to a ContactItem. */
	public static ContactItem fromMap(HashMap<String,String> map)
	{
		// A missing or unknown "itemType" entry makes valueOf throw, and a missing label or value
		// makes the constructor throw IllegalArgumentException.
		return new ContactItem(LabelValueType.valueOf(map.get("itemType")),
				map.get("label"),
				map.get("value"));
	}
	
	@Override
	public List<String> getLabelList() {
		switch(itemType) {
		case PHONE:
			// Arrays.asList gives a fixed-size view backed by the static array, so later changes
			// to phoneLabels show up in the returned list.
			return Arrays.asList(phoneLabels);
		case EMAIL:
		default:
			return Arrays.asList(emailLabels);
		}
	}
	@Override
	public int getLabelAsInt() {
		switch(itemType) {
		case PHONE:
			// For example "fax work" gives TYPE_FAX_WORK, a null label gives TYPE_OTHER, and a
			// label outside the table gives TYPE_CUSTOM.
			return ContactItem.labelToPhoneType(label);
		case EMAIL:
		default:
			return ContactItem.labelToEmailType(label);
		}
	}
	@Override
	public String getLabelFromInt(int intLabel) {
		switch(itemType) {
		case PHONE:
			// A code with no entry in the table gives a null label.
			return ContactItem.phoneTypeToLabel(intLabel);
		case EMAIL:
		default:
			return ContactItem.emailTypeToLabel(intLabel);
		}
	}

	@Override
	public String getMimeType() {
		switch(itemType) {
		case PHONE:
			return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
		case EMAIL:
		default:
			return ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
		}
	}

	@Override
	public List<String> getValues()
	{
		final ArrayList<String> ret = new ArrayList<String>();
		ret.add(value);
		return ret;
	}
	@Override
	public List<String> getValueTypes()
	{
		final ArrayList<String> ret = new ArrayList<String>();
		switch(itemType)
		{
		case PHONE:
			ret.add(ContactsContract.CommonDataKinds.Phone.NUMBER);
			break;

		case EMAIL:
		default:
			ret.add(ContactsContract.CommonDataKinds.Email.ADDRESS);
			break;
		}
		return ret;
	}

	@Override
	public String getItemType() {
		switch(itemType) {
		case PHONE:
			return ContactsContract.CommonDataKinds.Phone.TYPE;
		case EMAIL:
		default:
			return ContactsContract.CommonDataKinds.Email.TYPE;
		}
	}

	public String getItemTypeAsString() {
		switch(itemType) {
		case PHONE:
			return "phone";
		case EMAIL:
		default:
			return "email";
		}
	}

	@Override
	public String getLabelType() {
		switch(itemType) {
		case PHONE:
			return ContactsContract.CommonDataKinds.Phone.LABEL;
		case EMAIL:
		default:
			return ContactsContract.CommonDataKinds.Email.LABEL;
		}
	}
	@Override
	public void loadFromCursor(Cursor cursor)
	{
		final List<String> values = loadValuesFromCursor(cursor);
		// getValueTypes names one column (NUMBER or ADDRESS), so any other count of values is
		// treated as an error.
		if(1!=values.size()) {
			throw new IllegalStateException("Unexpected number of values from cursor: " + values.size());
		}
		value = values.get(0);

		// The label is read after the value from the same cursor row.
		loadLabelFromCursor(cursor);
	}
	public boolean isUglyValue()
	{
		// Null or empty values never count as ugly; only phone items are checked, so an email
		// address is never ugly.
		if(ContactUtil.isEmptyString(value))
			return false;
		if(LabelValueType.PHONE==this.itemType)
		{
			String[] badstrings = new String[] { "-", "(", ")" };
			for(String bad : badstrings)
			{
				if(this.value.contains(bad))
					return true;
			}
		}
		
		// now we have scanned through all ~bad~ categories and could not find a reason to tag it as bad
		return false;
	}	
	/** Removes '-', '(' and ')' from the current value and prefixes a value
	 * starting with "49" with a '+'. */
	public void cleanUglyValue()
	{
		// There is no itemType check here, and a null value throws NullPointerException at
		// value.length(). Each character is kept unless it equals one of the three separators;
		// spaces and other characters stay. For example "(030) 12-34" becomes "030 1234".
		final char[] badChars = new char[] { '-', '(', ')' };
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<value.length(); i++)
		{
			final char c = value.charAt(i);
			boolean good = true;
			for(char b : badChars)
			{
				if(c==b)
					good=false;
			}
			if(good)
				sb.append(c);			
		} 
		value = sb.toString();
		// The prefix check runs on the stripped string, so "(49)171-5" first becomes "491715" and
		// then "+491715"; a value already starting with "+49" is left unchanged.
		if(value.startsWith("49"))
			value = "+" + value;
	}
	
	/** Returns the original device translation table for email types. */
	private static String emailTypeToLabel(int mType)
	{
		String mLabelAsString;
		// Unmatched codes, including TYPE_CUSTOM, fall to the default and return null.
		switch (mType) {
			case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
				mLabelAsString = "home";
				break;
			case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
				mLabelAsString = "work";
				break;
			case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
				mLabelAsString = "other";
				break;
			case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
				mLabelAsString = "mobile";
				break;				
			default:
				mLabelAsString = null;
				break;
		}
		return mLabelAsString;
	}
	/** Returns the original device translation table for phone types. */
	private static String phoneTypeToLabel(int mType)
	{
		String mLabelAsString;
		// The strings here match the entries of phoneLabels, so every label shown in the phone
		// list maps back to a code.
		switch (mType) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				mLabelAsString = "home";
				break;
				
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				mLabelAsString = "work";
				break;
			
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				mLabelAsString = "mobile";
				break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
				mLabelAsString = "fax work";
				break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
				mLabelAsString = "fax home";
				break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
				mLabelAsString = "pager";
				break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
				mLabelAsString = "company";
				break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
				mLabelAsString = "main";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
				mLabelAsString = "other";
				break;

			default:
				mLabelAsString = null;
		}
		return mLabelAsString;
	}

	/** Returns the original device translation table for phone type strings into the corresponding integers. */
	private static int labelToPhoneType(String labelStr){
		int type;
		// A null label is stored as TYPE_OTHER rather than TYPE_CUSTOM.
		if(labelStr==null)
			return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
		switch(labelStr){
			case "home":
				type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
				break;
			case "work":
				type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
				break;
			case "mobile":
				type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
				break;
			case "fax work":
				type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
				break;
			case "fax home":
				type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
				break;
			case "pager":
				type = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
				break;
			case "company":
				type = ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
				break;
			case "main":
				type = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
				break;
			case "other":
				type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
				break;
			default:
				// Matching is case-sensitive, so for example "Home" is not matched and becomes
				// TYPE_CUSTOM, the same as any label not in the table.
				type = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
		}
		return type;
	}

	/** Returns the original device translation table for email type strings into the corresponding integers. */
	private static int labelToEmailType(String labelStr){
		int type;
		// A null label is stored as TYPE_OTHER, as for phones.
		if(labelStr==null) {
			return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
		}
		switch(labelStr){
			case "home":
				type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
				break;
			case "work":
				type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
				break;
			case "other":
				type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
				break;
			case "mobile":
				type = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
				break;
			default:
				// Any string not in the four email labels, including "fax work", becomes
				// TYPE_CUSTOM.
				type = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
				break;
		}
		return type;
	}
}
