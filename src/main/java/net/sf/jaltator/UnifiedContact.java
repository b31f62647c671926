/*
 * Groups several partial contacts for one person, keyed by raw id, and answers questions across
 * all of them: a merged name, the best display name, combined phone, email, address, note,
 * organization and birthday data, avatar and total size. getPartialContactList orders partials by
 * data count, largest first, so the unified item lists and label lookups give precedence to the
 * richer partials. toMap and fromMap turn the contact into nested hash maps and back. Edits go
 * through prepareForUpdate on each partial, and harmonizeBeforeUpdate copies the merged name into
 * every partial.
 */
package net.sf.jaltator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UnifiedContact {

	public String uniId;
	public String lookupKey;
	/**
	 * Key is always the partial's rawId, as enforced by addPartialContact; iteration order is
	 * HashMap order, so "first" results from loops over values() are not stable.
	 */
	public Map<String, PartialContact> partialContacts = new HashMap<String, PartialContact>();
	
	public UnifiedContact() {
	}
	
	public UnifiedContact(String uniId) {
		this.uniId = uniId;
	}
	
	@Override
	public String toString() {
		// Falls back to ": no name" when getDisplayName yields nothing that isEmptyString accepts
		// as a name.
		StringBuilder sb = new StringBuilder("uniContact \"");
		sb.append(uniId);
		sb.append("\" ");
		
		List<String> rawIds = getRawContactIds();
		sb.append(rawIds.toString());
		
		String name = getDisplayName();
		if (!ContactUtil.isEmptyString(name)) {
			sb.append(": ");
			sb.append(name);
		} else {
			sb.append(": no name");
		}
		
		return sb.toString();
	}
	
	/**
	 * Only uniId and the partials' own maps are written under "rawContacts"; lookupKey is not
	 * stored, so it comes back null from fromMap.
	 */
	protected HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		map.put("uniId", uniId);
		
		ArrayList<HashMap<String, Object>> rawContacts = new ArrayList<HashMap<String, Object>>();
		for (PartialContact rawContact : partialContacts.values()) {
			rawContacts.add(rawContact.toMap());
		}
		map.put("rawContacts", rawContacts);
		
		return map;
	}

	@SuppressWarnings("unchecked")
	protected static UnifiedContact fromMap(HashMap<String, Object> map) {
		UnifiedContact contact = new UnifiedContact();
		
		contact.uniId = (String) map.get("uniId");
		
		ArrayList<HashMap<String, Object>> rawContacts = (ArrayList<HashMap<String, Object>>) map.get("rawContacts");
		for (HashMap<String, Object> rawContactMap : rawContacts) {
			PartialContact rawContact = PartialContact.fromMap(rawContactMap);
			contact.addPartialContact(rawContact);
		}
		
		return contact;
	}
	
	public void addPartialContact(PartialContact contact) {
		// A rawId is required because it is the map key; a second partial with the same rawId
		// replaces the first.
		if (contact.rawId == null)
			throw new IllegalArgumentException("Raw contact must have a rawId.");
		
		partialContacts.put(contact.rawId, contact);
	}
	
	public boolean hasPartialContactWithRawId(String rawId) {
		if (rawId == null)
			throw new IllegalArgumentException("Raw id must not be null.");
		
		return partialContacts.containsKey(rawId);
	}
	
	/**
	 * A null rawId simply finds nothing, since addPartialContact never stores a null key.
	 */
	public PartialContact getPartialContactByRawId(String rawId) {
		return partialContacts.get(rawId);
	}
	
	public List<PartialContact> getPartialContactList() {
		List<PartialContact> list = new ArrayList<PartialContact>();
		list.addAll(partialContacts.values());
		// Sorts descending by getDataCount, e.g. counts 3 and 7 give the 7-item partial first;
		// equal counts keep HashMap order because Collections.sort is stable.
		Collections.sort(list, new Comparator<PartialContact>()  {
            public int compare(PartialContact pc1, PartialContact pc2) {
                return pc2.getDataCount() - pc1.getDataCount(); 
            }

		});
		return list;
	}
	
	/**
	 * The target == null test makes the first partial win even with size 0; later ones replace it
	 * only when strictly bigger, so ties keep the earlier one.
	 */
	public PartialContact getBiggestPartialContact() {
		if (partialContacts.isEmpty()) return null;
		
		PartialContact target = null;
		int targetSize = 0;
		
		for (PartialContact contact : partialContacts.values()) {
			int currentSize = contact.getContactSize();
			
			if (target == null || currentSize > targetSize) {
				target = contact;
				targetSize = currentSize;
			}
		}
		
		return target;
	}
	
	public PartialContact getPartialContactByAccount(String accountName) {
		for (PartialContact contact : partialContacts.values()) {
			if (ContactUtil.isEqualString(accountName, contact.accountName))
				return contact;
		}
		return null;
	}
	
	/**
	 * Picks whichever note text isNewStringMoreThanOld prefers; returns null when there are no
	 * partials.
	 */
	public PartialContact getPartialContactByBiggerNote() {
		PartialContact target = null;
		
		for (PartialContact contact : partialContacts.values()) {
			if (target == null || ContactUtil.isNewStringMoreThanOld(target.note.note, contact.note.note)) {
				target = contact;
			}
		}
		
		return target;
	}
	
	public boolean isNameChanged() {
		for (PartialContact contact : partialContacts.values()) {
			if (contact.isNameChanged()) return true;
		}
		
		return false;
	}

	public void prepareForUpdate() {
		for (PartialContact contact : partialContacts.values()) {
			contact.prepareForUpdate();
		}
	}
	
	/**
	 * With no partials getUnifiedName returns null, but setNameForAll then loops over nothing, so
	 * no copy happens.
	 */
	public void harmonizeBeforeUpdate() {
		// only the name is harmonized
		ContactName unifiedName = getUnifiedName();
		setNameForAll(unifiedName);
	}
	
	public List<String> getRawContactIds() {
		List<String> list = new ArrayList<String>(partialContacts.keySet());
		return list;
	}
	
	/**
	 * Uses the first key in HashMap order; with no partials get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public String getDefaultRawContactId() {
		return getRawContactIds().get(0); // TODO not quite the best solution
	}
	
	public int getPartialContactCount() {
		return partialContacts.size();
	}
	
	public List<String> getAccountNamesAsList() {
		List<String> accountNames = new ArrayList<String>();
		for (PartialContact contact : partialContacts.values()) {
			accountNames.add(contact.accountName);
		}
		
		// Sorted alphabetically, unlike getAccountNamesAsText, which joins names in HashMap order.
		Collections.sort(accountNames);
		return accountNames;
	}
	
	public String getAccountNamesAsText() {
		StringBuilder accountNames = new StringBuilder();
		
		for (PartialContact contact : partialContacts.values()) {
			if (accountNames.length() > 0) {
				accountNames.append(", ");
			}
			accountNames.append(contact.accountName);
		}
		
		return accountNames.toString();
	}
	
	public String getAccountNameByRawId(String rawId) {
		// Ids that isRealId rejects return null at once; otherwise the fields are compared by scan
		// rather than by map key.
		if (!ContactUtil.isRealId(rawId)) return null; 
			
		for (PartialContact contact : partialContacts.values()) {
			if (ContactUtil.isEqualString(contact.rawId, rawId))
				return contact.accountName;
		}
		
		return null;
	}
	
	public ContactName getUnifiedName() {
		if (partialContacts.isEmpty()) return null;
		
		ContactName unifiedName = new ContactName();
		
		for (PartialContact contact : partialContacts.values()) {
			// copyWhenLongerFrom builds the merged name part by part from all partials.
			unifiedName.copyWhenLongerFrom(contact.name);
			if (contact.name.isLoaded()) {
				// Ids of every loaded name are collected into one token string, with "null-raw" or
				// "null-data" standing in for missing ones.
				unifiedName.rawContactId = ContactUtil.addStringTokenOrElse(unifiedName.rawContactId, contact.name.rawContactId, "null-raw");
				unifiedName.dataId = ContactUtil.addStringTokenOrElse(unifiedName.dataId, contact.name.dataId, "null-data");
			}
		}
		
		// The brackets mark these fields as a joined list of ids rather than a single id.
		unifiedName.rawContactId = "[" + unifiedName.rawContactId + "]";
		unifiedName.dataId = "[" + unifiedName.dataId + "]";
		
		return unifiedName;
	}
	
	public String getDisplayName() {
		String name = null;
		for (PartialContact contact : partialContacts.values()) {
			// Keeps the display name isNewStringMoreThanOld prefers; null when no partial offers
			// one.
			if (ContactUtil.isNewStringMoreThanOld(name, contact.name.displayName)) {
				name = contact.name.displayName;
			}
		}
		
		return name;
	}

	public String getDebugName() {
		String name = getDisplayName();
		if (name == null) name = "no name";
		
		return name + " (" + getIdDescription() + ")";
	}

	public String getIdDescription() {
		String uniIdString = uniId;
		if (uniIdString == null) uniIdString = "no uniId";
		
		List<String> rawIds = getRawContactIds();
		String rawIdsString = "no rawIds";
		if (!rawIds.isEmpty()) rawIdsString = rawIds.toString(); 
		
		return uniIdString + " " + rawIdsString;
	}
	
	public boolean isMatchingText(String searchText) {
		// A null search matches every contact.
		if (searchText == null) return true;
		
		String name = getDisplayName();
		name = name == null ? "" : name.toLowerCase();
		searchText = searchText.toLowerCase();
		// TODO phone formatting, setup contact words separately?
		
		if (!searchText.contains(" ")) {
			return name.contains(searchText);
		} else {
			// Each space-separated word must occur in the lowercased display name, and the loop
			// stops at the first miss; "ann smi" matches "Anna Smith" because both words are
			// found.
			String[] words = searchText.split(" ");
			int matchedWords = 0;
			for (String word : words) {
				if (name.contains(word))  matchedWords++;
				else break;
			}
			return matchedWords == words.length;
		}
	}
	
	/* Items */
	
	public boolean hasAvatar() {
		for (PartialContact contact : partialContacts.values()) {
			if (contact.hasAvatar()) {
				return true;
			}
		}
		return false;
	}
	
	public List<ContactItem> getUnifiedPhoneList() {
		List<ContactItem> list = new ArrayList<ContactItem>();
		
		// Phones are concatenated in data-count order, so richer partials come first; duplicates
		// across partials are kept.
		for (PartialContact contact : getPartialContactList()) {
			list.addAll(contact.getPhoneList());
		}
		
		// TODO sort by number of data
		return list;
	}
	
	public int getUnifiedPhoneCount() {
		int count = 0;
		for (PartialContact contact : partialContacts.values()) {
			count += contact.getPhoneCount();
		}
		return count;
	}
	
	public Set<String> getUnifiedUsedPhoneLabels() {
		Set<String> usedLabels = new HashSet<String>();
		for (PartialContact contact : partialContacts.values()) {
			usedLabels.addAll(contact.getUsedPhoneLabels());
		}
		return usedLabels;
	}
	
	public String getUnifiedFirstUnusedPhoneLabel() {
		Set<String> usedLabels = getUnifiedUsedPhoneLabels();
		// Returns the first label in ContactItem.phoneLabels order that no partial uses, or null
		// when all are taken.
		for (String label : ContactItem.phoneLabels) {
			if (!usedLabels.contains(label))
				return label;
		}
		return null;
	}
	
	public List<ContactItem> getUnifiedEmailList() {
		List<ContactItem> list = new ArrayList<ContactItem>();
		
		for (PartialContact contact : getPartialContactList()) {
			list.addAll(contact.getEmailList());
		}
		
		// TODO sort by number of data?
		return list;
	}
	
	public int getUnifiedEmailCount() {
		int count = 0;
		for (PartialContact contact : partialContacts.values()) {
			count += contact.getEmailCount();
		}
		return count;
	}
	
	public Set<String> getUnifiedUsedEmailLabels() {
		Set<String> usedLabels = new HashSet<String>();
		for (PartialContact contact : partialContacts.values()) {
			usedLabels.addAll(contact.getUsedEmailLabels());
		}
		return usedLabels;		
	}
	
	public String getUnifiedFirstUnusedEmailLabel() {
		Set<String> usedLabels = getUnifiedUsedEmailLabels();
		for (String label : ContactItem.emailLabels) {
			if (!usedLabels.contains(label))
				return label;
		}
		return null;
	}
	
	public ContactItem getUnifiedEmailByLabel(String emailLabel) {
		// The first partial in data-count order that has this label supplies the email.
		for (PartialContact contact : getPartialContactList()) {
			ContactItem item = contact.getEmailByLabel(emailLabel);
			if (item != null) return item;
		}
		return null;
	}
	
	public List<ContactAddress> getUnifiedAddressList() {
		List<ContactAddress> list = new ArrayList<ContactAddress>();
		
		for (PartialContact contact : getPartialContactList()) {
			list.addAll(contact.getAddressList());
		}
		
		// TODO sort by number of data
		return list;
	}
	
	public int getUnifiedAddressCount() {
		int count = 0;
		for (PartialContact contact : partialContacts.values()) {
			count += contact.getAddressCount();
		}
		return count;
	}
	
	public ContactAddress getUnifiedAddressByLabel(String addressLabel) {
		// As with emails, the richer partial wins when several hold an address with this label.
		for (PartialContact contact : getPartialContactList()) {
			ContactAddress address = contact.getAddressByLabel(addressLabel);
			if (address != null) return address;
		}
		
		return null;
	}
	
	public Set<String> getUnifiedUsedAddressLabels() {
		Set<String> usedLabels = new HashSet<String>();
		for (PartialContact contact : partialContacts.values()) {
			usedLabels.addAll(contact.getUsedAddressLabels());
		}
		return usedLabels;	
	}
	
	public String getUnifiedFirstUnusedAddressLabel() {
		Set<String> usedLabels = getUnifiedUsedAddressLabels();
		for (String label : ContactAddress.addressLabels) {
			if (!usedLabels.contains(label))
				return label;
		}
		return null;
	}
	
	public List<ContactNote> getUnifiedNoteList() {
		List<ContactNote> list = new ArrayList<ContactNote>();
		
		for (PartialContact contact : getPartialContactList()) {
			// Only notes that report data are listed.
			if (contact.note.hasData()) list.add(contact.note);
		}
		
		return list;
	}
	
	public String getUnifiedNoteText() {
		StringBuilder sb = new StringBuilder();
		for (ContactNote note : getUnifiedNoteList()) {
			// Notes are separated by a blank line; the method returns null rather than an empty
			// string when nothing was appended.
			if (sb.length() > 0) sb.append("\n\n");
			sb.append(note.note);
		}
		
		return sb.length() == 0 ? null : sb.toString();
	}
	
	public List<ContactOrganization> getUnifiedOrganizationList() {
		List<ContactOrganization> list = new ArrayList<ContactOrganization>();
		
		for (PartialContact contact : getPartialContactList()) {
			if (contact.organization.hasData()) {
				list.add(contact.organization);
			}
		}
		
		return list;
	}
	
	public String getUnifiedJobTitles() {
		StringBuilder sb = new StringBuilder();
		
		for (ContactOrganization organization : getUnifiedOrganizationList()) {
			// Empty job titles are skipped, and null is returned when none remain.
			if (!ContactUtil.isEmptyString(organization.jobTitle)) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(organization.jobTitle);
			}
		}
		
		return sb.length() == 0 ? null : sb.toString();
	}
	
	public List<ContactBirthday> getUnifiedBirthdayList() {
		List<ContactBirthday> list = new ArrayList<ContactBirthday>();
		
		for (PartialContact contact : getPartialContactList()) {
			// Birthdays are included only when hasData reports a value.
			if (contact.birthday.hasData()) {
				list.add(contact.birthday);
			}
		}
		
		return list;
	}
	
	public ContactBirthday getUnifiedBirthday() {
		ContactBirthday target = null;
		Date targetDate = null;
		
		for (PartialContact contact : partialContacts.values()) {
			// Without any parsable date the first partial's birthday is still returned, so the
			// result is null only when there are no partials.
			if (target == null) target = contact.birthday;  // first is always ok!
			
			Date currentDate = contact.getBirthdayAsGMT();
			// A partial replaces the target only when getBirthdayAsGMT gives a date later than the
			// best so far; a date-less birthday never replaces one with a date.
			if (currentDate != null && (targetDate == null || currentDate.after(targetDate))) {
				target = contact.birthday;
				targetDate = currentDate;
			}
		}
		
		return target;
	}
	
	/**
	 * Overwrites the display name on every partial, with no change tracking of its own.
	 */
	public void setDisplayName(String name) {
		for (PartialContact partialContact : partialContacts.values()) {
			partialContact.name.displayName = name;
		}
	}
	
	public void setNameForAll(ContactName newName) {
		for (PartialContact contact : partialContacts.values()) {
			contact.name.copyFrom(newName);
		}
	}
	
	public ContactAvatar getBiggestAvatar() {
		ContactAvatar target = null;
		for (PartialContact contact : partialContacts.values()) {
			// isBiggerAvatarThan decides between avatars; the first partial's avatar is taken when
			// no other is bigger, and null is returned when there are no partials.
			if (target == null || contact.avatar.isBiggerAvatarThan(target)) {
				target = contact.avatar;
			}
		}
		return target;
	}
	
	/**
	 * Sum of every partial's getContactSize; 0 with no partials.
	 */
	public int getContactSize() {
		int contactSize = 0;
		for (PartialContact contact : partialContacts.values()) {
			contactSize += contact.getContactSize();
		}
		
		return contactSize;
	}

	/**
	 * The first contact with the strictly largest summed size wins; an empty collection gives
	 * null.
	 */
	public static UnifiedContact getBiggestUnifiedContact(Collection<UnifiedContact> uniContactList) {
		UnifiedContact target = null;
		int targetSize = 0;
		
		for (UnifiedContact uniContact : uniContactList) {
			int contactSize = uniContact.getContactSize();
			if (target == null || contactSize > targetSize) {
				target = uniContact;
				targetSize = contactSize;
			}
		}
		
		return target;
	}
	
	public boolean hasDataItem(AbstractContactData item) {
		
		// True as soon as any partial reports the item.
		for (PartialContact contact : partialContacts.values()) {
			if (contact.hasDataItem(item))
				return true;
		}
		return false;
	}
	
	// TODO item single clean
	public boolean cleanPhoneNumbers() {
		boolean somethingCleaned = false;
		
		for (ContactItem item : getUnifiedPhoneList()) {
			if (item.isUglyValue())  {
				// prepareForUpdate runs only once, before the first item is changed, and is never
				// called when no phone number needs cleaning.
				if (!somethingCleaned) prepareForUpdate();
				item.cleanUglyValue();
				somethingCleaned = true;
			}
		}
		
		return somethingCleaned;
	}
	
}
