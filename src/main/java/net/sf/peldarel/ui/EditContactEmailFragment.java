/*
 * Edit dialog for a single e-mail entry of a contact, built on AbstractEditContactDataFragment.
 * setDialogUIFromData shows the value together with label choices from ContactItem.emailLabels.
 * getDataFromDialog builds a new EMAIL item from the value field and the selected label, and
 * getDataTextFields lists that one field for the base class's label check. onCreateDialog titles
 * the dialog with the item's type text and attaches OK, Cancel and the label listeners.
 */
package net.sf.peldarel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import net.sf.jaltator.AbstractContactData;
import net.sf.jaltator.ContactItem;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.R;
import net.sf.peldarel.util.ContactGuiUtil;
import net.sf.peldarel.util.IContactChangeListener;

/**
 * fragment for editing a contact eMail address
 *
 */

public class EditContactEmailFragment extends AbstractEditContactDataFragment {

    /**
     * Type text of the edited item, used in the title; only the item constructor sets it, so it is
     * null after the no-argument constructor.
     */
    private String typeDescription;

    /** Used by the system to recreate the dialog, which then closes (see the base class). */
    public EditContactEmailFragment() {
    }

    public EditContactEmailFragment(ContactItem contactItem, UnifiedContact uniContact,
                                    IContactChangeListener activityCallback) {
        super(contactItem, uniContact, activityCallback);
        // Stored at construction because onCreateDialog builds the title from it.
        this.typeDescription = contactItem.getItemTypeAsString();
    }

    // set the field values of the dialog ui from the data object
    protected void setDialogUIFromData(AlertDialog dialog, AbstractContactData contactData) {
        ContactItem oldEmail = (ContactItem) contactData;
        EditText thisDialogView = dialog.findViewById(R.id.item_detail_email_edit_value);
        thisDialogView.setText(oldEmail.value);

        setLabelData(dialog, ContactItem.emailLabels, oldEmail);
    }

    // fill the data object from the dialog fields
    protected AbstractContactData getDataFromDialog(AlertDialog dialog) {
        // Always built as an EMAIL item, whatever type text the dialog was titled with.
        ContactItem newEmail = new ContactItem(ContactItem.LabelValueType.EMAIL);
        newEmail.label = getSelectedLabel();
        newEmail.value = getFieldValue(dialog.findViewById(R.id.item_detail_email_edit_value));
        return newEmail;
    }

    // all TextViews which are data views, for label check where no data but still label
    protected List<? extends EditText> getDataTextFields() {
        List<EditText> textViewList = new ArrayList<EditText>();
        textViewList.add(findViewById(R.id.item_detail_email_edit_value));
        return textViewList;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String dialogTitle = createDataDialogTitle(typeDescription);

        View rootView = requireActivity().getLayoutInflater().inflate(R.layout.item_detail_email_edit, null);
        // Metadata widgets are filled from the contact and the original item.
        ContactGuiUtil.loadMetaDataUI(rootView, uniContact, oldData);
        AlertDialog.Builder builder = onCreateDialogContactBuilder(dialogTitle, rootView);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doOk(dialog);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doCancel(dialog);
            }
        });

        AlertDialog editDialog = builder.create();
        // Attached to the created dialog; this editor passes true, as the address editor does.
        setLabelDataNotEmptyListeners(editDialog, true);
        return editDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();
        // Runs the shared start step; unlike the name, note and birthday editors, this one leaves
        // the timeline record box unchanged.
        onStartContactDialog(dialog);
    }

}
