/*
 * Reads and writes the device's contacts through the Android ContactsContract provider. Each data
 * row is mapped into a UnifiedContact, which groups PartialContact objects, one per raw contact,
 * under one contact ID. Loads query the data table, and loadContactsFromCursor groups the rows by
 * contact ID and raw contact ID, then fills one field per row according to its MIME type. Writes
 * collect ContentProviderOperation lists and apply each list as one batch. After an insert or
 * update, each batch result is matched by position to a parallel list of the data objects that
 * produced the ops, so new data IDs can be written back; that matching only holds while the two
 * lists are built in the same order. The one piece of state is the application Context, used for
 * both the content resolver and the AccountManager.
 */
package net.sf.jaltator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.BaseTypes;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds no contact cache: every load starts a fresh provider query, and every write is its own
 * applyBatch call.
 */
public class AndroidContactsService {
    public static final boolean ALLOW_UNIFIED_NAME_CHANGE = true;
    public static final boolean ALLOW_PORTRAITS_SAVE = true;

    /**
     * Gates the check in addContact that refuses an insert when a raw contact with the same
     * display name already exists under the same account.
     */
    public static final boolean ALLOW_DELETE_DUPLICATES = true;

    public static final boolean _isDoIgnoredStuff = false;

    private static final boolean _isDebugContactDelete = false;
    private static final boolean _isDebugContactUpdate = false;
    private static final boolean _isDebugContactAdd = false;

    /** Contact URIs - unified, raw, data. */
    protected static final Uri DELETE_UNI_URI = Contacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    /**
     * The three delete URIs carry caller_is_syncadapter=true. With this flag the provider removes
     * the rows at once instead of only flagging them as deleted for a later sync.
     */
    protected static final Uri DELETE_RAW_URI = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    protected static final Uri DELETE_DATA_URI = Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

    protected static final Uri LOAD_UNI_URI = Contacts.CONTENT_URI; //uni
    protected static final Uri LOAD_RAW_URI = RawContacts.CONTENT_URI;  //raw
    protected static final Uri LOAD_DATA_URI = Data.CONTENT_URI;      //data

    /**
     * Inserts and updates use the plain provider URIs, without the sync-adapter flag that the
     * delete URIs carry.
     */
    protected static final Uri INSERT_RAW_URI = RawContacts.CONTENT_URI;
    protected static final Uri INSERT_DATA_URI = Data.CONTENT_URI;

    protected static final Uri UPDATE_UNI_URI = Contacts.CONTENT_URI;
    protected static final Uri UPDATE_RAW_URI = RawContacts.CONTENT_URI;
    protected static final Uri UPDATE_DATA_URI = Data.CONTENT_URI;

    /**
     * Used only by purgeContactDB, to log any data rows left over after the purge.
     */
    protected static final String[] LOAD_DATA_PROJECTION = new String[]{
            Data._ID,
            Data.CONTACT_ID,
            Data.RAW_CONTACT_ID,
            Data.DATA1,
            Data.DATA2,
            Data.DATA3,
            Data.DATA4
    };
    // Raw contacts store display name at this level, the name sub type also has it.
    protected static final String[] LOAD_RAW_PROJECTION = new String[]{
            RawContacts._ID,
            RawContacts.CONTACT_ID,
            RawContacts.DISPLAY_NAME_PRIMARY,
            RawContacts.ACCOUNT_NAME,
            RawContacts.ACCOUNT_TYPE
    };
    /**
     * Used only by purgeContactDB, to log any contact rows left over after the purge.
     */
    protected static final String[] LOAD_UNI_PROJECTION = new String[]{
            Contacts._ID,
            Contacts.DISPLAY_NAME_PRIMARY,
    };

    protected static final String[] LOAD_UNI_NAME_PROJECTION = new String[]{
            ContactsContract.Data._ID,
            ContactsContract.Data.CONTACT_ID, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DISPLAY_NAME_PRIMARY,
            ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA5,
            ContactsContract.Data.DATA3, ContactsContract.Data.DATA4, ContactsContract.Data.DATA6
    };

    /**
     * This projection feeds every data-row query whose cursor goes to loadContactsFromCursor or
     * reloadContactName. It adds the raw contact's account columns and the lookup key to the
     * generic DATA columns. The trailing notes mark column positions 7, 8 and 13, so inserting or
     * removing an entry before them shifts those positions.
     */
    protected static final String[] LOAD_CONTACTS_PROJECTION = new String[]{
            Data._ID,
            Data.CONTACT_ID,
            Data.RAW_CONTACT_ID,
            Data.DISPLAY_NAME_PRIMARY,
            RawContacts.ACCOUNT_NAME,
            RawContacts.ACCOUNT_TYPE,
            Data.LOOKUP_KEY,
            Data.MIMETYPE, // 7

            // Name:
            StructuredName.DISPLAY_NAME,	// 8
            StructuredName.GIVEN_NAME,
            StructuredName.MIDDLE_NAME,
            StructuredName.FAMILY_NAME,
            StructuredName.PREFIX,
            StructuredName.SUFFIX,		// 13

            Data.DATA1,
            Data.DATA1,
            Data.DATA2,
            Data.DATA3,
            Data.DATA1,
            Data.DATA1,
            Data.DATA2,
            Data.DATA3,
            Data.DATA1,
            Data.DATA4,
            Data.DATA1,
            Data.DATA2,
            Data.DATA1,
            Data.DATA2,
            Data.DATA3,
            Data.DATA4,
            Data.DATA5,
            Data.DATA6,
            Data.DATA7,
            Data.DATA8,
            Data.DATA9,
            Data.DATA10,
            Data.DATA15
    };

    /**
     * A null sort order leaves row order to the provider. loadContactsFromCursor sorts its result
     * by display name anyway.
     */
    protected static final String SORT_ORDER = null;
    /**
     * Source of the ContentResolver and the AccountManager used by every method here.
     */
    private final Context appContext;

    public AndroidContactsService(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Copies the AccountManager array into a mutable list. An empty array gives an empty list.
     */
    public List<Account> getAccounts() {
        Account[] androidAccounts = AccountManager.get(appContext).getAccounts();
        List<Account> ret = new ArrayList<Account>();
        Collections.addAll(ret, androidAccounts);
        return ret;
    }

    /**
     * Linear scan that returns the first account whose name matches exactly. The account type is
     * not compared, so with two accounts of the same name the first one listed wins. A null name
     * or no match returns null.
     */
    public Account getAccountByName(String accountName) {
        if (accountName == null) {
            return null;
        }
        for (Account a : AccountManager.get(appContext).getAccounts()) {
            if (a.name.equals(accountName)) {
                return a;
            }
        }
        return null;
    }

    /**
     * A null selection returns every raw contact on the device.
     */
    public List<PartialContact> loadRawContacts() {
        return loadRawContacts(null, null);
    }

    /**
     * Each raw row becomes a PartialContact with only its raw ID, account name, contact ID and
     * primary display name set; no data rows are read. The where clause and its arguments go to
     * the provider as given. A null cursor gives an empty list.
     */
    public List<PartialContact> loadRawContacts(String whereclause, String[] whereargs) {
        List<PartialContact> res = new ArrayList<PartialContact>();
        Cursor cur = appContext.getContentResolver().query(
                LOAD_RAW_URI,
                LOAD_RAW_PROJECTION,
                whereclause,
                whereargs,
                SORT_ORDER);


        // The provider may return a null cursor, so the loop and the close below both check for
        // null.
        while (cur != null && cur.moveToNext()) {
            String rawId = cur.getString(cur.getColumnIndex(RawContacts._ID));
            String contactId = cur.getString(cur.getColumnIndex(RawContacts.CONTACT_ID));
            String accountName = cur.getString(cur.getColumnIndex(RawContacts.ACCOUNT_NAME));
            PartialContact contact = new PartialContact(rawId, accountName);
            res.add(contact);
            contact.uniId = contactId;
            contact.name.displayName = cur.getString(cur.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY));
        }
        if (cur != null) {
            cur.close();
        }

        return res;
    }

    /**
     * With isPhone true the filter must be non-null, because the phone path calls isEmpty on it;
     * an empty phone filter gives an empty list. Each contact is turned into a map through toMap,
     * keeping the sorted order of loadContactList.
     */
    public ArrayList<HashMap> getDataContactsAsMap(String filter, boolean isPhone) {
        List<UnifiedContact> contacts = loadContactList(filter, isPhone);

        ArrayList<HashMap> res = new ArrayList<HashMap>();
        for (UnifiedContact contact : contacts) {
            res.add(contact.toMap());
        }
        return res;
    }


    /**
     * Loads every data row of one contact ID and groups them, so the result is either nothing or a
     * single UnifiedContact. Finding more than one group means the grouping disagrees with the
     * query, and that is reported as an IllegalStateException.
     */
    public UnifiedContact loadContactByUniId(String uniId) {
        if (uniId == null) {
            throw new IllegalArgumentException("Need a uni id.");
        }

        String[] selectArgs = new String[]{uniId};
        Cursor cur = appContext.getContentResolver().query(LOAD_DATA_URI, LOAD_CONTACTS_PROJECTION, Data.CONTACT_ID + "=?", selectArgs, SORT_ORDER);
        List<UnifiedContact> res = loadContactsFromCursor(cur);

        // No rows for the ID, for example a deleted contact, gives null rather than an exception.
        if (res.isEmpty()) {
            return null;
        }
        if (res.size() == 1) {
            return res.get(0);
        }
        // Found several contacts with same uni identifier! This should not happen.
        throw new IllegalStateException("Uni ID (" + uniId + ") has " + res.size() + " contacts, expected 1.");
    }

    /**
     * Matches data rows by exact primary display name, which does not have to be unique. For
     * example, two contacts named "Ann Lee" with IDs 5 and 9 form two groups, so the call throws
     * instead of choosing one.
     */
    public UnifiedContact loadContactByDisplayName(String displayName) {
        String[] selectArgs = new String[]{displayName};
        Cursor cur = appContext.getContentResolver().query(LOAD_DATA_URI, LOAD_CONTACTS_PROJECTION, Data.DISPLAY_NAME_PRIMARY + "=?", selectArgs, SORT_ORDER);
        List<UnifiedContact> res = loadContactsFromCursor(cur);

        if (res.isEmpty()) {
            return null;
        }
        if (res.size() == 1) {
            return res.get(0);
        }
        throw new IllegalStateException("Display name (" + displayName + ") has " + res.size() + " contacts, expected 1.");
    }

    /**
     * A null filter on the name path loads the data rows of all contacts, limited to the MIME
     * types listed in getDataContactsCursorByNameLike.
     */
    public List<UnifiedContact> loadContactList() {
        return loadContactList(null, false);
    }

    /** General query for contacts. Null filter (without isPhone) gets all contacts.
     * Use isPhone flag to do a phone lookup, otherwise use a display name text search.
     */
    private List<UnifiedContact> loadContactList(String filter, boolean isPhone) {
        // Either cursor builder may return null, and loadContactsFromCursor treats a null cursor
        // as an empty result.
        return loadContactsFromCursor(isPhone ? getDataContactsCursorForPhone(filter) : getDataContactsCursorByNameLike(filter));
    }

    /**
     * Builds the data-row query for a name filter or a full load. The full load filters by MIME
     * type, while the filtered load takes all MIME types of the matching names.
     */
    private Cursor getDataContactsCursorByNameLike(String likeValue) {
        String selection;
        String[] selectionArgs;

        if (likeValue == null) {
            // A full load returns only rows of these seven MIME types. Each type binds to one
            // placeholder in the OR chain below, so the array and the chain must keep the same
            // count.
            selectionArgs = new String[]{
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
            };
            selection = ContactsContract.Data.MIMETYPE + "=?"
                    + " OR " + ContactsContract.Data.MIMETYPE + "=?"
                    + " OR " + ContactsContract.Data.MIMETYPE + "=?"
                    + " OR " + ContactsContract.Data.MIMETYPE + "=?"
                    + " OR " + ContactsContract.Data.MIMETYPE + "=?"
                    + " OR " + ContactsContract.Data.MIMETYPE + "=?"
                    + " OR " + ContactsContract.Data.MIMETYPE + "=?";
        } else {
            // Substring match on the primary display name. For example, "ann" becomes "%ann%" and
            // also matches "Joanna". SQLite LIKE ignores case for ASCII letters, and any % or _ in
            // the filter acts as a wildcard.
            selection = Contacts.DISPLAY_NAME_PRIMARY + " LIKE ?";
            selectionArgs = new String[]{"%" + likeValue + "%"};
        }

        return appContext.getContentResolver().query(LOAD_DATA_URI, LOAD_CONTACTS_PROJECTION, selection, selectionArgs, SORT_ORDER);
    }

    /**
     * Two-step lookup: the phone lookup finds the matching contact IDs, then one data query loads
     * every row of those contacts, not only their phone rows. An empty value or no match returns
     * null, which the loader reads as no contacts.
     */
    private Cursor getDataContactsCursorForPhone(String phoneValue) {
        if (phoneValue.isEmpty()) {
            return null;
        }

        // Uri.encode turns characters such as '+' and spaces into escapes, so the whole number
        // stays one path segment of the filter URI.
        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneValue));
        // On PhoneLookup rows the _ID column holds the contact ID, which is why these IDs are
        // compared with Data.CONTACT_ID below.
        List<String> currentContactIDs = getContactIdsFromUri(lookupUri);
        if (currentContactIDs.isEmpty() == false) {
            // Load the data rows of all contacts found by the phone lookup.
            String samePhoneWhere = Data.CONTACT_ID + " IN " + currentContactIDs.toString().replace("[", "(").replace("]", ")");
            return appContext.getContentResolver().query(LOAD_DATA_URI, LOAD_CONTACTS_PROJECTION, samePhoneWhere, null, SORT_ORDER);
        }

        return null;
    }

    /**
     * Returns the _ID column of every row in cursor order, as strings, keeping any duplicates. A
     * null cursor gives an empty list.
     */
    private ArrayList<String> getContactIdsFromUri(Uri uri) {
        // Finds the ids of the rows returned by a specific lookup URI (e.g. a phone lookup).
        final String[] PROJECTION = new String[] { ContactsContract.Data._ID };

        ArrayList<String> res = new ArrayList<String>();
        Cursor cur = appContext.getContentResolver().query(uri, PROJECTION, null, null, SORT_ORDER);

        while (cur != null && cur.moveToNext()) {
            String id = cur.getString(cur.getColumnIndex(ContactsContract.Data._ID));
            res.add(id);
        }
        if (cur != null) {cur.close();}
        return res;
    }

    /**
     * Grouping step shared by all loads. The map is keyed by CONTACT_ID and holds one
     * UnifiedContact per contact ID; inside it, one PartialContact per raw ID is created on the
     * first row seen for that ID. Each row then fills the part of that partial contact chosen by
     * its MIME type. The cursor is closed here, so callers must not reuse it.
     */
    private List<UnifiedContact> loadContactsFromCursor(Cursor cursor) {
        // Keep the order of the rows.
        LinkedHashMap<String, UnifiedContact> allContacts = new LinkedHashMap<String, UnifiedContact>();

        while (cursor != null && cursor.moveToNext()) {
            //Uni info:
            String contactId = cursor.getString(cursor.getColumnIndex(Data.CONTACT_ID));
            //Raw info:
            String rawContactId = cursor.getString(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
            // The account name is only used when a new PartialContact is created for this raw ID.
            String accountName = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_NAME));

            //Consider only unique contactIDs:
            if (allContacts.containsKey(contactId) == false) {
                // The first row with a new contact ID creates its UnifiedContact. Later rows of
                // the same ID reuse it, so rows do not have to arrive grouped.
                allContacts.put(contactId, new UnifiedContact(contactId));
            }
            UnifiedContact item = allContacts.get(contactId);

            // The lookup key comes from the first row that supplies a non-empty one.
            if (ContactUtil.isEmptyString(item.lookupKey)) {
                item.lookupKey = cursor.getString(cursor.getColumnIndex(Data.LOOKUP_KEY));
            }

            // A raw ID is created once per contact. Its account name is taken from the first row
            // seen for that raw ID.
            if (item.hasPartialContactWithRawId(rawContactId) == false) {
                PartialContact partialContact = new PartialContact(rawContactId, accountName);
                item.addPartialContact(partialContact);
            }

            PartialContact partialContact = item.getPartialContactByRawId(rawContactId);
            // The contact ID is written on every row, so the partial contact carries the ID of the
            // group it was placed in.
            partialContact.uniId = contactId;
            // The MIME type branches below write into name, note and other parts without creating
            // them, so a missing name object is treated as a broken invariant.
            if (partialContact.name == null) {
                throw new IllegalStateException("Raw contacts should have a name object by default.");
            }

            String mimetype = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));

            // Name, note, organization, event and photo rows load into the single object the
            // partial contact already holds. Phone, email and postal rows each create a new item
            // that is appended to a list, so a contact with three numbers gets three phone items.
            // Rows of any other MIME type are passed over.
            if (mimetype.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                partialContact.name.loadFromCursor(cursor);
            } else if (mimetype.equals(Note.CONTENT_ITEM_TYPE)) {
                partialContact.note.loadFromCursor(cursor);
            } else if (mimetype.equals(Organization.CONTENT_ITEM_TYPE)) {
                partialContact.organization.loadFromCursor(cursor);
            } else if (mimetype.equals(Event.CONTENT_ITEM_TYPE)) {
                partialContact.birthday.loadFromCursor(cursor);
            } else if (mimetype.equals(Photo.CONTENT_ITEM_TYPE)) {
                partialContact.avatar.loadFromCursor(cursor);
            }

            //Fill Data fields here:
            else if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
                ContactItem phone = new ContactItem(ContactItem.LabelValueType.PHONE);
                phone.loadFromCursor(cursor);
                partialContact.addPhone(phone);
            } else if (mimetype.equals(Email.CONTENT_ITEM_TYPE)) {
                ContactItem email = new ContactItem(ContactItem.LabelValueType.EMAIL);
                email.loadFromCursor(cursor);
                partialContact.addEmail(email);
            } else if (mimetype.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                ContactAddress address = new ContactAddress();
                address.loadFromCursor(cursor);
                partialContact.addAddress(address);
            }
        }
        // Closed after the loop so that an empty cursor is released too.
        if (cursor != null) {cursor.close();}
        // The list starts in first-seen order; the sort below reorders it.
        List<UnifiedContact> res = new ArrayList<UnifiedContact>(allContacts.values());
        // Case-insensitive sort by display name, so "bob" and "Alice" come out as "Alice", "bob".
        // Collections.sort is stable, so contacts with equal names keep the order in which their
        // first rows arrived.
        Collections.sort(res, new Comparator<UnifiedContact>() {
            @Override
            public int compare(UnifiedContact c1, UnifiedContact c2) {
                return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
            }
        });

        return res;
    }

    /** Load the low-res photo for a contact avatar that already has its raw and data IDs. */
    public void loadAvatarLowResPortrait(ContactAvatar avatar) {
        // Both IDs must already be set, as they are after addContact or after an update that wrote
        // a photo. Without them the method returns and leaves the avatar unchanged.
        if (ContactUtil.isEmptyString(avatar.rawContactId)) {
            return;
        }
        if (ContactUtil.isEmptyString(avatar.dataId)) {
            return;
        }

        // Photo.PHOTO is the thumbnail blob that the provider keeps in the data row itself.
        final String[] PROJECTION = new String[]{Data._ID, Data.CONTACT_ID, Data.RAW_CONTACT_ID, Photo.PHOTO};
        String whereClauseLowres = Data.MIMETYPE + "=? AND " + Data._ID + "=? AND " + Data.RAW_CONTACT_ID + "=?";
        // The arguments follow the placeholder order: MIME type, then data ID, then raw contact
        // ID.
        String[] avatarArgs = new String[]{avatar.getMimeType(), avatar.dataId, avatar.rawContactId};
        Cursor thumb = appContext.getContentResolver().query(LOAD_DATA_URI, PROJECTION, whereClauseLowres, avatarArgs, SORT_ORDER);
        if (thumb != null) {
            if (thumb.moveToNext()) {
                avatar.loadFromCursor(thumb);
                // Only the first matching row is loaded. Any further rows are counted and logged,
                // and are not read.
                int extra = 0;
                while (thumb.moveToNext()) {
                    extra++;
                }
                if (extra > 0) {
                    Log.e("cs", "Warning: " + extra + " extra photo rows, rawId=" + avatar.rawContactId);
                }
            }
            thumb.close();
        }
    }

    // ---------------------------
    // Add contacts
    //---------------------------

    private ContentProviderOperation.Builder createDataLabelValueInsertOp(String rawContactId, AbstractContactLabelData data,
            String mimeType, String labelColumn, String valueColumn, String value, List<String> secondaryValueColumns, List<String> secondaryValues) {
        // Insert builder for one labelled data row. The two secondary lists are read in parallel
        // by index, so the value list must have at least as many entries as the column list.
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(INSERT_DATA_URI);
        // A null raw ID adds a back-reference to the result of operation 0 in the same batch. This
        // only works when the raw contact insert is the first op.
        if (rawContactId == null) {
            b.withValueBackReference(Data.RAW_CONTACT_ID, 0);
        } else {
            b.withValue(Data.RAW_CONTACT_ID, rawContactId);
        }
        b.withValue(Data.MIMETYPE, mimeType);
        // Some more values, if needed
        for (int i = 0, c = secondaryValueColumns.size(); i < c; ++i) {
            b.withValue(secondaryValueColumns.get(i), secondaryValues.get(i));
        }

        // We expect to store an int.
        int labelIntValue = data.getLabelAsInt();

        // The label is stored as its integer type code, as returned by getLabelAsInt.
        b.withValue(labelColumn, labelIntValue);
        // Only the custom type 0 also writes the value string into valueColumn. For a custom label
        // "Gym" the row gets type 0 plus "Gym"; a predefined type is stored by its code alone.
        if (labelIntValue == BaseTypes.TYPE_CUSTOM) {
            // Custom label: store the type 0 together with the label text.
            b.withValue(labelColumn, BaseTypes.TYPE_CUSTOM);
            b.withValue(valueColumn, value);
        }
        return b;
    }

    /**
     * Adds a new raw contact with its data.
     * @param contact A partial contact object with the name preloaded and everything else to be added (done in separate ops).
     */
    public void addContact(PartialContact contact) throws RuntimeException {
        // Checks run in this order before any write: name validity, account lookup, then the
        // duplicate check. So an invalid name is refused even when the account is unknown.
        if (!contact.name.isValidName()) {
            throw new IllegalArgumentException("Invalid name (at least 3 chars): " + contact.getCompleteName());
        }

        // An unknown or null account name is not an error. The raw contact is then inserted with a
        // null account type and name.
        Account account = getAccountByName(contact.accountName);
        boolean isAccount = account != null;

        if (ALLOW_DELETE_DUPLICATES) {
            if (isAccount && contact.name.displayName != null) {
                // The duplicate check runs only for a known account with a non-null display name.
                // A raw contact with the same name under a different account does not block the
                // insert.
                List<PartialContact> existingRawContacts = loadRawContacts(Data.DISPLAY_NAME_PRIMARY + "=?", new String[]{contact.name.displayName});
                if (existingRawContacts.size() > 0) {
                    for (PartialContact c : existingRawContacts) {
                        // Equal name and equal account is refused with an IllegalArgumentException
                        // before any op is built.
                        if (contact.accountName.equals(c.accountName)) {
                            throw new IllegalArgumentException("Raw contact \"" + contact.name.displayName + "\" and account \"" + contact.accountName + "\" already exists. No insert.");
                        }
                    }
                }
            }
        }

        // Op positions matter: op 0 is the raw contact, op i+1 is the data item at typesToAdd
        // index i.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // For each data op add its type. After we execute the operations we'll have correct data IDs (expected).
        List<AbstractContactData> typesToAdd = new ArrayList<AbstractContactData>();

        // Raw insert:
        ContentProviderOperation.Builder rawBuilder = ContentProviderOperation.newInsert(INSERT_RAW_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, isAccount ? account.type : null)
                .withValue(RawContacts.ACCOUNT_NAME, isAccount ? contact.accountName : null);
        // Must stay first: res[0] is read as the new raw contact's URI below, and data ops built
        // with a null raw ID back-reference result 0.
        ops.add(rawBuilder.build());

        //build ops for contact name
        ContentProviderOperation.Builder valueBuilder = contact.name.createOpInsert(null);
        // The name is inserted for every new contact, so it is op 1 and typesToAdd entry 0.
        ops.add(valueBuilder.build());
        typesToAdd.add(contact.name);

        //build ops for contact note
        if (contact.note.hasData()) {
            valueBuilder = contact.note.createOpInsert(null);
            ops.add(valueBuilder.build());
            typesToAdd.add(contact.note);
        }

        //build ops for contact organization
        if (contact.organization.hasData()) {
            valueBuilder = contact.organization.createOpInsert(null);
            ops.add(valueBuilder.build());
            typesToAdd.add(contact.organization);
        }

        //build ops for contact birthday
        if (contact.birthday.hasData()) {
            valueBuilder = contact.birthday.createOpInsert(null);
            ops.add(valueBuilder.build());
            typesToAdd.add(contact.birthday);
        }

        // We need this in order to reload the new photo after we have its data ID (from applyBatch results).
        boolean hasAvatar = false;
        // Only the avatar sets hasAvatar, which later triggers the thumbnail reload.
        if (contact.hasAvatarToWrite()) {
            if (ContactUtil.DEBUG_PORTRAIT) {
                Log.e("cs", "INSERT: adding high-res and thumbnail image.");
            }
            valueBuilder = contact.avatar.createOpInsert(null);
            ops.add(valueBuilder.build());
            typesToAdd.add(contact.avatar);
            hasAvatar = true;
        }

        valueBuilder.withYieldAllowed(true);

        //----phone-----
        for (ContactItem item : contact.getPhoneList()) {
            ContentProviderOperation.Builder b = item.createOpInsert(null);
            ops.add(b.build());
            typesToAdd.add(item);
        }

        //----email-----
        for (ContactItem item : contact.getEmailList()) {
            ContentProviderOperation.Builder b = item.createOpInsert(null);
            ops.add(b.build());
            typesToAdd.add(item);
        }

        //----address-----
        for (ContactAddress item : contact.getAddressList()) {
            ContentProviderOperation.Builder b = item.createOpInsert(null);
            ops.add(b.build());
            typesToAdd.add(item);
        }

        try {
            // Every failure, including the IllegalStateExceptions thrown further down in this try,
            // leaves the method wrapped in a RuntimeException.
            ContentProviderResult[] res = appContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            Uri insertedRaw = res[0].uri;
            Uri last = res[1].uri;

            // parseId reads the trailing numeric segment of the inserted row's URI.
            long rawId = ContentUris.parseId(insertedRaw);
            contact.rawId = String.valueOf(rawId);

            int resultLength = res.length;
            int addDataLength = typesToAdd.size();
            // For example, a name plus two phones gives three typesToAdd entries and four results;
            // the first phone (entry 1) gets its ID from res[2]. If the counts differ, only a log
            // line is written and the data objects keep no IDs.
            if (resultLength == addDataLength + 1) {
                // Read all the new data IDs.
                for (int i = 0; i < addDataLength; ++i) {
                    int id = i + 1; // operation ID to retrieve the result uri
                    long dataId = ContentUris.parseId(res[id].uri);
                    AbstractContactData data = typesToAdd.get(i);
                    data.rawContactId = String.valueOf(rawId);
                    data.dataId = String.valueOf(dataId);
                }
            } else {
                Log.e("cs", "Add ops=" + resultLength + ", but add data=" + addDataLength);
            }

            // After add, load the DB info made by the change (uni id, display name).
            List<PartialContact> goodOnlyList = loadRawContacts(RawContacts._ID + "=?", new String[]{String.valueOf(rawId)});
            // Reads back the raw row to learn the contact ID the provider placed it under and the
            // display name the provider stored. Any count other than one raw row is an error.
            if (1 == goodOnlyList.size()) {
                contact.uniId = goodOnlyList.get(0).uniId;
                contact.name.displayName = goodOnlyList.get(0).name.displayName;
                if (contact.name.displayName == null) {
                    throw new IllegalStateException("Unable to load display name after add.");
                }
            } else {
                throw new IllegalStateException("Expected 1 raw contact (" + rawId + "), but got " + goodOnlyList.size());
            }

            // The thumbnail query needs the new photo's data ID, which is only known after the ID
            // mapping above.
            if (hasAvatar) {
                // Refresh the thumbnail created by the provider.
                loadAvatarLowResPortrait(contact.avatar);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------
    // Update contacts
    //---------------------------

    /** Updates a unified contact - updates loaded raw contacts and adds new ones. */
    public void updateContact(UnifiedContact contact) {
        // Runs before any write, so the loaded/new split and the change checks below see the
        // harmonized data.
        contact.harmonizeBeforeUpdate();

        for (PartialContact pContact : contact.partialContacts.values()) {
            // Partial contacts that were never loaded go through addContact. That means the
            // duplicate-name check applies, and it can throw partway through the loop after
            // earlier partial contacts have already been written.
            if (pContact.isLoaded() == false) {
                // This is a new raw contact, which should be added as a whole.
                addContact(pContact);
            } else {
                updatePartialContact(pContact);
            }

        }

        // The name is broadcast only after every partial contact has been written, and only when
        // isNameChanged reports a change.
        if (contact.isNameChanged()) {
            updateContactName(contact);
        }
    }

    /**
     * Update a partial contact &mdash; a single batch with an op for each changed data item.
     * NOTE: Does NOT update name! Use updateContactName for the unified name change.
     * @param contact A partial contact to be updated.
     */
    private void updatePartialContact(PartialContact contact) {
        // Both IDs are needed: the raw ID for the per-item ops, and the contact ID to mark the
        // object as stored.
        if (contact.uniId == null) {
            throw new IllegalArgumentException("Need a uni id.");
        }
        if (contact.rawId == null) {
            throw new IllegalArgumentException("Need a raw id.");
        }

        // writeOps and typesToUpdate are parallel: result i of the batch belongs to typesToUpdate
        // entry i.
        ArrayList<ContentProviderOperation> writeOps = new ArrayList<ContentProviderOperation>();
        List<AbstractContactData> typesToUpdate = new ArrayList<AbstractContactData>();

        // The as-loaded snapshot is the baseline. A part that equals its snapshot produces no op.
        PartialContact asLoaded = contact.getContactAsLoaded();

        if (contact.note.equals(asLoaded.note) == false) {
            // A null builder means the change needs no provider op, so nothing is added to either
            // list.
            ContentProviderOperation.Builder b = contact.note.createOpInsertUpdateDelete(contact.rawId, asLoaded.note);
            if (b != null) {
                writeOps.add(b.build());
                typesToUpdate.add(contact.note);
            }
        }

        // add organization
        if (contact.organization.equals(asLoaded.organization) == false) {
            ContentProviderOperation.Builder b = contact.organization.createOpInsertUpdateDelete(contact.rawId, asLoaded.organization);
            if (b != null) {
                writeOps.add(b.build());
                typesToUpdate.add(contact.organization);
            }
        }

        // add the birthday
        if (contact.birthday.equals(asLoaded.birthday) == false) {
            ContentProviderOperation.Builder b = contact.birthday.createOpInsertUpdateDelete(contact.rawId, asLoaded.birthday);
            if (b != null) {
                writeOps.add(b.build());
                typesToUpdate.add(contact.birthday);
            }
        }

        boolean hasAvatarChanged = false;
        if (contact.avatar.equals(asLoaded.avatar) == false) {
            hasAvatarChanged = true;
        }
        if (ContactUtil.DEBUG_PORTRAIT) {
            Log.e("cs", "CS update portrait=" + hasAvatarChanged + ", rawId=" + contact.rawId);
        }

        // The thumbnail needs to be reloaded only if a photo op is written.
        boolean isAvatarWritten = false;
        if (hasAvatarChanged) {
            ContentProviderOperation.Builder b = contact.avatar.createOpInsertUpdateDelete(contact.rawId, asLoaded.avatar);
            if (b != null) {
                writeOps.add(b.build());
                typesToUpdate.add(contact.avatar);
                isAvatarWritten = true;
            }
        }

        // typesToUpdate is handed to the list helper so it can be kept aligned with the ops the
        // helper returns. Phones, emails and addresses are compared in that order.
        writeOps.addAll(contact.createOpLabelItemInsertUpdateDelete(contact.getPhoneList(), asLoaded.getPhoneList(), typesToUpdate));

        writeOps.addAll(contact.createOpLabelItemInsertUpdateDelete(contact.getEmailList(), asLoaded.getEmailList(), typesToUpdate));

        writeOps.addAll(contact.createOpLabelItemInsertUpdateDelete(contact.getAddressList(), asLoaded.getAddressList(), typesToUpdate));

        // When nothing changed, no batch is sent and the IDs stay as they are.
        if (writeOps.isEmpty()) {
            return;
        }

        try {
            ContentProviderResult[] res = appContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, writeOps);
            int resultLength = res.length;
            int addDataLength = typesToUpdate.size();
            // If the counts differ, only a log line is written and no IDs are touched.
            if (resultLength == addDataLength) {
                for (int i = 0; i < resultLength; ++i) {
                    AbstractContactData data = typesToUpdate.get(i);
                    if (data.isFresh()) {
                        // Inserted data: remember its new data ID.
                        long dataId = ContentUris.parseId(res[i].uri);
                        // A fresh item was inserted, so its result URI carries the new data ID.
                        // For example, ".../data/812" gives "812".
                        data.rawContactId = contact.rawId;
                        data.dataId = String.valueOf(dataId);
                    } else if (data.isMarkedForDeletion()) {
                        // Removing means clearing the data ID and the raw contact ID for this type object.
                        data.rawContactId = null;
                        // Items updated in place keep their IDs, so only inserts and deletions
                        // change the bookkeeping.
                        data.dataId = null;
                    }
                }
            } else {
                Log.e("cs", "Update ops=" + resultLength + ", but update data=" + addDataLength);
            }

            if (ContactUtil.DEBUG_PORTRAIT) {
                Log.e("cs", "CS reload low-res portrait=" + isAvatarWritten + ", rawId=" + contact.rawId);
            }
            if (isAvatarWritten) {
                loadAvatarLowResPortrait(contact.avatar);
            }
        } catch (RuntimeException e) {
            // Runtime exceptions pass through as they are; only checked batch exceptions are
            // wrapped.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Broadcast a new name through its unified contact to all raw contacts.
     * @param contact Unified contact with a changed unified name.
     */
    public void updateContactName(UnifiedContact contact) {
        // Needs the contact ID because the update selects every name row under that contact,
        // across all its raw contacts.
        if (contact.uniId == null) {
            throw new IllegalArgumentException("Need a uni id.");
        }

        ContactName nameToBroadcast = contact.getUnifiedName();

        ArrayList<ContentProviderOperation> writeOps = new ArrayList<ContentProviderOperation>();
        // A single update op: each raw contact's name row under this contact ID receives the same
        // values.
        ContentProviderOperation.Builder nameOp = ContentProviderOperation.newUpdate(UPDATE_DATA_URI)
                .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                        new String[] { contact.uniId, nameToBroadcast.getMimeType() });

        List<String> types = nameToBroadcast.getValueTypes();
        List<String> values = nameToBroadcast.getValues();
        // The value types and values are parallel lists, giving one column/value pair per index.
        for (int k = 0, c = types.size(); k < c; ++k) {
            nameOp.withValue(types.get(k), values.get(k));
        }
        writeOps.add(nameOp.build());

        try {
            appContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, writeOps);
            // Reading back right after the batch keeps each partial contact's name equal to what
            // the provider stored.
            reloadContactName(contact);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Re-reads the name rows of one contact and loads each into the partial contact with the same
     * raw ID. A row under another contact ID, or for a raw ID the object does not hold, throws
     * IllegalStateException.
     */
    public void reloadContactName(UnifiedContact toUpdate) {
        if (toUpdate.uniId == null) {
            throw new IllegalArgumentException("Need a uni id.");
        }
        ContactName n = toUpdate.getUnifiedName();
        Cursor cur = appContext.getContentResolver().query(LOAD_DATA_URI, LOAD_CONTACTS_PROJECTION, Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{toUpdate.uniId, n.getMimeType()}, SORT_ORDER);
        while (cur.moveToNext()) {
            String contactId = cur.getString(cur.getColumnIndex(Data.CONTACT_ID));
            String rawContactId = cur.getString(cur.getColumnIndex(Data.RAW_CONTACT_ID));

            if (ContactUtil.isEqualString(toUpdate.uniId, contactId) == false) {
                throw new IllegalStateException("Reload naming failed: old uniId=" + toUpdate.uniId + " changed to " + contactId);
            }
            PartialContact contact = toUpdate.getPartialContactByRawId(rawContactId);
            if (contact == null) {
                throw new IllegalStateException("Reload naming failed: no raw contact " + rawContactId + ", only have " + toUpdate.getRawContactIds().toString());
            }

            contact.name.loadFromCursor(cur);
        }
        cur.close();
    }

    /**
     * Two ops in one batch, both selected by contact ID: the display name on every name data row,
     * and the primary display name on every raw row. Nothing is reloaded into memory afterwards.
     */
    public void updateContactDisplayName(String contactId, String displayName) {
        if (contactId == null) {
            throw new IllegalArgumentException("Need a uni id.");
        }

        ArrayList<ContentProviderOperation> writeOps = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder nameOp = ContentProviderOperation.newUpdate(UPDATE_DATA_URI)
                .withSelection(
                        Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                        new String[]{contactId, StructuredName.CONTENT_ITEM_TYPE});
        nameOp.withValue(StructuredName.DISPLAY_NAME, displayName);
        writeOps.add(nameOp.build());

        ContentProviderOperation.Builder displayOp = ContentProviderOperation.newUpdate(UPDATE_RAW_URI)
                .withSelection(RawContacts.CONTACT_ID + "=?", new String[]{contactId});
        displayOp.withValue(RawContacts.DISPLAY_NAME_PRIMARY, displayName);
        writeOps.add(displayOp.build());

        try {
            appContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, writeOps);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Build a delete operation for a labelled data row of a raw contact.
     * The row is matched by raw contact ID, mime type and label type; for a custom label (type 0)
     * also by the label value, and by every secondary value whose column is not null.
     */
    @SuppressWarnings("unused")
    private ContentProviderOperation.Builder createDataLabelValueDeleteOp(String rawContactId, AbstractContactLabelData data, String mimeType,
            String labelColumn, String valueColumn,
            String value, List<String> secondaryValueColumns, List<String> secondaryValues) {
        // Arguments are added in the same order as their placeholders, because the selection binds
        // them by position.
        ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(DELETE_DATA_URI);

        int labelIntValue = data.getLabelAsInt();
        // The count comes from the value list, so the column list must be at least as long.
        int labelCount = secondaryValues.size();

        String where;
        List<String> args = new ArrayList<String>();
        {
            args.add(rawContactId);
            args.add(mimeType);

            where = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND "
                    + labelColumn + "=?";
            // The label is compared as the decimal string of its integer type code.
            args.add(String.valueOf(labelIntValue));

            // custom label - the string value is used to identify the record
            if (labelIntValue == BaseTypes.TYPE_CUSTOM) {
                where += " AND " + valueColumn + "=?";
                args.add(value);
            }

            // A null column skips its placeholder and its value together, so the arguments stay
            // aligned. For example, columns [X, null] with a type-2 label give "raw_contact_id=?
            // AND mimetype=? AND label=? AND X=?" with four arguments.
            for (int i = 0; i < labelCount; ++i) {
                if (secondaryValueColumns.get(i) != null) {
                    where += " AND " + secondaryValueColumns.get(i) + "=?";
                    args.add(secondaryValues.get(i));
                }
            }
        }
        b.withSelection(where, ContactUtil.stringListToArray(args));
        return b;
    }

    // ---------------------------
    // Delete
    //---------------------------

    /**
     * Deletes all raw contacts of the given unified contact.
     * @param user
     */
    public void deleteContact(UnifiedContact user) {
        // The delete selects by the unified ID, or else by the raw IDs, so a contact with neither
        // raw IDs nor a unified ID is refused.
        List<String> rawContactIds = user.getRawContactIds() ;
        // A contact with neither raw IDs nor a contact ID cannot be selected and is refused.
        if (rawContactIds.isEmpty()) {
            if (user.uniId == null) {
                throw new IllegalArgumentException("Contact to be deleted has no identifier.");
            }
            rawContactIds.add(user.uniId);
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // All raw contacts under the unified ID go in one op, else one op per raw ID.
        if (user.uniId != null) {
            // With a contact ID, one op removes every raw contact under it, including raw contacts
            // the object never loaded.
            ops.add(ContentProviderOperation.newDelete(DELETE_RAW_URI).withSelection(RawContacts.CONTACT_ID + "=?", new String[]{user.uniId}).build());
        } else {
            // Without a contact ID, one op is built per raw ID, all in one batch.
            for (String rawContactId : rawContactIds) {
                ops.add(ContentProviderOperation.newDelete(DELETE_RAW_URI).withSelection(RawContacts._ID + "=?", new String[]{rawContactId}).build());
            }
        }
        try {
            appContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Deletes a SINGLE raw contact and its data by its raw ID.
     * @param rawContactId
     */
    public void deleteRawContactByRawId(String rawContactId) {
        // Data rows are removed first, then the raw row, in one batch. A raw ID that matches
        // nothing deletes nothing.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(DELETE_DATA_URI).withSelection(RawContacts.Data.RAW_CONTACT_ID + "=?", new String[]{rawContactId}).build());
        ops.add(ContentProviderOperation.newDelete(DELETE_RAW_URI).withSelection(RawContacts._ID + "=?", new String[]{rawContactId}).build());

        try {
            appContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes by exact display name in the data, raw and contact tables. Every contact sharing
     * that name is removed, not only the one passed in; two contacts named "Ann Lee" both go.
     */
    public void deleteContactByDisplayName(UnifiedContact user) {
        String contactName = user.getDisplayName();
        if (contactName == null) {
            throw new IllegalArgumentException("Contact " + user.uniId + " must have a display name.");
        }
        String[] selectionArgs = new String[]{contactName};
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(DELETE_DATA_URI).withSelection(ContactsContract.Data.DISPLAY_NAME_PRIMARY + "=?", selectionArgs).build());
        ops.add(ContentProviderOperation.newDelete(DELETE_RAW_URI).withSelection(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + "=?", selectionArgs).build());
        ops.add(ContentProviderOperation.newDelete(DELETE_UNI_URI).withSelection(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + "=?", selectionArgs).build());

        try {
            appContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Deletes all contacts and logs whatever rows remain afterwards. */
    public void purgeContactDB() {
        // Unfiltered deletes on all three tables through the sync-adapter URIs remove every
        // contact on the device.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(DELETE_UNI_URI).build());
        ops.add(ContentProviderOperation.newDelete(DELETE_RAW_URI).build());
        ops.add(ContentProviderOperation.newDelete(DELETE_DATA_URI).build());
        try {
            appContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The three queries after the purge log, at error level under the "cs" tag, any data, raw
        // and contact rows still present.
        Cursor cur = appContext.getContentResolver().query(LOAD_DATA_URI, LOAD_DATA_PROJECTION, null, null, null);
        while (cur != null && cur.moveToNext()) {
            String id = cur.getString(cur.getColumnIndex(Data._ID));
            Log.e("cs", "Resilient DATA: " + id + ", raw " + cur.getString(cur.getColumnIndex(Data.RAW_CONTACT_ID)) +
                    ", (uni " + cur.getString(cur.getColumnIndex(Data.CONTACT_ID)) + "), " + cur.getString(cur.getColumnIndex(Data.DATA1)));
        }
        if (cur != null) {
            cur.close();
        }

        cur = appContext.getContentResolver().query(
                LOAD_RAW_URI,
                LOAD_RAW_PROJECTION,
                null,
                null,
                null);

        while (cur != null && cur.moveToNext()) {
            String id = cur.getString(cur.getColumnIndex(RawContacts._ID));
            Log.e("cs", "Resilient RAW: " + id + ", " + cur.getString(cur.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY)) +
                    ", (" + cur.getString(cur.getColumnIndex(RawContacts.CONTACT_ID)) + "), " + cur.getString(cur.getColumnIndex(RawContacts.ACCOUNT_NAME)));
        }
        if (cur != null) {
            cur.close();
        }

        cur = appContext.getContentResolver().query(
                LOAD_UNI_URI,
                LOAD_UNI_PROJECTION,
                null,
                null,
                null);

        while (cur != null && cur.moveToNext()) {
            String id = cur.getString(cur.getColumnIndex(Contacts._ID));
            Log.e("cs", "Resilient UNI: " + id + ", " + cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME_PRIMARY)));
        }
        if (cur != null) {
            cur.close();
        }
    }

    /**
     * A result whose text contains "count=" is logged as it is; any other result is logged by its
     * URI.
     */
    private void debugOpsResult(String string, ContentProviderResult[] res) {
        Log.e("cs", "-------- ops: " + string + " (" + res.length + " results) --------");
        for (int i = 0; i < res.length; ++i) {
            String asText = res[i].toString();
            if (asText.contains("count=") == false) {
                asText = res[i].uri.toString();
            }
            Log.e("cs", "  " + i + ": " + asText);
        }
    }

    // -------------------------------
    // Joining of contacts in android:
    // -------------------------------
    private void joinIntoExistingContact(long existingContactId, long rawContactIdToJoin) {

        // keep the given raw contact together with every raw contact of the existing contact
        List<Long> rawContactIds = new ArrayList<Long>();
        // The contact ID is a long concatenated into the selection, so no arguments are bound. An
        // unknown ID gives an empty list, and then an empty batch.
        Cursor cursor = appContext.getContentResolver().query(
                RawContacts.CONTENT_URI,
                new String[]{RawContacts._ID},
                RawContacts.CONTACT_ID + "="
                        + existingContactId, null, null);

        while (cursor != null && cursor.moveToNext()) {
            rawContactIds.add(cursor.getLong(0));
        }

        if (cursor != null) {
            cursor.close();
        }



        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (Long l : rawContactIds) {

            // One keep-together exception per pair joins the given raw contact with each raw
            // contact already under the target contact.
            ops.add(ContentProviderOperation
                    .newUpdate(AggregationExceptions.CONTENT_URI)
                    .withValue(
                            AggregationExceptions.TYPE,
                            AggregationExceptions.TYPE_KEEP_TOGETHER)
                    .withValue(
                            AggregationExceptions.RAW_CONTACT_ID1,
                            rawContactIdToJoin)
                    .withValue(
                            AggregationExceptions.RAW_CONTACT_ID2,
                            l).build());
        }

        try {
            appContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message is kept in the new RuntimeException; the stack trace is printed
            // just above.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Returns the partial contact for the account if one exists. Otherwise it copies the largest
     * partial contact for the account, inserts it with addContact (which fills in its raw and
     * contact IDs), then attaches it to the unified contact. addContact's duplicate check can
     * still throw here. An empty or null account name is refused.
     */
    public PartialContact getOrCreateRawContactByAccountName(UnifiedContact uniContact, String accountName) {
        if (ContactUtil.isEmptyString(accountName)) {
            throw new IllegalArgumentException("Not getting raw contact without account name");
        }
        PartialContact part = uniContact.getPartialContactByAccount(accountName);
        if (part == null) {
            PartialContact biggest = uniContact.getBiggestPartialContact();
            part = biggest.copyForNewAccount(accountName);
            addContact(part);
            uniContact.addPartialContact(part);
        }
        return part;
    }


}
