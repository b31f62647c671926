/*
 * Dialog fragment that edits a contact's organization entry, a company and a job title, on top of
 * the shared edit-data base class. onCreateDialog inflates the organization layout, loads the
 * metadata UI from the contact and the old data, and wires OK and Cancel to the base class's doOk
 * and doCancel. The three protected overrides give the base class the type-specific parts: filling
 * both fields from an existing entry, building a new ContactOrganization from them, and listing
 * them as the dialog's text fields.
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
import net.sf.jaltator.ContactOrganization;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.R;
import net.sf.peldarel.util.ContactGuiUtil;
import net.sf.peldarel.util.IContactChangeListener;

public class EditContactOrganizationFragment extends AbstractEditContactDataFragment {

    /** Used by the system to recreate the dialog, which then closes (see the base class). */
    public EditContactOrganizationFragment() {
    }

    /**
     * The organization passed here becomes the data being edited, which onCreateDialog later reads
     * as oldData.
     */
    public EditContactOrganizationFragment(ContactOrganization org, UnifiedContact contact, IContactChangeListener contactChangeListener) {
        super(org, contact, contactChangeListener);
    }

    @Override
    protected void setDialogUIFromData(final AlertDialog ad, AbstractContactData rawData) {
        // The cast holds because this fragment only receives ContactOrganization data through its
        // constructor; any other type would throw ClassCastException.
        ContactOrganization org = (ContactOrganization)rawData;
        EditText etCompany = ad.findViewById(R.id.item_detail_organization_edit_company);
        EditText etJobtitle= ad.findViewById(R.id.item_detail_organization_edit_jobtitle);
        etCompany.setText(org.company);
        etJobtitle.setText(org.jobTitle);
    }

    @Override
    protected AbstractContactData getDataFromDialog(final AlertDialog ad) {
        // A fresh object is filled from the fields instead of changing the edited one, so the old
        // entry stays untouched until the base class uses the result.
        ContactOrganization org = new ContactOrganization();

        View v = ad.findViewById(R.id.item_detail_organization_edit_company);
        org.company = getFieldValue(v);

        v = ad.findViewById(R.id.item_detail_organization_edit_jobtitle);
        org.jobTitle = getFieldValue(v);

        return org;
    }

    @Override
    protected List<? extends EditText> getDataTextFields() {
        List<EditText> fields = new ArrayList<>();
        // These lookups use the fragment's findViewById, not the dialog's, because no dialog is
        // passed to this method.
        fields.add(findViewById(R.id.item_detail_organization_edit_company));
        fields.add(findViewById(R.id.item_detail_organization_edit_jobtitle));
        return fields;
    }

    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = createDataDialogTitle("organization");
        LayoutInflater inflater = this.requireActivity().getLayoutInflater();
        View dlgLayout = inflater.inflate(R.layout.item_detail_organization_edit,null);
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
        // Passes false where the phone dialog, which has a label selector, passes true.
        setLabelDataNotEmptyListeners(ad, false);
        return ad;
    }

    /** {@inheritDoc}
     * Enable/disable the Ok button as soon as the dialog is visible. */
    @Override
    public void onStart()
    {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point

        // getDialog returns the AlertDialog built in onCreateDialog, so the cast holds.
        AlertDialog ad = (AlertDialog)getDialog();
        onStartContactDialog(ad);
    }
}
