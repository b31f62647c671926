/*
 * Shows the duplicate contacts found among the callback's visible contacts as text, and lets the
 * user delete them in one step. onCreateDialog inflates the layout, stores it in rootView and
 * calls reloadUI. reloadUI asks the callback for the contacts, groups them through
 * ContactDuplicatesUtil, writes one line per duplicate key and enables the run button only when
 * duplicates exist. The run button flattens the stored duplicatesMap, hands that list to the
 * callback for deletion and calls reloadUI again, so the text and button show the contacts left
 * afterwards.
 */
package net.sf.peldarel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.R;
import net.sf.peldarel.util.ContactDuplicatesUtil;

/**
 * fragment for showing a list of duplicates and deleting them
 *
 */

public class DeleteContactDuplicatesFragment extends DialogFragment {
    /**
     * Inflated layout; reloadUI looks up its views here, so it must be set before reloadUI runs.
     */
    private View rootView;
    private String dialogTitle;
    /**
     * Supplies the visible contacts and performs the deletion; it is taken from the hosting
     * activity when the no-argument constructor was used.
     */
    private IContactDuplicatesCallback activityCallback;
    private List<UnifiedContact> uniContactList;
    /**
     * Result of the last reloadUI, kept so the run button deletes exactly the groups that are
     * currently shown.
     */
    private Map<String, List<UnifiedContact>> duplicatesMap;

    public DeleteContactDuplicatesFragment(IContactDuplicatesCallback activityCallback) {
        this.activityCallback = activityCallback;
    }

    /** Used by the system to recreate the dialog; the hosting activity is then the callback. */
    public DeleteContactDuplicatesFragment() {
    }

    protected void doOk(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
    }

    protected void doCancel(DialogInterface dialogInterface) {
        // cancel() also notifies any cancel listener before dismissing, unlike dismiss() in doOk.
        dialogInterface.cancel();
    }

    private void reloadUI() {
        uniContactList = activityCallback.getVisibleContactList();
        Map<String, List<UnifiedContact>> dupMap = ContactDuplicatesUtil.getDuplicateContactsMap(uniContactList);
        List<String> dupKeys = new ArrayList<String>(dupMap.keySet());
        // Sorted so the lines appear in string order of their keys rather than in the map's own
        // key order.
        Collections.sort(dupKeys);
        duplicatesMap = dupMap;
        boolean hasDups = (!dupMap.isEmpty());
        StringBuilder sb = new StringBuilder();
        if (hasDups) {
            for (String dupKey : dupKeys) {
                // Shadows the field of the same name; only the contacts of this key are used
                // inside the loop.
                List<UnifiedContact> uniContactList = dupMap.get(dupKey);
                int dupCount = uniContactList.size();
                if (sb.length() != 0) {
                    sb.append('\n');
                }
                // Each line holds the count, the key, then the account names and contact size of
                // each member; for example, a key with two contacts gives "2x key (a:3, b:5)".
                sb.append(dupCount).append("x ").append(dupKey);
                sb.append(" (");
                for (int i = 0; i < dupCount; i++) {
                    UnifiedContact dupUniContact = uniContactList.get(i);
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(dupUniContact.getAccountNamesAsText()).append(':');
                    sb.append(dupUniContact.getContactSize());
                }
                sb.append(')');
            }
        } else {
            sb.append("No duplicates present within ").append(uniContactList.size()).append(" contacts.");
        }
        String duplicateText = sb.toString();
        TextView duplicatesTextView = rootView.findViewById(R.id.item_list_delete_duplicates_text);
        Button runButton = rootView.findViewById(R.id.item_list_delete_duplicates_action_run);
        duplicatesTextView.setText(duplicateText);
        runButton.setEnabled(hasDups);  // enable run if we have dups
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null after recreation through the no-argument constructor; the cast then throws
        // ClassCastException if the activity does not implement IContactDuplicatesCallback.
        if (activityCallback == null) {
            activityCallback = (IContactDuplicatesCallback) requireActivity();
        }
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        final View tmpRootView = inflater.inflate(R.layout.item_list_delete_duplicates, null);
        this.rootView = tmpRootView;
        // Must run before the title is built, because it fills uniContactList, whose size goes
        // into the title.
        reloadUI();
        TextView duplicatesTextView = tmpRootView.findViewById(R.id.item_list_delete_duplicates_text);
        duplicatesTextView.setMovementMethod(new ScrollingMovementMethod());

        // Counts the contacts at creation time; the title is not rebuilt after a deletion.
        String dialogTitle = "Delete Duplicates from " + uniContactList.size();
        this.dialogTitle = dialogTitle;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogTitle).setView(tmpRootView);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doOk(dialog);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doCancel(dialog);
            }
        });
        Button runBtn = tmpRootView.findViewById(R.id.item_list_delete_duplicates_action_run);
        runBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View baseButton) {
                Button button = tmpRootView.findViewById(R.id.item_list_delete_duplicates_action_run);
                // Disabled before deleting so a second tap cannot start another run; reloadUI
                // re-enables it only if duplicates remain.
                button.setEnabled(false);
                runDeleteDuplicatesCommand();
            }
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's buttons exist only once it is shown, so getButton is called here rather
        // than in onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(false);
    }

    private void runDeleteDuplicatesCommand() {
        // One list of contacts built from all groups of the map; ContactDuplicatesUtil decides
        // which members of each group go into it.
        List<UnifiedContact> duplicateList = ContactDuplicatesUtil.getDuplicateContactListFromMap(duplicatesMap);
        activityCallback.deleteDuplicateContacts(duplicateList);
        reloadUI();     // we need to refresh the GUI as we have deleted some contacts
    }
}
