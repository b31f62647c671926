/*
 * Fills and reads back the widgets of the contact data edit dialogs: the account spinner, the
 * action spinner and the timeline record checkbox, along with multi-line field sizing and a debug
 * cell. loadMetaDataUI fills a dialog's views, and the getters later read the same view ids from
 * the shown dialog by casting the DialogInterface to AlertDialog, so the layout must contain those
 * ids. deactivateTimelineRecordBox hides the record box, which makes loadMetaDataUI skip its
 * default and makes getTimelineRecordOnFlagFromDialog return false. Account names come either from
 * the caller's list or from the device accounts through AndroidContactsService.
 */
package net.sf.peldarel.util;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.sf.jaltator.AbstractContactData;
import net.sf.jaltator.AndroidContactsService;
import net.sf.jaltator.ContactName;
import net.sf.jaltator.ContactUtil;
import net.sf.jaltator.PartialContact;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.R;

public class ContactGuiUtil {
    /**
     * The line limit becomes 100 plus the number of newlines in the text and is only ever raised:
     * text with 3 newlines asks for 103 lines, which is set only if the current maximum is lower.
     * The SDK check is there because TextView.getMaxLines arrived with JELLY_BEAN.
     */
    public static void adjustMultiLineField(TextView textOrEdit, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int requiredLines = 100 + ContactUtil.countCharInString(text, '\n');
            int currentMax = textOrEdit.getMaxLines();
            if (requiredLines > currentMax) {
                textOrEdit.setMaxLines(requiredLines);
            }
        }
    }

    // ***** Action Spinner and Account Spinner UI
    public static void loadMetaDataUI(View rootView, UnifiedContact uniContact, AbstractContactData data) {
        Spinner accountSpinner = rootView.findViewById(R.id.item_detail_metadata_edit_account);
        if (data.isAccountChangePossible()) {
            ContactGuiUtil.loadAccountSpinner(uniContact, data, accountSpinner);
        }
        Spinner actionSpinner = rootView.findViewById(R.id.item_detail_metadata_edit_action);
        ContactGuiUtil.loadActionSpinner(data, actionSpinner);
        // timeline record checkbox (only if enabled and still visible)
        CheckBox recordTimelineBox = rootView.findViewById(R.id.item_detail_metadata_edit_record);
        // A box hidden or disabled before this call keeps its state, so
        // deactivateTimelineRecordBox is not undone here.
        if (recordTimelineBox.getVisibility() == View.VISIBLE && recordTimelineBox.isEnabled()) {
            recordTimelineBox.setChecked(Prefs.IS_RECORD_TIMELINE_ACTIVATED_BY_DEFAULT);
        }
    }

    /**
     * Fresh data offers only ADD. Loaded data offers OVERWRITE, then DELETE, then ADD unless the
     * data is a ContactName. A new adapter starts on its first item, so OVERWRITE is the default
     * for loaded data. The spinner shows each Action through its toString text.
     */
    private static void loadActionSpinner(AbstractContactData data, Spinner actionSpinner) {
        List<ContactChangeEvent.Action> actions = new ArrayList<>();
        if (data.isFresh()) {
            actions.add(ContactChangeEvent.Action.ADD);
        } else {
            actions.add(ContactChangeEvent.Action.OVERWRITE);
            actions.add(ContactChangeEvent.Action.DELETE);
            // an existing name gets no add action
            if (! (data instanceof ContactName)) {
                actions.add(ContactChangeEvent.Action.ADD);
            }
        }
        Context context = actionSpinner.getContext();
        ArrayAdapter<ContactChangeEvent.Action> spinnerAdapter
                = new ArrayAdapter<> (context, R.layout.item_detail_spinner_item, actions);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionSpinner.setAdapter(spinnerAdapter);
    }

    public static void setAccountSpinnerNames(List<String> accounts, Spinner accountSpinner) {
        Context context = accountSpinner.getContext();
        ArrayAdapter<String> spinnerAdapter
                = new ArrayAdapter<> (context, R.layout.item_detail_spinner_item, accounts);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(spinnerAdapter);
    }

    /**
     * Items are matched by their toString with equals, and the first match wins. If nothing
     * matches, including a null selectedName, the current selection stays.
     */
    public static void setAccountSpinnerSelectedItem(String selectedName, Spinner accountSpinner) {
        // select item in spinner
        for (int i = 0; i < accountSpinner.getCount(); i++) {
            String accountName = accountSpinner.getItemAtPosition(i).toString();
            if (accountName.equals(selectedName)) {
                accountSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * The spinner lists every device account, not only the contact's accounts. Names are added in
     * the order of accounts, so an index from accounts is also the spinner position.
     */
    public static void loadAccountSpinner(UnifiedContact uniContact, AbstractContactData dataItem, Spinner accountSpinner) {
        Context context = accountSpinner.getContext();
        List<Account> accounts = new AndroidContactsService(context).getAccounts();
        List<String> accountNames =  new ArrayList<>();
        for (Account account : accounts) {
            accountNames.add(account.name);
        }
        setAccountSpinnerNames(accountNames, accountSpinner);
        // Only data of a raw contact with a real id allows preselecting its account.
        String rawId = dataItem.rawContactId;
        if (! ContactUtil.isRealId(rawId)) {
            // cannot preselect
            return;
        }
        PartialContact partialContact = uniContact.getPartialContactByRawId(rawId);
        if (partialContact == null) {
            // A real raw id that has no partial contact in the unified contact throws here instead
            // of leaving the spinner on its first entry.
            throw new NullPointerException("Spinner loading on rawId=" + rawId + " has no partial contact.");
        }
        int idx = ContactUtil.getAccountIndex(accounts, partialContact.accountName);
        if (-1 == idx) { // account not found in accounts
            // cannot preselect
            return;
        }
        accountSpinner.setSelection(idx);
    }

    public static String getAccountNameFromAccountSelectedInDialog(DialogInterface dialogInterface) {
        Spinner accounts = ((AlertDialog)dialogInterface).findViewById(R.id.item_detail_metadata_edit_account);
        // An empty spinner has no selected item, which ends in the exception below.
        Object selectedItem = accounts.getSelectedItem();
        if (selectedItem == null) {
            throw new NullPointerException("There is no selected account in the dialog.");
        }
        return selectedItem.toString();
    }

    /**
     * Creates a partial contact from dialog, just containing the account name.
     *
     * @param dialogInterface Dialog to get the name from
     * @return partial contact/account from account select spinner
     */
    public static PartialContact createPartialContactFromAccountSelectedInDialog(DialogInterface dialogInterface) {
        PartialContact partialContact = new PartialContact();
        partialContact.accountName = ContactGuiUtil.getAccountNameFromAccountSelectedInDialog(dialogInterface);
        return partialContact;
    }

    public static boolean getTimelineRecordOnFlagFromDialog(DialogInterface dialogInterface) {
        CheckBox recordBox = ((AlertDialog)dialogInterface).findViewById(R.id.item_detail_metadata_edit_record);
        // A hidden box counts as off even when it is still checked.
        if (recordBox.getVisibility() != View.VISIBLE) { return false; }
        return recordBox.isChecked();
    }

    public static ContactChangeEvent.Action getEditActionFromDialog(DialogInterface dialogInterface, AbstractContactData dataItem) {
        // Fresh data always gives ADD, the only option loadActionSpinner offers for it. Otherwise
        // the selected item is cast back to Action, which holds because that spinner's adapter
        // holds Action values.
        ContactChangeEvent.Action action = ContactChangeEvent.Action.ADD;
        Spinner actions = ((AlertDialog)dialogInterface).findViewById(R.id.item_detail_metadata_edit_action);
        if (! dataItem.isFresh()) {
            action = (ContactChangeEvent.Action) actions.getSelectedItem();
        }
        return action;
    }

    public static void deactivateTimelineRecordBox(Dialog editDialog) {
        CheckBox recordBox = editDialog.findViewById(R.id.item_detail_metadata_edit_record);
        // Unchecking as well as hiding means a later read gives false from either check.
        recordBox.setChecked(false);
        recordBox.setVisibility(View.GONE);
    }

    public static void loadDataDebugUI(TableRow row, AbstractContactData dataItem) {
        TextView debugTextView = row.findViewById(R.id.item_detail_data_debug_item);
        // Row layouts without the debug view are left untouched.
        if (debugTextView == null) { return; }
        String rawId = dataItem.rawContactId;
        // An empty raw id is shown as "0".
        rawId = ContactUtil.isEmptyString(rawId) ? "0" : rawId;
        debugTextView.setText(rawId);
    }
}
