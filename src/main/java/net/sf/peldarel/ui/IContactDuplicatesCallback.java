package net.sf.peldarel.ui;

import java.util.List;

import net.sf.jaltator.UnifiedContact;

/** Interface for the Activity to implement for deleting duplicates **/
public interface IContactDuplicatesCallback {
    /** Get list of visible contacts */
    public List<UnifiedContact> getVisibleContactList();

    /** Delete duplicate contacts that are in given list **/
    public void deleteDuplicateContacts(List<UnifiedContact> deleteList);
}
