package net.sf.jaltator;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.BaseTypes;

import java.util.List;

/**
 * Abstract representation of contact data which can be provided by one or more
 * data field <b>and</b> a label. This class provides some basic implementations
 * of the public API method.<br/>
 * 
 * Concrete classes are responsible for providing the label column names and the
 * conversion between label text and label int value.
 */
public abstract class AbstractContactLabelData extends AbstractContactData {
    
    /**
     * Mandatory (database) identifier of label.
     */
    public String label;

    /**
     * Leaves label null; markForDeletion() relies on this constructor via newInstance().
     */
    public AbstractContactLabelData() {
    }
    public AbstractContactLabelData(String label) {
        // Only the labelled constructor enforces a non-empty label.
        if (ContactUtil.isEmptyString(label)) {
            throw new IllegalArgumentException(
                    "Label must not be empty."
            );
        }
        this.label = label;
    }

    /**
     * Creates a ContentProviderOperation.Builder to __insert__ this data.
     * @param rawContactId raw contact id to insert into, or <code>null</code> to use
     *                     the result of the first operation as back reference
     */
    @Override
    public ContentProviderOperation.Builder createOpInsert(String rawContactId) {
        return addOpLabelValues(super.createOpInsert(rawContactId));
    }
    
    /**
     * Creates a ContentProviderOperation.Builder to __update__ this data.
     */
    @Override
    public ContentProviderOperation.Builder createOpUpdate() {
        return addOpLabelValues(super.createOpUpdate());
    }
    
    /**
     * Adds the internal or custom label to operation.
     * @param op already defined create or update operation on the data URI
     * @return the modified op with additional label values
     */
    private ContentProviderOperation.Builder addOpLabelValues(ContentProviderOperation.Builder op) {
        // Zero stands for a custom label; any other value is a predefined type.
        int intType = getLabelAsInt();
        String intTypeString = getItemType();
        String labelString = getLabelType();
        
        // either an int value has to be set and the label string set to null
        // or it is a user defined type which must be set to 'custom' and label string holds the text
        if (intType == BaseTypes.TYPE_CUSTOM) {
           // custom label set
           op.withValue(intTypeString, BaseTypes.TYPE_CUSTOM);
           // A custom label stores type 0 and keeps its text in the label column.
           op.withValue(labelString, this.label);
        } else {
            op.withValue(intTypeString, intType);
            // Writing null explicitly clears custom text left over from an earlier custom label
            // when the row is updated.
            op.withValue(labelString, null);
        }
        return op;
    }
    
    /**
     * Reads the label value from the cursor.<br/>
     * 
     * Call this method after the
     * {@link AbstractContactData#loadFromCursor(Cursor)} method invocation,
     * because the value of label is overwritten here.
     * 
     * @see AbstractContactData#loadFromCursor(Cursor)
     */
    public void loadLabelFromCursor(Cursor cursor) {
        // A non-null custom label column takes precedence. Otherwise the int type is mapped back,
        // and the label stays null if getLabelFromInt knows no text for it.
        this.label = cursor.getString(cursor.getColumnIndex(getLabelType()));
        if (this.label == null) {
            this.label = getLabelFromInt(cursor.getInt(cursor.getColumnIndex(getItemType())));
        }
    }
    
    /**
     * Provides a list of possible labels for user selection.
     */
    public abstract List<String> getLabelList();
    
    /**
     * Returns the data item type (value) for this data field. Must not be
     * <code>null</code>.
     */
    public abstract String getItemType();
    
    /**
     * Returns the label type (custom value) for this data field. Must not be
     * <code>null</code>.
     */
    public abstract String getLabelType();

    /**
     * Returns the label int value (either from the concrete list above,
     * or custom 0).
     */
    public abstract int getLabelAsInt();
    
    /**
     * Converts int value (as used in database) back to the corresponding
     * text label (dependent on the int value of e.g. {@link #getLabelAsInt()}).
     */
    public abstract String getLabelFromInt(int intValue);

    @Override
    public void copyFrom(AbstractContactData data) {
        super.copyFrom(data);
        // data must be an AbstractContactLabelData, or the cast throws ClassCastException. The
        // label is copied even when it is null, so a blank source clears it.
        this.label = ((AbstractContactLabelData) data).label;
    }
    
    /**
     * Returns the first list entry with the same label and the same dataId, or
     * otherwise the first entry with the same data.
     */
    public AbstractContactLabelData findItemByValuesOrLabelFrom(List<? extends AbstractContactLabelData> list) {
        // At first check for a matching label. Otherwise there might be a field with
        // e.g. empty email which will also match by the dataId and is found first.
       for (AbstractContactLabelData entry : list) {
           // Both label and dataId have to match here; matching on values alone is the fallback
           // below.
           if (ContactUtil.isEqualString(label, entry.label)
                   && ContactUtil.isEqualString(dataId, entry.dataId)) {
               return entry;
           }
       }
       
       // search for matching data as last option
       return (AbstractContactLabelData) findItemByValuesFrom(list);
    }
    
    /**
     * Returns true, if this ContactData object has an equal label to the ContactData object
     * in the parameter list. If classes extend AbstractContactLabelData, this method should
     * be used together with the equality test between the value fields.
     */
    public boolean hasEqualLabelTo(AbstractContactLabelData data) {
        return ContactUtil.isEqualString(label, data.label);
    }
    
    /**
     * Returns true, if this ContactData object has equal data _and_ the labels 
     * are also equal. The dataId is here <b>not</b> taken into account.
     * @see AbstractContactData#hasEqualValuesTo(AbstractContactData)
     */
    @Override
    public boolean hasEqualValuesTo(AbstractContactData data) {
        // Values and label must both match, and a non-label data object is never equal.
        return data != null && data instanceof AbstractContactLabelData 
                && super.hasEqualValuesTo(data) 
                && hasEqualLabelTo((AbstractContactLabelData)data);
    }

    /**
     * Removes all elements with a specific label from the given list.
     */
    public static void removeFromListByLabel(List<? extends AbstractContactLabelData> list, String label) {        
        // After a removal the next element moves to index i, so i is stepped back to check that
        // index again.
        for (int i = 0; i < list.size(); ++i) {
            if (ContactUtil.isEqualString(label, list.get(i).label)) {
                list.remove(i);
                i--;
            }
        }
    }
}
