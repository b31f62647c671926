/*
 * A key/value pair written as one self-closing tag with k and v attributes. It is built either
 * from a key and a value or by parsing such a tag. The parsed tag text is kept in xml and returned
 * unchanged by toXML until setValue clears it. The factories build creation and historical extras
 * from the current date.
 */
package net.sf.peldarel.timeline;

import net.sf.jaltator.ContactUtil;

public class ContactTimelineExtra {
	public static final String KEY_CREATION = "creation";
	public static final String KEY_HISTORICAL = "historical";
	/**
	 * The trailing space belongs to the marker; toXML writes "k=" straight after it.
	 */
	protected static String TL_START="<tle ";  //+ space
	protected static String TL_END="/>";
	public String key,val;
	public String xml;

	public ContactTimelineExtra(String k, String v) {
		key = k;
		val = v;
	}
	public ContactTimelineExtra(String timelineExtraXml) {
		// The raw text is stored before it is checked, so a failed parse throws before the object
		// can be used.
		xml = timelineExtraXml;
		if (!timelineExtraXml.startsWith(TL_START) || !timelineExtraXml.endsWith(TL_END)) {
			throw new IllegalArgumentException("XML for timeline extra must be one tag line, but is: " + timelineExtraXml);
		}
		// Attributes are found only with a leading space, and each value runs up to the next
		// double quote.
		int keyPos = timelineExtraXml.indexOf(" k=\"");
		int valPos = timelineExtraXml.indexOf(" v=\"");
		if (-1 == keyPos || -1 == valPos) {
			throw new IllegalArgumentException("XML must contain key/value tags, but is: " + timelineExtraXml);
		}
		keyPos += " k=\"".length();
		int keyPosEnd = timelineExtraXml.indexOf('"', keyPos);
		valPos += " v=\"".length();
		int valPosEnd = timelineExtraXml.indexOf('"', valPos);
		if (-1 == keyPosEnd || -1 == valPosEnd) {
			throw new IllegalArgumentException("XML tags have no end: " + timelineExtraXml);
		}
		key = timelineExtraXml.substring(keyPos, keyPosEnd);
		val = timelineExtraXml.substring(valPos, valPosEnd);
	}


	public static ContactTimelineExtra createContactCreationExtra() {
		// creation day YYYY-MM-DD
		String today = ContactUtil.getCurrentDateTime("yyyy-MM-dd");
		return new ContactTimelineExtra(KEY_CREATION, today);
	}
	public static ContactTimelineExtra createContactHistoricalExtra(boolean isYearKnown) {
		// "no" marks an unknown year; otherwise the current year is used.
		String year = isYearKnown ? ContactUtil.getCurrentDateTime("yyyy") : "no";
		return new ContactTimelineExtra(KEY_HISTORICAL, year);
	}

	/**
	 * False for a null extra; true only when the extra exists and its value is not equal to val.
	 */
	public static boolean isValueExistAndDifferentFrom(ContactTimelineExtra cte, String val) {
		if (null == cte) {
			return false;
		}
		return !ContactUtil.isEqualString(cte.val, val);
	}

	public void setValue(String v) {
		val = v;
		// Clearing xml makes toXML rebuild the tag from key and val.
		xml = null;
	}

	/**
	 * @return XML tag of this extra.
	 */
	public String toXML() {
		if (!ContactUtil.isEmptyString(xml)) {
			return xml;
		}
		if (null == key) {
			throw new IllegalStateException("Extra details have not been parsed yet.");
		}
		return TL_START + "k=\"" + key + "\" v=\"" + val + "\"" + TL_END;
	}
}
