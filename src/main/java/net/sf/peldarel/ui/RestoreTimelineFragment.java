package net.sf.peldarel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import net.sf.jaltator.AbstractContactData;
import net.sf.jaltator.ContactUtil;
import net.sf.jaltator.PartialContact;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.ItemDetailFragment;
import net.sf.peldarel.R;
import net.sf.peldarel.timeline.ContactTimeline;
import net.sf.peldarel.timeline.ContactTimelineExtra;
import net.sf.peldarel.timeline.ContactTimelineItem;
import net.sf.peldarel.util.ContactChangeEvent;
import net.sf.peldarel.util.ContactGuiUtil;

/**
 * Dialog that lists the contact's timeline items for restoring into one of its accounts, with a
 * checkbox for the "historical" timeline extra. A restore is written as soon as the run button is
 * pressed. A historical change is written only on OK.
 */
public class RestoreTimelineFragment extends DialogFragment {
    private UnifiedContact uniContact;
    private IContactTimelineCallback activityCallback;
    private View rootView;
    private ListAdapter listAdapter;
    private ContactTimeline timeline;
    private boolean hasTimelineDataBeenChanged = false; // indicates any post-run command has run
    /**
     * True only while the historical checkbox differs from the stored extra. It is the only thing
     * that enables OK.
     */
    private boolean hasContactHistoricalStateChanged = false;
    private String dialogTitle;

    /**
     * The timeline is built by reloadUI() from onCreateDialog(), so the dialog must be created
     * before any command method runs.
     */
    public RestoreTimelineFragment(UnifiedContact uniContact, IContactTimelineCallback activityCallback) {
        this.uniContact = uniContact;
        this.activityCallback = activityCallback;
        timeline = null; // loaded in reloadUI()
    }

    /**
     * Used by the system to recreate the dialog; onCreateDialog then takes the callback and the
     * contact from the detail fragment that showed it, its target fragment.
     */
    public RestoreTimelineFragment() {
    }

    /**
     * The historical write runs before the parent reload, so that reload sees the flag it sets and
     * the updated note.
     */
    protected void doOk(DialogInterface dialog) {
        // do what was selected before ok click
        runHistoricalCommandAfterOk();

        dialog.dismiss();

        reloadParentUI();
    }

    /**
     * Cancel drops an unsaved historical toggle. Restores already run stay written, so the parent
     * may still need reloading, which onCancel does.
     */
    protected void doCancel(DialogInterface dialog) {
        dialog.cancel();
    }

    /** Runs for the cancel button as well as for the back button or a tap outside. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        reloadParentUI();
    }

    /**
     * The parent is reloaded only if something was written to the contact, by restore or by the
     * historical change.
     */
    private void reloadParentUI() {
        if (hasTimelineDataBeenChanged) {
            // Some timeline data were restored. Contact data needs to be reloaded.
            activityCallback.reloadUI(uniContact, ContactChangeEvent.Action.OVERWRITE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (uniContact == null) {
            ItemDetailFragment detailFragment = (ItemDetailFragment) getTargetFragment();
            activityCallback = detailFragment;
            uniContact = detailFragment.uniContact;
        }
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog supplies the container. reloadUI()
        // must come after rootView is stored, since it looks up every control through
        // this.rootView.
        View rootView = inflater.inflate(R.layout.item_detail_timeline_edit, null);
        // UI needs rootView
        this.rootView = rootView; // will be re-loaded after each change (restore, historical)
        // load all controls with data
        this.reloadUI();

        // prepare main dialog
        dialogTitle = "Restore timeline (uni " + uniContact.uniId + ", raw " + uniContact.getRawContactIds() + ")";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogTitle);
        builder.setView(rootView);

        // Add action buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                doOk(dialog);
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doCancel(dialog);
                   }
                });

        // prepare restore button
        Button restoreButton = rootView.findViewById(R.id.item_detail_timeline_edit_action_run);
        // The button stays disabled after a click until reloadUI() re-enables it, which happens
        // only when items remain.
        restoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // prevent duplicate runs caused by multiple click events
                Button button = rootView.findViewById(R.id.item_detail_timeline_edit_action_run);
                button.setEnabled(false);
                runRestoreTimelineCommand();
            }
        });

        // prepare historical checkbox
        CheckBox historicalControl = rootView.findViewById(R.id.item_detail_timeline_edit_historical);
        // Attached after the first reloadUI(), because runHistoricalCommand() needs getDialog(),
        // which is not yet available during onCreateDialog(). Later reloads that change the
        // checked state do fire it.
        historicalControl.setOnCheckedChangeListener((buttonView, isChecked) -> {
            runHistoricalCommand(isChecked);
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // By this point in the fragment lifecycle, the dialog window is available
        Button ok = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        ok.setEnabled(hasContactHistoricalStateChanged);
    }

    /**
     * Rebuilds the timeline from the contact and creates fresh adapter items, so all row
     * selections start unchecked after every reload.
     */
    private void reloadUI() {
        // build timeline from contact
        timeline = ContactTimeline.createFromUnifiedContact(uniContact);
        // create adapter layout
        TextView statusText;
        ListView timelineList;

        List<ListAdapterTimelineItem> listItems = getTimelineAdapterItems(uniContact, timeline);
        boolean hasItems = listItems.size() > 0;
        Log.i("tlc", "Restore timeline has " + listItems.size() + " items.");
        // prepare looks for list items
        int rowId = R.layout.item_detail_timeline_restore_list_content;
        listAdapter = new ArrayAdapter<ListAdapterTimelineItem>(getContext(), rowId, listItems) {
            // populate single row in adapter list
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                boolean isFirstCreation = convertView == null;
                if (isFirstCreation) {
                    convertView = getLayoutInflater().inflate(R.layout.item_detail_timeline_restore_list_content, parent,false);
                }
                CheckBox checkBox = convertView.findViewById(R.id.item_detail_timeline_restore_list_content_check);
                TextView whatView  = convertView.findViewById(R.id.item_detail_timeline_restore_list_content_what);
                TextView labelView = convertView.findViewById(R.id.item_detail_timeline_restore_list_content_label);
                TextView valueView = convertView.findViewById(R.id.item_detail_timeline_restore_list_content_value);

                ListAdapterTimelineItem listItem  = getItem(position);
                // if new list just created, force all rows to unselected
                if (isFirstCreation) {
                    checkBox.setSelected(false);
                }
                // Set on every bind so that a recycled row writes to the item it currently shows.
                checkBox.setOnCheckedChangeListener((v, checked) -> {
                    listItem.isChecked = checked;
                });
                // A recycled row takes the checked state of the item it now shows.
                checkBox.setChecked(listItem.isChecked);

                // Items whose data already exists in the contact are greyed out and cannot be
                // checked.
                boolean isEnabled = !listItem.isAlreadyInContact;
                checkBox.setEnabled(isEnabled);
                labelView.setEnabled(isEnabled);
                valueView.setEnabled(isEnabled);
                whatView.setEnabled(isEnabled);

                ContactTimelineItem timelineItem = listItem.timelineItem;
                labelView.setText(timelineItem.getLabelText());
                valueView.setText(timelineItem.value);
                whatView.setText(timelineItem.what);

                return convertView;
            }
        };

        timelineList = rootView.findViewById(R.id.item_detail_timeline_edit_list);
        statusText   = rootView.findViewById(R.id.item_detail_timeline_edit_status);
        // With no items the list is hidden and only the status text is shown.
        if (hasItems) {
            timelineList.setAdapter(listAdapter);
        } else {
            statusText.setText("No timeline items available.");
        }
        // having list or message visible depends on whether list has content or not
        timelineList.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        statusText.setVisibility(! hasItems ? View.VISIBLE : View.GONE);

        // prepare looks for controls
        // account spinner
        Spinner accountSpinner;
        accountSpinner = rootView.findViewById(R.id.item_detail_timeline_edit_account);
        // Only the contact's own accounts are offered. The biggest partial contact's account is
        // preselected.
        List<String> allAccounts = uniContact.getAccountNamesAsList();
        ContactGuiUtil.setAccountSpinnerNames(allAccounts, accountSpinner);
        String accountName = uniContact.getBiggestPartialContact().accountName;
        ContactGuiUtil.setAccountSpinnerSelectedItem(accountName, accountSpinner);
        // run button
        Button restoreButton = rootView.findViewById(R.id.item_detail_timeline_edit_action_run);
        // disable run if nothing in list
        restoreButton.setEnabled(hasItems);
        // historical checkbox
        CheckBox historicalControl = rootView.findViewById(R.id.item_detail_timeline_edit_historical);
        // No extra means not historical. Any value other than "no" counts as historical, including
        // a year value.
        ContactTimelineExtra historicalExtra = this.timeline.getTimelineExtraForKey(ContactTimelineExtra.KEY_HISTORICAL);
        boolean isHistorical = false;
        if (historicalExtra != null) {
            isHistorical = ! ContactUtil.isEqualString(historicalExtra.val, "no");
        }
        historicalControl.setChecked(isHistorical);
    }

    /**
     * One adapter item per timeline item, flagged when the contact already holds the same data. It
     * throws NullPointerException if an item cannot be converted to contact data.
     */
    private static List<ListAdapterTimelineItem> getTimelineAdapterItems(
        UnifiedContact contact, ContactTimeline timeline) {
        List<ContactTimelineItem> timelineItems = timeline.getTimelineItems();
        List<ListAdapterTimelineItem> resultItems;
        resultItems = new ArrayList<>();
        for (ContactTimelineItem timelineItem : timelineItems) {
            ListAdapterTimelineItem adapterItem = new ListAdapterTimelineItem(timelineItem);
            resultItems.add(adapterItem);
        }
        // set property whether same data already exists in contact
        for (ListAdapterTimelineItem adapterItem : resultItems) {
            if (contact.hasDataItem(adapterItem.timelineData)) {
                adapterItem.isAlreadyInContact = true;
            }
        }
        // check
        for (ListAdapterTimelineItem adapterItem : resultItems) {
            if (adapterItem.timelineData == null) {
                throw new IllegalStateException("Timeline data (not item!) is null: " + adapterItem.timelineItem);
            }
        }
        return resultItems;
    }

    /**
     * Reads the checked flags from the adapter items rather than from the row views, so rows
     * scrolled off screen still count.
     */
    private List<ListAdapterTimelineItem> getSelectedListItems() {
        List<ListAdapterTimelineItem> results = new ArrayList<>();
        int count = listAdapter.getCount();
        for (int pos = 0; pos < count; pos++) {
            ListAdapterTimelineItem item = (ListAdapterTimelineItem) listAdapter.getItem(pos);
            if (item == null) { continue; }
            if (item.isChecked) {
                results.add(item);
            }
        }
        return results;
    }

    // Restore only checked items.
    // The UI disables items already existing in the contact.
    private void runRestoreTimelineCommand() {
        List<ListAdapterTimelineItem> listItems = getSelectedListItems();
        // convert from UI list to timeline data (skip items with data==null)
        List<AbstractContactData> dataItems = new ArrayList<>();
        for (ListAdapterTimelineItem listItem : listItems) {
            if (listItem.timelineData != null) {
                dataItems.add(listItem.timelineData);
            }
        }
        // The selected spinner account is the target. If the contact has no partial contact for
        // it, the biggest partial contact is used instead.
        Spinner accountSpinner = rootView.findViewById(R.id.item_detail_timeline_edit_account);
        String dataAccountName = accountSpinner.getSelectedItem().toString();
        PartialContact partialContact = uniContact.getPartialContactByAccount(dataAccountName);
        if (partialContact == null) {
            Log.e("tlc", "Restore timeline: Cannot find partial contact for account \"" + dataAccountName + "\". Taking biggest instead.");
            partialContact = uniContact.getBiggestPartialContact();
        }
        int restoreCount = dataItems.size();
        Log.i("tlc", "Restore timeline runs " + restoreCount + " data from " + listItems.size() + " selected.");
        // The callback is called only when at least one item is selected. The flag makes the
        // parent reload even if the dialog is later cancelled.
        if (restoreCount > 0) {
            activityCallback.restoreTimelineData(partialContact, dataItems);
            hasTimelineDataBeenChanged = true;
        }
        // refresh UI
        reloadUI();
    }

    /**
     * The stored state counts as historical when the extra exists and its value is not "no".
     * Toggling back to the stored state disables OK again.
     */
    private void runHistoricalCommand(boolean isHistorical) {
        ContactTimelineExtra historicalExtra = timeline.getTimelineExtraForKey(ContactTimelineExtra.KEY_HISTORICAL);
        hasContactHistoricalStateChanged = isHistorical != ContactTimelineExtra.isValueExistAndDifferentFrom(historicalExtra, "no");
        // enable OK button only if the historical state differs from the stored one
        Button ok = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        ok.setEnabled(hasContactHistoricalStateChanged);
    }

    /**
     * Runs only on OK. Checked: create the extra, or set an existing one to the current year.
     * Unchecked: set an existing extra to "no" and never create one.
     */
    private void runHistoricalCommandAfterOk() {
        if (! hasContactHistoricalStateChanged) { return; }
        CheckBox historicalBox = rootView.findViewById(R.id.item_detail_timeline_edit_historical);
        boolean isHistorical = historicalBox.isChecked();
        // get/create "historical" timeline extra
        ContactTimelineExtra historicalExtra = timeline.getTimelineExtraForKey(ContactTimelineExtra.KEY_HISTORICAL);
        if (isHistorical) {
            // Checkbox is checked. Leave with/create historical extra.
            if (historicalExtra == null) {
                // "historical timeline extra" is not existing, need to create it
                historicalExtra = ContactTimelineExtra.createContactHistoricalExtra(true);
                timeline.addTimelineExtra(historicalExtra);
            } else {
                // "historical timeline extra" is existing, keep but update with current date
                historicalExtra.setValue(ContactUtil.getCurrentDateTime("yyyy"));
            }
        } else {
            // Checkbox is unchecked. Set "historical timeline extra" to "no" only if
            // it already existed before. Otherwise don't change anything.
            if (historicalExtra != null) {
                historicalExtra.setValue("no");
            }
        }
        // from here historicalExtra may exist or may not
        if (historicalExtra != null) {
            // write timeline to contact and database
            PartialContact partialContact;
            String newNote;
            // Take the partial contact with the bigger note.
            partialContact = uniContact.getPartialContactByBiggerNote();
            uniContact.prepareForUpdate();
            newNote = timeline.replaceTimelineXML(partialContact.note.note);
            partialContact.note.note = newNote;
            activityCallback.getContactService().updateContact(uniContact);
            hasTimelineDataBeenChanged = true;
            // refresh UI
            reloadUI();
        }
    }

    /**
     * Pairs a timeline item with its converted contact data. isChecked follows the row checkbox.
     * Construction fails when conversion returns null.
     */
    private static class ListAdapterTimelineItem {
        public ContactTimelineItem timelineItem;
        public AbstractContactData timelineData;
        public boolean isAlreadyInContact = false;
        public boolean isChecked = false;
        public ListAdapterTimelineItem(ContactTimelineItem timelineItem) {
            this.timelineItem = timelineItem;
            this.timelineData = timelineItem.toContactData();
            if (this.timelineData == null) {
                throw new NullPointerException("Could not create timeline data from entry: " + timelineItem);
            }
        }
    }

}
