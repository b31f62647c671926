/*
 * Holds a contact's timeline as a list of items and a list of extras, and converts both to and
 * from an XML block kept inside a contact note. createFromUnifiedContact reads the note from
 * getPartialContactByBiggerNote. readFromNote cuts out the last block between the start and end
 * markers. readFromXML then hands each tag to its class's String constructor through reflection.
 * toXML writes items, then extras, back inside the markers, and replaceTimelineXML puts that block
 * into a note in place of everything from the last start marker on.
 */
package net.sf.peldarel.timeline;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import net.sf.jaltator.ContactNote;
import net.sf.jaltator.ContactUtil;
import net.sf.jaltator.UnifiedContact;

public class ContactTimeline {
	private static String XML_START="<?xml type=\"timeline\">";
	private static String XML_END="</xml>";
	private List<ContactTimelineItem> timeItems = new ArrayList<ContactTimelineItem>();
	private List<ContactTimelineExtra> timeExtras = new ArrayList<ContactTimelineExtra>();

	public static ContactTimeline createFromUnifiedContact(UnifiedContact uniContact) {
		ContactTimeline ret = new ContactTimeline();
		ContactNote note = uniContact.getPartialContactByBiggerNote().note;
		if (!ContactUtil.isEmptyString(note.note)) {
			ret.readFromNote(note.note);
		}
		return ret;
	}


	public int getTimelineItemCount() {
		return timeItems.size();
	}
	public void addTimelineItem(ContactTimelineItem ti) {
		// Prepends, so a newly added item comes first in the list and in toXML output.
		timeItems.add(0, ti);
	}
	public void addTimelineExtra(ContactTimelineExtra tle) {
		timeExtras.add(0, tle);
	}

	/**
	 * Parsed objects are appended, which keeps their order from the note; objects of any other
	 * type are ignored.
	 */
	public void addUnidentifiedTimelineObject(Object tl) {
		if (tl instanceof ContactTimelineItem) {
			timeItems.add((ContactTimelineItem)tl);
		} else if (tl instanceof ContactTimelineExtra) {
			timeExtras.add((ContactTimelineExtra)tl);
		}
	}
	
	
	// getter
	
	public ContactTimelineExtra getTimelineExtraForKey(String key) {
		// The first extra with a matching key wins if keys repeat; null when none matches.
		for (ContactTimelineExtra tle : timeExtras) {
			if (ContactUtil.isEqualString(tle.key, key)) {
				return tle;
			}
		}
		return null;
	}

	public List<ContactTimelineItem> getTimelineItems() {
		// The returned list is a new list, so adding to or removing from it leaves the timeline
		// unchanged; the item objects themselves are shared.
		return new ArrayList<ContactTimelineItem>(timeItems);
	}
	
	// XML
	
	/**
	 * Fill timeline from <code>XML_START</code> ... <code>XML_END</code>
	 * @param note
	 */
	public void readFromNote(String note) {
		if (ContactUtil.isEmptyString(note)) {
			return;
		}
		int start = note.lastIndexOf(XML_START);
		int end = note.lastIndexOf(XML_END);
		// Both markers are searched from the end, so a last end marker lying before the last start
		// marker means nothing is read.
		if (start >= end || start < 0) {
			return;
		}
		// The end index is moved past the whole end marker, so readFromXML's endsWith check
		// passes; with start 10 and end 50 the substring is 10 to 56.
		readFromXML(note.substring(start, end + XML_END.length()));
	}

	/**
	 * Read timeline items and extras from full XML. Assumes &lt;tli ...&gt; within.
	 * @param xml
	 */
	private void readFromXML(String xml) {
		if (xml.startsWith(XML_START) && xml.endsWith(XML_END)) {
			xml = xml.substring(XML_START.length(), xml.length() - XML_END.length());
		} else {
			return;
		}
		// Both passes scan the same inner text, so all items are added before any extra.
		readTagsFromXML(xml, ContactTimelineItem.TL_START, ContactTimelineItem.TL_END, ContactTimelineItem.class);
		readTagsFromXML(xml, ContactTimelineExtra.TL_START, ContactTimelineExtra.TL_END, ContactTimelineExtra.class);
	}
	
	private void readTagsFromXML(String xml, String tagStart, String tagEnd, Class objClass) {
		Constructor<Object> xmlConstructor;
		try {
			// Each timeline class must declare a constructor that takes the tag text.
			xmlConstructor = objClass.getDeclaredConstructor(String.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Timeline item class has no XML constructor: " + objClass.getSimpleName());
		}
		int startLen = tagStart.length(); 
		int endLen = tagEnd.length();
		int end;
		// A tag right after XML_START is found at index 0.
		for(int pos = xml.indexOf(tagStart)
				; pos >= 0
				; pos = xml.indexOf(tagStart, end) // continue after the previous tag
				) {
			// The end tag is searched after the start tag's text; a start tag with no end tag
			// after it stops the scan, and later tags are not read.
			int tagEndPos = xml.indexOf(tagEnd, pos + startLen);
			if (-1 == tagEndPos) {
				break;
			}
			end = tagEndPos + endLen;
			String tagXml = xml.substring(pos, end);
			Object tlObj;
			try {
				// A failing constructor aborts the read through a RuntimeException, and objects
				// added before that point stay in the lists.
				tlObj = xmlConstructor.newInstance(tagXml);
				addUnidentifiedTimelineObject(tlObj);
			} catch (Exception e) {
				throw new RuntimeException("Could not create timeline object.", e);
			} 
		}
	}
	
	/**
	 * @return XML for single contact in <code>XML_START</code> ... <code>XML_END</code>
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append(XML_START).append('\n');
		for (ContactTimelineItem ti : timeItems) {
			sb.append(ti.toXML()).append('\n');
		}
		for (ContactTimelineExtra tle : timeExtras) {
			sb.append(tle.toXML()).append('\n');
		}
		sb.append(XML_END);
		return sb.toString();
	}

	/**
	 * Replace timeline XML in full note or append it.
	 * 
	 * @param fullNote
	 * @return Timeline XML alone, if the note is empty; else the note with replaced or appended timeline XML.
	 */
	public String replaceTimelineXML(String fullNote) {
		String xml = toXML();
		if (ContactUtil.isEmptyString(fullNote)) {
			return xml;
		}
		// Text from the last start marker on is dropped, including anything after the old block.
		int startTimeline = fullNote.lastIndexOf(XML_START);
		String cleanNote = startTimeline >= 0
				? fullNote.substring(0, startTimeline)
				: fullNote;
		// Non-empty text that does not start with a newline is padded until it ends with a blank
		// line, e.g. "abc" becomes "abc\n\n"; text starting with a newline is kept as is.
		if (!cleanNote.isEmpty() && cleanNote.charAt(0) != '\n') {
			while (!cleanNote.endsWith("\n\n")) {
				cleanNote += "\n";
			}
		}
		return cleanNote + xml;
	}

}
