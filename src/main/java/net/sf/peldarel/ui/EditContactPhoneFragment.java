/*
 * Dialog fragment that edits one phone number of a contact, with a label chosen from
 * ContactItem.phoneLabels. The constructor keeps the item's type text, and onCreateDialog uses it
 * for the title, inflates the phone layout, loads the metadata UI and wires OK and Cancel to the
 * base class. setDialogUIFromData fills the number and selects the label. getDataFromDialog builds
 * a new PHONE item from the selected label and the typed value.
 */
package net.sf.peldarel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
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

public class EditContactPhoneFragment extends AbstractEditContactDataFragment {
    /**
     * Set only by the data constructor; after the system recreates the fragment through the no-arg
     * constructor it is still null when onCreateDialog builds the title.
     */
    private String typeDescription;

    /** Used by the system to recreate the dialog, which then closes (see the base class). */
    public EditContactPhoneFragment() {
    }

    public EditContactPhoneFragment(ContactItem item, UnifiedContact contact, IContactChangeListener contactChangeListener) {
        super(item, contact, contactChangeListener);
        // getItemTypeAsString is called on the item, so a null item throws here.
        typeDescription = item.getItemTypeAsString();
    }

    @Override
    protected void setDialogUIFromData(AlertDialog ad, AbstractContactData rawData) {
        ContactItem ci = (ContactItem)rawData;
        EditText etPhone = ad.findViewById(R.id.item_detail_phone_edit_value);
        etPhone.setText(ci.value);
        // Sets up the label choices from phoneLabels with the item's current label, which
        // getSelectedLabel reads back when the dialog is confirmed.
        setLabelData(ad, ContactItem.phoneLabels, ci);
    }

    @Override
    protected AbstractContactData getDataFromDialog(AlertDialog ad) {
        // The new item is always of PHONE type, whatever the edited item was.
        ContactItem ci = new ContactItem(ContactItem.LabelValueType.PHONE);
        ci.label = getSelectedLabel();

        View v = ad.findViewById(R.id.item_detail_phone_edit_value);
        ci.value = getFieldValue(v);

        return ci;
    }

    @Override
    protected List<? extends EditText> getDataTextFields() {
        List<EditText> fields = new ArrayList<>();
        fields.add(findViewById(R.id.item_detail_phone_edit_value));
        return fields;
    }

    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = createDataDialogTitle(typeDescription);
        LayoutInflater inflater = this.requireActivity().getLayoutInflater();
        View dlgLayout = inflater.inflate(R.layout.item_detail_phone_edit,null);
        ContactGuiUtil.loadMetaDataUI(dlgLayout, uniContact, oldData);
        AlertDialog.Builder builder = onCreateDialogContactBuilder(title, dlgLayout);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                doOk(dialog);
            }});
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                doCancel(dialog);
            }});

        AlertDialog ad = builder.create();
        // Passes true where the organization dialog, which has no label selector, passes false.
        setLabelDataNotEmptyListeners(ad, true);
        return ad;
    }

    /** {@inheritDoc}
     * Enable/disable the Ok button as soon as the dialog is visible. */
    @Override
    public void onStart()
    {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point

        AlertDialog ad = (AlertDialog)getDialog();
        onStartContactDialog(ad);
    }
}
