/*
 * Edit dialog for a contact's postal address, built on AbstractEditContactDataFragment.
 * setDialogUIFromData copies an address into the five text fields and the label data.
 * getDataFromDialog builds a new ContactAddress from those fields and the selected label, and
 * getDataTextFields lists the same fields for the base class's label check. onCreateDialog
 * inflates the address layout and routes OK and Cancel to the base's doOk and doCancel. onStart
 * wires a parse button that converts between a one-line address and the separate fields in either
 * direction.
 */
package net.sf.peldarel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.sf.jaltator.AbstractContactData;
import net.sf.jaltator.ContactAddress;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.R;
import net.sf.peldarel.util.ContactGuiUtil;
import net.sf.peldarel.util.IContactChangeListener;

/**
 * fragment for editing a contact address
 *
 */

public class EditContactAddressFragment extends AbstractEditContactDataFragment {

    /** Used by the system to recreate the dialog, which then closes (see the base class). */
    public EditContactAddressFragment() {
    }

    /**
     * Hands the address being edited, its contact and the change listener to the base class.
     */
    public EditContactAddressFragment(ContactAddress contactAddress, UnifiedContact uniContact,
                                      IContactChangeListener activityCallback) {
        super(contactAddress, uniContact, activityCallback);
    }

    // set the field values of the dialog ui from the data object
    protected void setDialogUIFromData(AlertDialog dialog, AbstractContactData contactData) {
        // The cast assumes the data object is a ContactAddress; any other type throws
        // ClassCastException.
        ContactAddress oldAddress = (ContactAddress) contactData;
        TextView editStreet = dialog.findViewById(R.id.item_detail_address_edit_street);
        TextView editCity = dialog.findViewById(R.id.item_detail_address_edit_city);
        TextView editPostcode = dialog.findViewById(R.id.item_detail_address_edit_postcode);
        TextView editRegion = dialog.findViewById(R.id.item_detail_address_edit_region);
        TextView countryText = dialog.findViewById(R.id.item_detail_address_edit_country);
        editStreet.setText(oldAddress.street);
        editCity.setText(oldAddress.city);
        editPostcode.setText(oldAddress.postcode);
        editRegion.setText(oldAddress.region);
        countryText.setText(oldAddress.country);

        // Label choices come from ContactAddress.addressLabels, passed together with this address
        // so its own label can be applied.
        setLabelData(dialog, ContactAddress.addressLabels, oldAddress);
    }

    // fill the data object from the dialog fields
    protected AbstractContactData getDataFromDialog(AlertDialog dialog) {
        // A new object on each call, so the address the dialog was opened with is not changed
        // here.
        ContactAddress newAddress = new ContactAddress();
        newAddress.label = getSelectedLabel();
        newAddress.street = getFieldValue(dialog.findViewById(R.id.item_detail_address_edit_street));
        newAddress.postcode = getFieldValue(dialog.findViewById(R.id.item_detail_address_edit_postcode));
        newAddress.city = getFieldValue(dialog.findViewById(R.id.item_detail_address_edit_city));
        newAddress.region = getFieldValue(dialog.findViewById(R.id.item_detail_address_edit_region));
        newAddress.country = getFieldValue(dialog.findViewById(R.id.item_detail_address_edit_country));
        return newAddress;
    }

    // all TextViews which are data views, for label check where no data but still label
    protected List<? extends EditText> getDataTextFields() {
        List<EditText> textViewList = new ArrayList<EditText>();
        // Same five fields as in getDataFromDialog, listed for the label check.
        textViewList.add(findViewById(R.id.item_detail_address_edit_street));
        textViewList.add(findViewById(R.id.item_detail_address_edit_postcode));
        textViewList.add(findViewById(R.id.item_detail_address_edit_city));
        textViewList.add(findViewById(R.id.item_detail_address_edit_region));
        textViewList.add(findViewById(R.id.item_detail_address_edit_country));
        return textViewList;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String dialogTitle = createDataDialogTitle("address");

        View rootView = requireActivity().getLayoutInflater().inflate(R.layout.item_detail_address_edit, null);

        // The metadata widgets of the layout are filled from the contact and the original address
        // before the builder takes the view.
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
        // Called after create() because the listeners are attached to the created dialog; this
        // editor passes true, while the name editor passes false.
        setLabelDataNotEmptyListeners(editDialog, true);
        return editDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();
        onStartContactDialog(dialog);

        // set parse address button
        Button parseButton = rootView.findViewById(R.id.item_detail_address_edit_parse_button);
        // setOnClickListener replaces any earlier listener, so running onStart again does not
        // stack handlers.
        parseButton.setOnClickListener((View v) -> {
            parseOnelineAddress(dialog);
        });
    }

    private void parseOnelineAddress(AlertDialog dialog) {
        TextView parseText = rootView.findViewById(R.id.item_detail_address_edit_parse_text);
        String onelineAddress = parseText.getText().toString();

        // Non-empty text is parsed into a fresh address, while an empty box instead receives the
        // fields' current values, so one button converts both ways.
        if (!onelineAddress.isEmpty()) {
            ContactAddress contactAddress = new ContactAddress();
            // The label comes from the address the dialog was opened with, not from the label
            // selected now.
            contactAddress.label = ((ContactAddress) oldData).label;
            contactAddress.fillFromOneLine(onelineAddress);
            // Writes the parsed parts into the five fields and the label data.
            setDialogUIFromData(dialog, contactAddress);
        } else {
            // fill the field with the current address value
            ContactAddress currentAddress = (ContactAddress) getDataFromDialog(dialog);
            // Nothing is written when all fields are empty; with, for example, only the city
            // filled, the box receives that address in one line as formatted by
            // getValuesInOneLine.
            if (currentAddress.hasData()) parseText.setText(currentAddress.getValuesInOneLine());
        }

    }
}
