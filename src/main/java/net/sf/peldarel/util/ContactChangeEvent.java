package net.sf.peldarel.util;

import net.sf.jaltator.AbstractContactData;
import net.sf.jaltator.AbstractContactLabelData;
import net.sf.jaltator.ContactUtil;

/**
 * One edit of a contact data item: old and new value, old and new account, the chosen action and
 * whether timeline recording is on.
 */
public class ContactChangeEvent {
    public AbstractContactData oldData;
    public AbstractContactData newData;
    public String oldAccountName;
    public String newAccountName;
    public boolean isRecordingOn;
    public Action action;
    public enum Action {
        ADD ("add"), OVERWRITE("overwrite"), DELETE("delete");
        public final String text;
        Action(String text) {
            this.text = text;
        }
        @Override
        public String toString() { return text; }
    }

    public ContactChangeEvent(AbstractContactData oldData, AbstractContactData newData, String oldAccountName, String newAccountName, boolean isRecordingOn, Action action) {
        this.oldData = oldData;
        this.newData = newData;
        this.oldAccountName = oldAccountName;
        this.newAccountName = newAccountName;
        this.isRecordingOn = isRecordingOn;
        this.action = action;
    }

    /**
     * Fresh old data counts as an add whatever action was chosen.
     */
    public boolean isAddAction() {
        // is new or added by new account (raw contact)
        return oldData.isFresh() || action == Action.ADD;
    }

    /**
     * Only loaded data can be deleted. Fresh data never yields a delete.
     */
    public boolean isDeleteAction() {
        // is not new and being deleted or removed
        return oldData.isLoaded() && action == Action.DELETE;
    }

    /**
     * Fresh data has no previous account, so this never reports a change for it.
     */
    public boolean hasAccountChanged() {
        if (oldData.isFresh()) { return false; }
        return ! ContactUtil.isEqualString(oldAccountName, newAccountName);
    }

    /**
     * Fresh data has no previous label. Labels are compared only when both old and new data carry
     * labels.
     */
    public boolean hasLabelChanged() {
        if (oldData.isFresh()) { return false; }
        if (! (oldData instanceof AbstractContactLabelData)) { return false; }
        if (! (newData instanceof AbstractContactLabelData)) { return false; }
        AbstractContactLabelData oldLabelData = (AbstractContactLabelData) oldData;
        AbstractContactLabelData newLabelData = (AbstractContactLabelData) newData;
        return ! ContactUtil.isEqualString(oldLabelData.label, newLabelData.label);
    }

    /**
     * Tells whether this change is recorded in the timeline.
     *
     * @return true if recording is on and the action is not a delete
     */
    public boolean isRecordingAction() {
        return isRecordingOn && (action != Action.DELETE);
    }

    public String getContactClassName() {
        // falls back to new data, then to "Contact"
        AbstractContactData data = oldData == null ? newData : oldData;
        return data == null ? "Contact" : data.getClass().getSimpleName();
    }
}
