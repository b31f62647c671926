/*
 * Holds one raw contact as separate parts: name, note, organization, birthday and avatar, plus
 * lists of emails, phones and postal addresses. It converts the contact to and from a nested
 * HashMap. prepareForUpdate stores a copy in contactAsLoaded so later edits can be compared;
 * getContactAsLoaded and isNameChanged throw until that call has been made.
 * createOpLabelItemInsertUpdateDelete compares a new list of labeled items with an existing list
 * and turns the differences into insert, update and delete content-provider operations. The other
 * methods look up, add, remove and count entries by label or data id.
 */
package net.sf.jaltator;

import android.content.ContentProviderOperation;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Android Contact is composed of multiple data set entries. This class
 * represents the sum of the sub entries: name, note, organization, birthday,
 * avatar, emails, phones and postal addresses.
 */
public class PartialContact {

	/**
	 * Raw id passed to createOpInsert for new items, so it must be set before insert operations
	 * are built; isLoaded also requires it to be non-empty.
	 */
	public String rawId;

	/**
	 * isLoaded requires this to be non-empty. toMap does not write it, so a contact rebuilt by
	 * fromMap has it null.
	 */
	public String uniId;

	public ContactName name = new ContactName();

	/**
	 * The three lists are returned as they are by the list getters, so callers that change a
	 * returned list change this contact.
	 */
	private List<ContactItem> emails = new ArrayList<ContactItem>();

	private List<ContactItem> phones = new ArrayList<ContactItem>();

	private List<ContactAddress> postalAddresses = new ArrayList<ContactAddress>();

	public ContactOrganization organization = new ContactOrganization();

	public ContactNote note = new ContactNote();

	public ContactAvatar avatar = new ContactAvatar();

	public ContactBirthday birthday = new ContactBirthday();

	public String accountName;

	/*
	 * the contactAsLoaded hosts a copy of the contact taken by
	 * prepareForUpdate, so that later changes can be detected
	 */
	public PartialContact contactAsLoaded;

	/**
	 * Leaves both ids and accountName null and every part default-constructed.
	 */
	public PartialContact() {
	}

	public PartialContact(String id, String accountName) {
		rawId = id;
		this.accountName = accountName;
	}

	/**
	 * Nested values come from each part's own toMap. The avatar entries hold the image objects.
	 * The lists become lists of string maps, in the same order as the item lists.
	 */
	protected HashMap<String, Object> toMap() {
		HashMap<String, Object> contactMap = new HashMap<String, Object>();
		contactMap.put("rawId", rawId);
		contactMap.put("name", name.toMap());
		contactMap.put("company", getCompany());
		contactMap.put("jobTitle", getJobTitle());
		contactMap.put("avatarLoRes", avatar.lowResImage);
		contactMap.put("avatarHiRes", avatar.highResImage);
		contactMap.put("note", getNote());
		contactMap.put("accountName", accountName);

		List<HashMap<String, String>> emailList = new ArrayList<HashMap<String, String>>();
		for (ContactItem item : emails) {
			emailList.add(item.toMap());
		}
		contactMap.put("emails", emailList);

		List<HashMap<String, String>> phoneList = new ArrayList<HashMap<String, String>>();
		for (ContactItem item : phones) {
			phoneList.add(item.toMap());
		}
		contactMap.put("phones", phoneList);

		List<HashMap<String, String>> postalAddressList = new ArrayList<HashMap<String, String>>();
		for (ContactAddress address : postalAddresses) {
			postalAddressList.add(address.toMap());
		}
		contactMap.put("postalAddresses", postalAddressList);

		return contactMap;
	}

	/**
	 * Each cast is unchecked, so a value of the wrong type throws ClassCastException. A missing
	 * scalar key gives null to the part constructor, and a missing list key is skipped, leaving
	 * that list empty.
	 */
	protected static PartialContact fromMap(HashMap<String, Object> contactMap) {
		PartialContact contact = new PartialContact();
		contact.rawId = (String) contactMap.get("rawId");

		ContactOrganization orga = new ContactOrganization((String) contactMap.get("company"),
				(String) contactMap.get("jobTitle"));
		contact.organization = orga;

		ContactBirthday birthDay = new ContactBirthday((String) contactMap.get("birthDay"));
		contact.birthday = birthDay;

		ContactAvatar avatar = new ContactAvatar((Bitmap) contactMap.get("avatarLoRes"),
				(Bitmap) contactMap.get("avatarHiRes"));
		contact.avatar = avatar;

		ContactNote note = new ContactNote((String) contactMap.get("note"));
		contact.note = note;

		contact.accountName = (String) contactMap.get("accountName");

		Object nameObject = contactMap.get("name");
		// instanceof is false for null, so a missing name entry also throws. The other parts are
		// already built by then, but the half-filled contact is discarded.
		if (nameObject instanceof HashMap) {
			contact.name = ContactName.fromMap((HashMap<String, String>) nameObject);
		}
		else {
			throw new IllegalArgumentException("Contact map must contain a name map.");
		}

		ArrayList<HashMap<String, String>> emailsList = (ArrayList<HashMap<String, String>>) contactMap.get("emails");
		if (emailsList != null) {
			for (HashMap<String, String> emailMap : emailsList) {
				ContactItem item = ContactItem.fromMap(emailMap);
				contact.emails.add(item);
			}
		}

		ArrayList<HashMap<String, String>> phonesList = (ArrayList<HashMap<String, String>>) contactMap.get("phones");
		if (phonesList != null) {
			for (HashMap<String, String> phoneMap : phonesList) {
				ContactItem item = ContactItem.fromMap(phoneMap);
				contact.phones.add(item);
			}
		}

		ArrayList<HashMap<String, String>> addressesList = (ArrayList<HashMap<String, String>>) contactMap
				.get("postalAddresses");
		if (addressesList != null) {
			for (HashMap<String, String> addressMap : addressesList) {
				ContactAddress address = ContactAddress.fromMap(addressMap);
				contact.postalAddresses.add(address);
			}
		}

		return contact;
	}

	/**
	 * copy contact into this contact
	 * 
	 * @param contact the contact to copy from
	 */
	public void copyFrom(PartialContact contact) {
		rawId = contact.rawId;
		uniId = contact.uniId;
		accountName = contact.accountName;
		name = contact.name.copyNameForBackup();
		note = contact.note.copyNoteForBackup();
		organization = contact.organization.copyOrganizationForBackup();
		birthday = contact.birthday.copyBirthdayForBackup();

		for (ContactItem item : contact.phones) {
			phones.add(item.copyItemForBackup());
		}

		for (ContactItem item : contact.emails) {
			emails.add(item.copyItemForBackup());
		}

		for (ContactAddress address : contact.postalAddresses) {
			postalAddresses.add(address.copyAddressForBackup());
		}
		avatar = contact.avatar.copyAvatarForBackup();
	}

	/**
	 * returns a copy of this contact for backup purposes
	 * 
	 * @return a partial contact cloned from this contact
	 */
	public PartialContact copyForBackup() {
		// Starting from a new instance keeps copyFrom's appends from mixing with existing items.
		PartialContact cloneOfThis = new PartialContact();
		cloneOfThis.copyFrom(this);
		return cloneOfThis;
	}

	public PartialContact copyForNewAccount(String accountName) {
		// Only the name, through its own copyForNewAccount, and the given account are set. Both
		// ids stay null, and every other part and list stays default or empty.
		PartialContact contactForNewAccount = new PartialContact();
		contactForNewAccount.name = name.copyForNewAccount();
		contactForNewAccount.accountName = accountName;
		return contactForNewAccount;
	}

	public boolean isPreparedForUpdate() {
		// Non-null only after prepareForUpdate has run at least once.
		return contactAsLoaded != null;
	}

	public void prepareForUpdate() {
		// Each call replaces any earlier copy, so changes are then measured from this moment.
		contactAsLoaded = this.copyForBackup();
	}

	public PartialContact getContactAsLoaded() {
		if (!isPreparedForUpdate()) {
			throw new IllegalStateException("Contact " + getDebugName() + " is not prepared for "
					+ "update. Maybe just created, not loaded?");
		}
		return contactAsLoaded;
	}

	/**
	 * @return true when name has changed since it has been loaded
	 */
	public boolean isNameChanged() {
		// Throws IllegalStateException when no copy exists, and compares the names through
		// ContactName.equals.
		PartialContact contactAsLoaded = getContactAsLoaded();
		return !name.equals(contactAsLoaded.name);
	}

	public boolean isLoaded() {
		// Example: rawId "7", uniId set, current displayName empty, stored copy's displayName
		// "Ann": the first two checks pass on to the copy and the method returns true.
		if (ContactUtil.isEmptyString(rawId) || ContactUtil.isEmptyString(uniId)) {
			return false;
		}
		if (!ContactUtil.isEmptyString(name.displayName)) {
			return true;
		}
		if (contactAsLoaded != null && !ContactUtil.isEmptyString(contactAsLoaded.name.displayName)) {
			return true;
		}
		return false;
	}

	public String getDebugName() {
		// Works with a null name or id. Example: displayName "Ann" and rawId null give "Ann (raw:
		// no id)".
		String displayName = (name == null) ? "null name" : name.displayName;
		String idName = (rawId == null) ? "no id" : rawId;
		return displayName + " (raw: " + idName + ")";
	}

	public String getCompleteName() {
		return name.getCompleteName();
	}

	public boolean hasAvatar() {
		return avatar.hasData();
	}

	public boolean hasAvatarToWrite() {
		// Unlike hasAvatar, this looks only at the high-resolution image.
		return avatar.hasHighResImage();
	}

	public ContactItem getPhoneByLabel(String label) {
		// Returns the first match in list order, so with duplicate labels the later items are
		// never returned; null means no match.
		for (ContactItem phone : phones) {
			if (ContactUtil.isEqualString(phone.label, label)) {
				return phone;
			}
		}
		return null;
	}

	public ContactItem getPhoneByDataId(String dataId) {
		for (ContactItem phone : phones) {
			if (ContactUtil.isEqualString(phone.dataId, dataId)) {
				return phone;
			}
		}
		return null;
	}

	public ContactItem getEmailByLabel(String label) {
		for (ContactItem email : emails) {
			if (ContactUtil.isEqualString(email.label, label)) {
				return email;
			}
		}
		return null;
	}

	public ContactItem getEmailByDataId(String dataId) {
		for (ContactItem email : emails) {
			if (ContactUtil.isEqualString(email.dataId, dataId)) {
				return email;
			}
		}
		return null;
	}

	public ContactAddress getAddressByLabel(String label) {
		for (ContactAddress address : postalAddresses) {
			if (ContactUtil.isEqualString(address.label, label)) {
				return address;
			}
		}
		return null;
	}

	public ContactAddress getAddressByDataId(String dataId) {
		for (ContactAddress address : postalAddresses) {
			if (ContactUtil.isEqualString(address.dataId, dataId)) {
				return address;
			}
		}
		return null;
	}

	public void setNote(String newNote) {
		note.note = newNote;
	}

	public String getNote() {
		return note.note;
	}

	public String getCompany() {
		return organization.company;
	}

	public String getJobTitle() {
		return organization.jobTitle;
	}

	public String getBirthday() {
		return birthday.birthday;
	}

	public Date getBirthdayAsGMT() {
		return birthday.getBirthdayAsGMT();
	}

	public List<ContentProviderOperation> createOpLabelItemInsertUpdateDelete(
			List<? extends AbstractContactLabelData> newDataItems, List<? extends AbstractContactLabelData> existingItems,
			List<AbstractContactData> updatedDataToReturn) {
		// Two empty inputs give an empty list at once, and updatedDataToReturn is left untouched.
		if (newDataItems.isEmpty() && existingItems.isEmpty()) {
			return new ArrayList<ContentProviderOperation>();
		}

		List<ContentProviderOperation> updateLabelDataOperations = new ArrayList<ContentProviderOperation>();

		for (AbstractContactLabelData labelItem : newDataItems) {
			AbstractContactLabelData matchingItem = (AbstractContactLabelData) labelItem
					.findItemByDataId(existingItems);
			// A fresh item is inserted under rawId whatever the data-id match found. Any other
			// item is updated only when its values differ from the matched existing item.
			if (labelItem.isFresh()) {
				// wants to create now
				ContentProviderOperation.Builder opInsert = labelItem.createOpInsert(rawId);
				updateLabelDataOperations.add(opInsert.build());

				// Remember that this has changed
				updatedDataToReturn.add(labelItem);
			} else {
				if (!labelItem.hasEqualValuesTo(matchingItem)) {
					// The item was already created
					ContentProviderOperation.Builder opUpdate = labelItem.createOpUpdate();
					updateLabelDataOperations.add(opUpdate.build());

					// Remember that this has changed
					updatedDataToReturn.add(labelItem);
				}
			}
		}

		// Existing items with no data-id match in the new list are deleted. Operations are
		// therefore ordered: inserts and updates in new-list order, then deletes. Example: new [A
		// id 1 changed, B fresh], existing [A id 1, C id 3] gives update A, insert B, delete C,
		// and A, B and C are appended to updatedDataToReturn.
		for (AbstractContactLabelData oldItem : existingItems) {
			/*
			 * existing items no longer present in the new items are deleted
			 */
			AbstractContactLabelData foundItem = (AbstractContactLabelData) oldItem
					.findItemByDataId(newDataItems);
			if (foundItem == null) {
				ContentProviderOperation.Builder opDelete = oldItem.createOpDelete();
				updateLabelDataOperations.add(opDelete.build());

				// Remember that this has changed
				updatedDataToReturn.add(oldItem);
			}
		}
		return updateLabelDataOperations;
	}

	public Set<String> getUsedPhoneLabels() {
		// Being a set, it holds each label once even when several phones share it.
		Set<String> usedPhoneLabels = new HashSet<String>();
		for (ContactItem pItem : getPhoneList()) {
			usedPhoneLabels.add(pItem.label);
		}
		return usedPhoneLabels;
	}

	public String getFirstUnusedPhoneLabel() {
		Set<String> usedPhoneLabels = getUsedPhoneLabels();
		// Labels are tried in the order of ContactItem.phoneLabels. Example: if the first two are
		// used, the third is returned; null means every label is taken.
		for (String pLabel : ContactItem.phoneLabels) {
			if (!usedPhoneLabels.contains(pLabel)) {
				return pLabel;
			}
		}
		return null;
	}

	public Set<String> getUsedEmailLabels() {
		Set<String> usedEmailLabels = new HashSet<String>();
		for (ContactItem email : getEmailList()) {
			usedEmailLabels.add(email.label);
		}
		return usedEmailLabels;
	}

	public String getFirstUnusedEmailLabel() {
		// Builds the same set as getUsedEmailLabels, then tries labels in the order of
		// ContactItem.emailLabels, returning null when all are taken.
		Set<String> usedEmailLabels = new HashSet<String>();
		for (ContactItem email : getEmailList()) {
			usedEmailLabels.add(email.label);
		}
		for (String eLabel : ContactItem.emailLabels) {
			if (!usedEmailLabels.contains(eLabel)) {
				return eLabel;
			}
		}
		return null;
	}

	public Set<String> getUsedAddressLabels() {
		Set<String> usedAddressLabels = new HashSet<String>();
		for (ContactAddress address : getAddressList()) {
			usedAddressLabels.add(address.label);
		}
		return usedAddressLabels;
	}

	public String getFirstUnusedAddressLabel() {
		Set<String> usedAddressLabels = getUsedAddressLabels();
		// Same search over ContactAddress.addressLabels, returning null when none is free.
		for (String aLabel : ContactAddress.addressLabels) {
			if (!usedAddressLabels.contains(aLabel)) {
				return aLabel;
			}
		}
		return null;
	}

	public int getAddressCount() {
		return postalAddresses.size();
	}

	public int getPhoneCount() {
		return phones.size();
	}

	public int getEmailCount() {
		return emails.size();
	}

	public void addAddress(ContactAddress address) {
		// No label or data-id check is made, so a duplicate label is stored as well and
		// getAddressByLabel will return only the first one.
		postalAddresses.add(address);
	}

	public void addPhone(ContactItem item) {
		phones.add(item);
	}

	public void addEmail(ContactItem item) {
		emails.add(item);
	}

	public List<ContactAddress> getAddressList() {
		return postalAddresses;
	}

	public List<ContactItem> getPhoneList() {
		return phones;
	}

	public List<ContactItem> getEmailList() {
		return emails;
	}

	public void addAddressList(List<ContactAddress> addList) {
		// Appends in the given order; existing entries are kept.
		postalAddresses.addAll(addList);
	}

	public void addPhoneList(List<ContactItem> addList) {
		phones.addAll(addList);
	}

	public void addEmailList(List<ContactItem> addList) {
		emails.addAll(addList);
	}

	public void removeAddressByLabel(String label) {
		// Removal by label is done by the shared helper on the live list.
		AbstractContactLabelData.removeFromListByLabel(postalAddresses, label);
	}

	public void removePhoneByLabel(String label) {
		AbstractContactLabelData.removeFromListByLabel(phones, label);
	}

	public void removeEmailByLabel(String label) {
		AbstractContactLabelData.removeFromListByLabel(emails, label);
	}

	public void removeAddressByDataId(String dataId) {
		// Removal by data id is done by the shared helper on the live list.
		AbstractContactData.removeFromListByDataId(postalAddresses, dataId);
	}

	public void removePhoneByDataId(String dataId) {
		AbstractContactData.removeFromListByDataId(phones, dataId);
	}

	public void removeEmailByDataId(String dataId) {
		AbstractContactData.removeFromListByDataId(emails, dataId);
	}

	/**
	 * @return the number of data fields of this contact
	 */
	public int getDataCount() {
		// Adds the counts reported by the five single parts to those of every phone, email and
		// address. Each part decides its own count.
		int countFields = name.getDataCount() + note.getDataCount() + organization.getDataCount()
				+ birthday.getDataCount() + avatar.getDataCount();
		for (ContactItem phone : phones) {
			countFields += phone.getDataCount();
		}
		for (ContactItem email : emails) {
			countFields += email.getDataCount();
		}
		for (ContactAddress address : postalAddresses) {
			countFields += address.getDataCount();
		}
		return countFields;
	}

	public List<AbstractContactData> getDataList() {
		// Returns a new list on each call, but the elements are this contact's live parts. The
		// order is name, note, organization, birthday, avatar, then emails, phones and addresses.
		List<AbstractContactData> allContactData = new ArrayList<AbstractContactData>();
		allContactData.add(name);
		allContactData.add(note);
		allContactData.add(organization);
		allContactData.add(birthday);
		allContactData.add(avatar);
		allContactData.addAll(emails);
		allContactData.addAll(phones);
		allContactData.addAll(postalAddresses);
		return allContactData;
	}

	/**
	 * returns the number of AbstractContactData items in this PartialContact
	 * instance that hold data
	 */
	public int getContactSize() {
		int count = 0;
		// Counts parts, not fields. Example: a name with data, an empty note and two phones with
		// data give 3, while getDataCount sums each part's own field count.
		for (AbstractContactData data : getDataList()) {
			if (data.hasData()) {
				count++;
			}
		}
		return count;
	}

	public boolean hasDataItem(AbstractContactData data) {
		// Only the label is matched, not the value, so a phone labelled the same as the argument
		// counts as present whatever its number.
		if (data instanceof AbstractContactLabelData) {
			String label = ((AbstractContactLabelData) data).label;
			if (data instanceof ContactItem) {
				ContactItem item = (ContactItem) data;
				// A ContactItem of any other item type falls through to the organization check and
				// then returns false.
				if (ContactItem.LabelValueType.PHONE == item.itemType) {
					return getPhoneByLabel(label) != null;
				} else if (ContactItem.LabelValueType.EMAIL == item.itemType) {
					return getEmailByLabel(label) != null;
				}
			} else if (data instanceof ContactAddress) {
				return getAddressByLabel(label) != null;
			}
		}
		// For an organization this answers whether this contact's own organization holds data,
		// whatever data contains. Any other type gives false.
		if (data instanceof ContactOrganization) {
			return this.organization.hasData();
		}
		return false;
	}
}
