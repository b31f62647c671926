/*
 * Edit dialog for a contact's birthday that uses a DatePicker instead of text fields.
 * setDialogUIFromData places the stored birthday on the picker, or a default date twenty years
 * back. getDataFromDialog reads day, month and year back into a new ContactBirthday.
 * onCreateDialog inflates the birthday layout and routes OK and Cancel to the base class. onStart
 * runs the base's start step and then adjusts the timeline record box.
 */
package net.sf.peldarel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.sf.jaltator.AbstractContactData;
import net.sf.jaltator.ContactBirthday;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.R;
import net.sf.peldarel.util.ContactGuiUtil;
import net.sf.peldarel.util.IContactChangeListener;

/**
 * fragment for editing a contact birthday
 *
 */

public class EditContactBirthdayFragment extends AbstractEditContactDataFragment {

    /** Used by the system to recreate the dialog, which then closes (see the base class). */
    public EditContactBirthdayFragment() {
    }

    public EditContactBirthdayFragment(ContactBirthday contactBirthday, UnifiedContact uniContact,
                                       IContactChangeListener activityCallback) {
        super(contactBirthday, uniContact, activityCallback);
    }

    // set the field values of the dialog ui from the data object
    protected void setDialogUIFromData(AlertDialog dialog, AbstractContactData contactData) {
        ContactBirthday oldBirthday = (ContactBirthday) contactData;
        DatePicker bDatePicker = dialog.findViewById(R.id.item_detail_birthday_edit_date);
        setDatePickerDate(oldBirthday, bDatePicker);
    }


    private void setDatePickerDate(ContactBirthday oldBirthday, DatePicker datePicker) {
        // Null when no birthday is stored, which selects the default branch below.
        Date d = oldBirthday.getBirthdayAsGMT();
        if (d != null) {
            // Calendar.MONTH counts from 0, and DatePicker.updateDate expects the same, so the
            // month is passed as it is.
            Calendar c = ContactBirthday.getDefaultDate();
            c.setTime(d);
            datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        } else {
            Calendar c = ContactBirthday.getDefaultDate();
            c.setTime(new Date());
            // The default is today's day and month twenty years back; for example, a current year
            // Y yields Y-20.
            datePicker.updateDate(c.get(Calendar.YEAR) - 20, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
    }

    // fill the data object from the dialog fields
    protected AbstractContactData getDataFromDialog(AlertDialog dialog) {
        DatePicker bDatePicker = dialog.findViewById(R.id.item_detail_birthday_edit_date);
        return getDatePickerDate(bDatePicker);
    }

    private ContactBirthday getDatePickerDate(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        // Zero-based, so January is 0; the log line adds 1 only for display, while
        // loadFromDayMonthYear receives the zero-based value.
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        ContactBirthday contactBirthday = new ContactBirthday();
        contactBirthday.loadFromDayMonthYear(day, month, year);
        Log.e("tlc", "Setting bday: " + year + "-" + (month + 1) + "-" + day + " => " + contactBirthday.birthday);
        return contactBirthday;
    }

    @Override
    protected List<? extends EditText> getDataTextFields() {
        // There are no text fields in this dialog; the value comes only from the picker.
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String dialogTitle = createDataDialogTitle("birthday");
        View rootView = requireActivity().getLayoutInflater().inflate(R.layout.item_detail_birthday_edit, null);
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
        // Unlike the address, email and name editors, this dialog gets no
        // setLabelDataNotEmptyListeners call.
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();
        // The base setup runs before the timeline record box is changed.
        onStartContactDialog(dialog);
        // relax the timelinerecord box
        ContactGuiUtil.deactivateTimelineRecordBox(dialog);
    }

}
