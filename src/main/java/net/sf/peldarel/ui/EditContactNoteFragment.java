/*
 * Edit dialog for a contact's free-text note. setDialogUIFromData adjusts the multi-line field for
 * the note before setting its text. getDataFromDialog copies the field into a new ContactNote, and
 * getDataTextFields lists that field. onCreateDialog inflates the note layout and routes OK and
 * Cancel to the base class without attaching label listeners. onStart runs the shared start step
 * and then changes the timeline record box.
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
import net.sf.jaltator.ContactNote;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.R;
import net.sf.peldarel.util.ContactGuiUtil;
import net.sf.peldarel.util.IContactChangeListener;

/**
 * fragment for editing a contact note
 *
 */

public class EditContactNoteFragment extends AbstractEditContactDataFragment {

    /** Used by the system to recreate the dialog, which then closes (see the base class). */
    public EditContactNoteFragment() {
    }

    public EditContactNoteFragment(ContactNote contactNote, UnifiedContact uniContact,
                                   IContactChangeListener activityCallback) {
        super(contactNote, uniContact, activityCallback);
    }

    // set the field values of the dialog ui from the data object
    protected void setDialogUIFromData(AlertDialog dialog, AbstractContactData contactData) {
        ContactNote oldNote = (ContactNote) contactData;
        EditText thisEdit = dialog.findViewById(R.id.item_detail_note_edit_text);
        // The field is adjusted from the note's text first, and then the same text is set into it.
        ContactGuiUtil.adjustMultiLineField(thisEdit, oldNote.note);
        thisEdit.setText(oldNote.note);
    }

    // fill the data object from the dialog fields
    protected AbstractContactData getDataFromDialog(AlertDialog dialog) {
        // A new object on each call; only the note text is copied, with no label.
        ContactNote newNote = new ContactNote();
        newNote.note = getFieldValue(dialog.findViewById(R.id.item_detail_note_edit_text));
        return newNote;
    }

    // all TextViews with data associated, for label check where no data but still label
    protected List<? extends EditText> getDataTextFields() {
        List<EditText> textViewList = new ArrayList<EditText>();
        textViewList.add(findViewById(R.id.item_detail_note_edit_text));
        return textViewList;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String dialogTitle = createDataDialogTitle("note");

        View rootView = requireActivity().getLayoutInflater().inflate(R.layout.item_detail_note_edit, null);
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
        AlertDialog editDialog = builder.create();
        return editDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();
        // The shared start step runs before the timeline record box is changed, as in the name and
        // birthday editors.
        onStartContactDialog(dialog);
        // relax the timelinerecord box
        ContactGuiUtil.deactivateTimelineRecordBox(dialog);

    }

}
