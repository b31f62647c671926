/*
 * One dated entry recording a phone, email, address or organization value, stored as a tli tag
 * with t, i, l and v attributes. It is built either from fields, with the date defaulting to the
 * current year and month, or by parsing a tag, whose text is kept and returned by toXML.
 * toContactData turns it back into a contact data object for the GUI.
 */
package net.sf.peldarel.timeline;

import android.util.Log;

import net.sf.jaltator.AbstractContactData;
import net.sf.jaltator.ContactAddress;
import net.sf.jaltator.ContactItem;
import net.sf.jaltator.ContactOrganization;
import net.sf.jaltator.ContactUtil;

/**
 * One entry with date announcing change of phone, address, etc.
 */
public class ContactTimelineItem {
	protected static String TL_START="<tli ";  //+ space
	protected static String TL_END="/>";
	/** ISO date YYYY-MM*/
	public String when;
	public String what;
	public String label;
	public String value;

	public String xml;

	public ContactTimelineItem(String whenStr, String whatType, String whatLabel, String whatValue) {
		if (ContactUtil.isEmptyString(whenStr)) {
			// An empty or missing date becomes the current month, e.g. "2024-05" in yyyy-MM form.
			this.when = ContactUtil.getCurrentDateTime("yyyy-MM");
		} else {
			this.when = whenStr;
		}
		this.what = whatType;
		this.label = whatLabel;
		this.value = whatValue;
	}
	public ContactTimelineItem(String timelineItemXml) {
		// setFromXML never updates xml, so toXML keeps returning this text even if the fields are
		// changed later.
		xml = timelineItemXml;
		setFromXML(timelineItemXml);
	}
	
	@Override
	public String toString() {
		if (what != null) {
			return "Timeline item " + what + ": " + label + "=" + value;
		} else if (xml != null) {
			return "Timeline item \"" + xml + "\"";
		} else {
			return "Timeline item null";
		}
	}
	
	/**
	 * @return Own XML.
	 */
	public String toXML() {
		if (!ContactUtil.isEmptyString(xml)) {
			return xml;
		}
		if (null == when) {
			throw new IllegalStateException("Details have not been parsed yet.");
		}
		// String concatenation writes any null field as the text "null".
		return TL_START + "t=\"" + when + "\" i=\"" + what + "\" l=\"" + label + "\" v=\"" + value + "\"" + TL_END;
	}

	private String getTagContent(String xml, String tag) {
		// Skips the tag name plus the equals sign and the quote; for "t" found at index 5, reading
		// starts at 8 and runs to the next quote.
		int posStart = xml.indexOf(tag + "=\"") + tag.length() + 2;
		int posEnd = xml.indexOf('"', posStart);
		return xml.substring(posStart, posEnd);		
	}
	public void setFromXML(String timelineItemXml) {
		when = getTagContent(timelineItemXml, "t");
		what = getTagContent(timelineItemXml, "i");
		label = getTagContent(timelineItemXml, "l");
		value = getTagContent(timelineItemXml, "v");
	}
	
	public boolean hasParsedData() {
		// All four fields must be set; toContactData depends on this.
		return null != what && null != when && null != label && null != value;
	}
	
	// public: Interface to timeline from GUI

	/**
	 * @return Label and <code>when</code>.
	 */
	public String getLabelText() {
		// Label and date are joined with a space, e.g. "home 2020-01".
		return this.label + " " + this.when;
	}
	
	/**
	 * Convert data to respective Contact... object.
	 */
	public AbstractContactData toContactData() {
		if (!hasParsedData()) {
			throw new NullPointerException("No timeline data from " + toString());
		}
		// Phone and email must match exactly, while addresses and organizations match by prefix.
		// Phone, email and address labels join label and date; organizations get no label. Any
		// other type logs and returns null.
		if (what.equals("phone")) {
			ContactItem ci = new ContactItem(ContactItem.LabelValueType.PHONE);
			ci.label = getLabelText();
			ci.value = this.value;
			return ci;
		} else if (what.equals("email")) {
			ContactItem ci = new ContactItem(ContactItem.LabelValueType.EMAIL);
			ci.label = getLabelText();
			ci.value = this.value;
			return ci;
		} else if (what.startsWith("addr")) {
			ContactAddress ca = new ContactAddress();
			ca.label = getLabelText();
			ca.fillFromOneLine(this.value);
			return ca;
		} else if (what.startsWith("orga")) {
			ContactOrganization co = new ContactOrganization();
			co.fillFromOneLine(value);
			return co;
		} else {
			Log.e("tlc", "Cannot restore " + toString());
			return null;
		}
	}
}
