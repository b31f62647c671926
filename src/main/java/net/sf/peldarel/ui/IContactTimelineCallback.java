package net.sf.peldarel.ui;

import java.util.List;

import net.sf.jaltator.AbstractContactData;
import net.sf.jaltator.AndroidContactsService;
import net.sf.jaltator.PartialContact;

/** Defines callback from edit Timeline fragment to Activity. */
public interface IContactTimelineCallback extends IContactReloadCallback {

    /** Get the current ContactService so the UI can lookup the contacts again. */
    public AndroidContactsService getContactService();

    /** Restore the given timeline data for the contact. */
    public void restoreTimelineData(PartialContact partialContact, List<AbstractContactData> dataItems);
}
