package net.sf.jaltator;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract representation of contact data which can be provided by one or more
 * data field. This class provides some basic implementations of public API method.<br/>
 * 
 * Concrete classes are responsible for providing the mime type, the value fields
 * and their column names.
 */
public abstract class AbstractContactData {
    
    /**
     * <code>_id</code> of the entry in the <code>Data</code> table, <code>null</code>
     * if the entry does not exist in the data table yet.
     */
    public String dataId;
    
    /**
     * <code>raw_contact_id</code> of the entry, <code>null</code> if the entry
     * does not belong to a raw contact yet.
     */
    public String rawContactId;
    
    // -----------------------------------------------------------------------
    // URIs used to store, load, update or delete data.
    // -----------------------------------------------------------------------
    
    public static final Uri DELETE_UNI_URI = ContactsContract.Contacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    /**
     * Both DELETE URIs carry the sync adapter flag, so the provider removes rows at once instead
     * of only flagging them as deleted for a later sync.
     */
    public static final Uri DELETE_RAW_URI = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    public static final Uri DELETE_DATA_URI = ContactsContract.Data.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    
    /**
     * Load, insert and update URIs carry no sync adapter flag.
     */
    public static final Uri LOAD_UNI_URI = ContactsContract.Contacts.CONTENT_URI;
    public static final Uri LOAD_RAW_URI = ContactsContract.RawContacts.CONTENT_URI;
    public static final Uri LOAD_DATA_URI = ContactsContract.Data.CONTENT_URI;
    
    public static final Uri INSERT_UNI_URI = ContactsContract.Contacts.CONTENT_URI;
    public static final Uri INSERT_RAW_URI = ContactsContract.RawContacts.CONTENT_URI;
    public static final Uri INSERT_DATA_URI = ContactsContract.Data.CONTENT_URI;
    
    public static final Uri UPDATE_UNI_URI = ContactsContract.Contacts.CONTENT_URI;
    public static final Uri UPDATE_RAW_URI = ContactsContract.RawContacts.CONTENT_URI;
    public static final Uri UPDATE_DATA_URI = ContactsContract.Data.CONTENT_URI;
    
    @Override
    public boolean equals(Object o) {
        // Equality covers only the value fields (and the label in subclasses), never dataId or
        // rawContactId. A null argument fails the instanceof test and yields false.
        return o instanceof AbstractContactData && hasEqualValuesTo((AbstractContactData)o);
    }
    
    // -------------------------------------------------------------------
    // The following method reads, stores and updates data in the contact data provider
    // -------------------------------------------------------------------
    
    /**
     * Creates a ContentProviderOperation.Builder to __insert__ this data.
     * @param rawContactId raw contact id to insert into, or <code>null</code> to use
     *                     the result of the first operation as back reference
     */
    public ContentProviderOperation.Builder createOpInsert(String rawContactId) {
        String stringMimetype = getMimeType();
        List<String> values = getValues();
        List<String> valueTypes = getValueTypes();
        
        ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(INSERT_DATA_URI);
        // With no raw contact id, the row points to the id produced by the operation at index 0 of
        // the same batch. That operation must therefore insert the raw contact.
        if (rawContactId == null) {
            // RAW_CONTACT_ID and MIMETYPE are shared Data columns, so the StructuredName constants
            // serve every data kind.
            op.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
        } else {
            op.withValue(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactId);
        }
        op.withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, stringMimetype);
        
        // The loop is bounded by getValueTypes(), so getValues() must return at least as many
        // entries, in the same order.
        for (int i = 0, l = valueTypes.size(); i < l; ++i) {
            String value = values.get(i);
            // Null values are left out, so the column is not set at all on insert.
            if (value != null) {
                op.withValue(valueTypes.get(i), value);
            }
        }
        return op;
    }
    
    /**
     * Creates a ContentProviderOperation.Builder to __update__ this data.
     */
    public ContentProviderOperation.Builder createOpUpdate() {
        // Only rows that already exist can be updated, which requires a dataId.
        if (dataId == null) {
            throw new IllegalStateException("Must have dataId to update a token.");
        }
        List<String> values = getValues();
        List<String> valueTypes = getValueTypes();
        
        ContentProviderOperation.Builder op =  ContentProviderOperation.newUpdate(UPDATE_DATA_URI)
                .withSelection(ContactsContract.Data._ID + "=?", new String[]{dataId});
    
        // Unlike insert, null values are written too, so a field cleared in memory is cleared in
        // the database.
        for (int i = 0, l = valueTypes.size(); i < l; ++i) {
            String value = values.get(i);
            op.withValue(valueTypes.get(i), value);
        }
        return op;
    }
    
    /**
     * Creates a ContentProviderOperation.Builder to __delete__ this data.
     */
    public ContentProviderOperation.Builder createOpDelete() {
        // Only rows that already exist can be deleted, which requires a dataId.
        if (dataId == null) {
            throw new IllegalStateException("Must have dataId to delete a token.");
        }
    
        return ContentProviderOperation.newDelete(DELETE_DATA_URI)
            .withSelection(
                ContactsContract.Data._ID + "=?",
                new String[]{dataId}
        );
    }

    /**
     * Creates a ContentProviderOperation.Builder to __create__, __update__ or __delete__ this
     * data, dependent on the state of dataId and the equality with the compareData.
     */
    public ContentProviderOperation.Builder createOpInsertUpdateDelete(String rawContactId, AbstractContactData compareData) {
        // Outcomes: no data and an existing row means delete; no data and no row means nothing;
        // data and no row means insert; data and a row that differs from compareData means update;
        // otherwise nothing. A null compareData always leads to an update.
        boolean hasData = hasData();
        
        if (!hasData) {
            return dataId != null ? createOpDelete() : null;
        }
        
        if (dataId == null) {
            return createOpInsert(rawContactId);
        }
        
        if (!equals(compareData)) {
            return createOpUpdate();
        }
        return null;
    }
    
    /**
     * A list of all values used in this class. The item type has to match the order specified 
     * in {@link AbstractContactData#getValueTypes()}.
     */
    public abstract List<String> getValues();

    /**
     * Returns the value names as they are used in the Contact DB.
     * @see AbstractContactData#getValues()
     */
    public abstract List<String> getValueTypes();
    
    /**
     * Loads dataId and rawContactId from the cursor and returns the values of the
     * columns named by {@link AbstractContactData#getValueTypes()}, in the same order.
     */
    public List<String> loadValuesFromCursor(Cursor cursor) {
        // The cursor must contain _id, raw_contact_id and every column named by getValueTypes().
        this.dataId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID));
        this.rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
        
        List<String> types = getValueTypes();
        List<String> values = new ArrayList<String>();
        for (String field : types) {
            values.add(cursor.getString(cursor.getColumnIndex(field)));
        }
        return values;
    }

    /**
     * Reads data from cursor into corresponding fields.
     */
    public abstract void loadFromCursor(Cursor cursor);
    
    /**
     * Returns the mime type for the specific data entry:
     */
    public abstract String getMimeType();
    
    /**
     * Returns whether the AbstractContactData object might be stored under another account
     * as the own raw contact entry. <code>true</code> is the default. If some raw contact entry 
     * is only valid for the own account, this method must be overwritten.
     */
    public boolean isAccountChangePossible() {
        return true;
    }

    /**
     * Copies the values dataId, rawContactId from the given objects.  
     * Overwrites values only, if they are real ids. 
     */
    public void copyFrom(AbstractContactData data) {
        // Ids are only ever overwritten by real ones, so copying from a fresh object keeps this
        // object's ids.
        if (ContactUtil.isRealId(data.dataId)) {
            dataId = data.dataId;
        }
        if (ContactUtil.isRealId(data.rawContactId)) {
            rawContactId = data.rawContactId;
        }
    }
    
    /**
     * Returns number of value fields which contain text.
     */
    public int getDataCount() {
        int count = 0;
        for (String value : getValues()) {
            // A value counts only if ContactUtil does not treat it as empty.
            if (!ContactUtil.isEmptyString(value)) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * Returns true, if at least one value field contains a text. 
     */
    public boolean hasData() {
        for (String value : getValues()) {
            if (!ContactUtil.isEmptyString(value)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true, if both objects have the same data in all value fields.
     */
    public boolean hasEqualValuesTo(AbstractContactData data) {
        return ContactUtil.isEqualStringList(getValues(), data.getValues());
    }

    /**
     * Returns the first equal data entry in the list, if available, <code>null</code> otherwise.
     * Other fields do not have to be equal.
     * 
     * @param list of elements to search in
     */
    public AbstractContactData findItemByValuesFrom(List<? extends AbstractContactData> list) {
        List<String> values = getValues();
        
        // The list is searched in order, and the first entry with equal values wins even when
        // others also match.
        for (AbstractContactData entry : list) {
            if (ContactUtil.isEqualStringList(values, entry.getValues())) {
                return entry;
            }
        }
    
        return null;
    }
    
    /**
     * Returns the first list entry with the same dataId, null otherwise.
     * All other fields can be different.
     * 
     * @param list of elements to search in
     * @return first element with same data contact id, or null
     */
    public AbstractContactData findItemByDataId(List<? extends AbstractContactData> list) {
        for (AbstractContactData entry : list) {
            if (ContactUtil.isEqualString(dataId, entry.dataId)) {
                return entry;
            }
        }
    
        return null;
    }
    
    /**
     * Checks whether the AbstractContactData resp. its subclasses is already loaded
     * with database information. The data id and the raw id must not be <code>null</code>.
     */
    public boolean isLoaded() {
        // An object holding only one of the two ids is neither loaded nor fresh.
        return dataId != null && rawContactId != null;
    }
    
    /**
     * Checks whether the AbstractContactData resp. its subclasses is 
     * not created from the database, but is currently new. The data id 
     * and the raw id must be <code>null</code>.
     */
    public boolean isFresh() {
        return dataId == null && rawContactId == null;
    }
    
    /**
     * Marks the AbstractContactData for deletion. This does not delete the object directly
     * but marks the object for deletion when storing the data. Overriding the deletion mark
     * is possible before storing the contact by setting some real values.
     */
    public void markForDeletion() {
        // The blank instance comes from the class's public no-arg constructor; if that fails, the
        // object is logged and left unchanged.
        final AbstractContactData blankBackup;
        try {
            blankBackup = getClass().newInstance();
        } catch (Exception e) {
            Log.e("cs", "Unable to delete " + this.toString());
            return;
        }
        // The blank object's null ids are skipped by copyFrom, so the ids survive while subclass
        // overrides clear values and label. Afterwards isMarkedForDeletion() is true for a loaded
        // object, and createOpInsertUpdateDelete returns a delete.
        copyFrom(blankBackup); // use helper object to clear all data even extra fields
    }

    /**
     * Checks whether the AbstractContactData resp. its subclasses is marked for deletion
     * (see {@link AbstractContactData#markForDeletion()}).
     */
    public boolean isMarkedForDeletion() {
        // Loaded with no values left is exactly the state that markForDeletion() produces.
        return isLoaded() && !hasData();
    }
    
    /**
     * Removes all elements with a specific dataId from the given list.
     */
    public static void removeFromListByDataId(List<? extends AbstractContactData> list, String dataId) {        
        // Iterating backwards means a removal never shifts an index still to be visited.
        for (int i = list.size() - 1; i >= 0; --i) {
            if (ContactUtil.isEqualString(dataId, list.get(i).dataId)) {
                list.remove(i);
            }
        }
    }
}
