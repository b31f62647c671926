package net.sf.peldarel.ui;

import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.util.ContactChangeEvent;

/** Defines callback from edit fields Fragments to Activity after data is added or updated. */
public interface IContactReloadCallback {
    /** Reload contact data and show in UI. <br>
     * Called each time the UI needs to be updated.
     */
    public void reloadUI(UnifiedContact unifiedContact, ContactChangeEvent.Action action);
}
