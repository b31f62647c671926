/*
 * Edit dialog for a contact's structured name: prefix, given, middle and family name, and suffix.
 * The fields are filled from and read back into ContactName without any label.
 * isCurrentInputPlusLabelValid accepts the input only when the new name passes isValidName.
 * onStart also shows either the account spinner or the action spinner of the metadata area,
 * depending on whether the name being edited is fresh.
 */
package net.sf.peldarel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.sf.jaltator.AbstractContactData;
import net.sf.jaltator.ContactName;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.R;
import net.sf.peldarel.util.ContactGuiUtil;
import net.sf.peldarel.util.IContactChangeListener;

/**
 * fragment for editing a contact name
 *
 */

public class EditContactNameFragment extends AbstractEditContactDataFragment {

    /** Used by the system to recreate the dialog, which then closes (see the base class). */
    public EditContactNameFragment() {
    }

    public EditContactNameFragment(ContactName contactName, UnifiedContact uniContact,
                                   IContactChangeListener activityCallback) {
        super(contactName, uniContact, activityCallback);
    }


    // set the field values of the dialog ui from the data object
    protected void setDialogUIFromData(AlertDialog dialog, AbstractContactData contactData) {
        // There is no setLabelData call here: names are edited without a label selection.
        ContactName oldName = (ContactName) contactData;
        EditText prefixEdit = dialog.findViewById(R.id.item_detail_name_edit_prefix);
        EditText familyNameEdit = dialog.findViewById(R.id.item_detail_name_edit_last);
        EditText suffixEdit = dialog.findViewById(R.id.item_detail_name_edit_suffix);
        EditText firstnameEdit = dialog.findViewById(R.id.item_detail_name_edit_first);
        EditText middleNameEdit = dialog.findViewById(R.id.item_detail_name_edit_middle);

        prefixEdit.setText(oldName.prefix);
        familyNameEdit.setText(oldName.familyName);
        suffixEdit.setText(oldName.suffix);
        firstnameEdit.setText(oldName.givenName);
        middleNameEdit.setText(oldName.middleName);
    }

    // fill the data object from the dialog fields
    protected AbstractContactData getDataFromDialog(AlertDialog dialog) {
        // Built without a label, unlike the address and email editors, which set
        // getSelectedLabel().
        ContactName newName = new ContactName();
        newName.prefix = getFieldValue(dialog.findViewById(R.id.item_detail_name_edit_prefix));
        newName.familyName = getFieldValue(dialog.findViewById(R.id.item_detail_name_edit_last));
        newName.suffix = getFieldValue(dialog.findViewById(R.id.item_detail_name_edit_suffix));
        newName.givenName = getFieldValue(dialog.findViewById(R.id.item_detail_name_edit_first));
        newName.middleName = getFieldValue(dialog.findViewById(R.id.item_detail_name_edit_middle));
        return newName;
    }

    protected List<? extends EditText> getDataTextFields() {
        List<EditText> textViewList = new ArrayList<EditText>();
        // Same five fields as in getDataFromDialog, listed for the base class's label check.
        textViewList.add(findViewById(R.id.item_detail_name_edit_prefix));
        textViewList.add(findViewById(R.id.item_detail_name_edit_last));
        textViewList.add(findViewById(R.id.item_detail_name_edit_suffix));
        textViewList.add(findViewById(R.id.item_detail_name_edit_first));
        textViewList.add(findViewById(R.id.item_detail_name_edit_middle));
        return textViewList;
    }

    // additional validity test for name
    protected boolean isCurrentInputPlusLabelValid(AbstractContactData contactData) {
        // The cast expects the object built by getDataFromDialog; the result rests only on
        // ContactName.isValidName().
        ContactName newName = (ContactName) contactData;
        return newName.isValidName();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String dialogTitle = createDataDialogTitle("name");

        View rootView = requireActivity().getLayoutInflater().inflate(R.layout.item_detail_name_edit, null);
        ContactGuiUtil.loadMetaDataUI(rootView, uniContact, oldData);
        AlertDialog.Builder builder = onCreateDialogContactBuilder(dialogTitle, rootView);

        // Add action buttons
        builder.setPositiveButton(R.string.ok, (dialog, id) -> doOk(dialog));

        // The lambdas do the same as the anonymous listeners of the other editors: OK goes to doOk
        // and Cancel to doCancel.
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> doCancel(dialog));

        AlertDialog editDialog = builder.create();
        // Passes false where the address and email editors pass true.
        setLabelDataNotEmptyListeners(editDialog, false);
        return editDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();
        // The shared start step runs first; then the timeline box and the spinners are adjusted.
        onStartContactDialog(dialog);
        // relax the timelinerecord box
        ContactGuiUtil.deactivateTimelineRecordBox(dialog);

        // adapt the metadata boxes at top
        Spinner accountSpinner = dialog.findViewById(R.id.item_detail_metadata_edit_account);
        Spinner actionSpinner = dialog.findViewById(R.id.item_detail_metadata_edit_action);
        // A fresh name shows the account spinner and hides the action spinner, and an existing
        // name does the reverse; GONE also frees the hidden spinner's space in the layout.
        if (oldData.isFresh()) {
            // change two box contents
            accountSpinner.setVisibility(View.VISIBLE);
            actionSpinner.setVisibility(View.GONE);

        } else {
            accountSpinner.setVisibility(View.GONE);
            actionSpinner.setVisibility(View.VISIBLE);
        }
    }
}
