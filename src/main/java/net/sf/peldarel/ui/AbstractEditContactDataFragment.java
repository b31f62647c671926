package net.sf.peldarel.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.BaseTypes;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.List;

import net.sf.jaltator.AbstractContactData;
import net.sf.jaltator.AbstractContactLabelData;
import net.sf.jaltator.ContactUtil;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.R;
import net.sf.peldarel.util.ContactChangeEvent;
import net.sf.peldarel.util.ContactGuiUtil;
import net.sf.peldarel.util.IContactChangeListener;
import net.sf.peldarel.util.Prefs;

/**
 * Dialog for selecting and editing a single contact data record value;
 * may show timeline option.
 * <p>
 * Sub-classes must:
 * <ul>
 * <li> set layout for dialog
 * <li> set UI for field
 * <li> get new field data from dialog
 * </ul>
 */
public abstract class AbstractEditContactDataFragment
  extends DialogFragment {
  protected final AbstractContactData oldData;
  protected final UnifiedContact uniContact;
  protected final IContactChangeListener onContactChangedListener;
  /** set by {@link #onCreateDialogContactBuilder(String, View)} */
  protected View rootView;
  protected boolean hasValidityListeners = false; // true, once the validity listeners are set
  /** Whether a non-empty label is required for valid input. */
  protected boolean hasValidityLabelData = true;
  protected String dialogTitle;

  /**
   * The root view is set later by {@link #onCreateDialogContactBuilder(String, View)}.
   */
  public AbstractEditContactDataFragment(AbstractContactData data, UnifiedContact uniContact, IContactChangeListener onContactChangedListener) {
    if (data == null) {
      throw new IllegalArgumentException("Null contact data. Use an empty one if necessary.");
    }
    this.oldData = data;
    this.uniContact = uniContact;
    this.onContactChangedListener = onContactChangedListener;
    this.rootView = null;
    this.dialogTitle = null;
  }

  /**
   * Used by the system to recreate the dialog, e.g. on rotation. The data and the listener are not
   * kept, so onCreate closes the dialog again.
   */
  public AbstractEditContactDataFragment() {
    this.oldData = null;
    this.uniContact = null;
    this.onContactChangedListener = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (oldData == null) {
      setShowsDialog(false);
      dismissAllowingStateLoss();
    }
  }

  
  //** Basics for dialog creation
  

  /**
   * @return Field of viewId (via R.id) in the dialog or else in rootView
   */
  @SuppressWarnings("unchecked") // for hard cast
protected <T extends View> T findViewById(int viewId) {
    
    // Looks in the shown dialog first. Before the dialog exists, the view falls back to rootView.
    AlertDialog dialog = (AlertDialog) getDialog();
    if (null != dialog) {
      View thisView = dialog.findViewById(viewId);
      if (null != thisView) {
        
        return (T)thisView;
      }
    }
    if (null == rootView) throw new IllegalStateException("You should really have set the rootView member");
    View myView = rootView.findViewById(viewId);
    // Returns null when the id is absent. A wrong T fails with a cast error at the caller, not
    // here.
    return (T)myView;
  }
  
  protected abstract void setDialogUIFromData(AlertDialog contactDataDialog, AbstractContactData contactData);
  
  protected abstract AbstractContactData getDataFromDialog(AlertDialog contactDataDialog);
  
  
  /**
   * @return Initialized contact data text fields to be hooked for "contact modified" event handling
   */
  protected abstract List<? extends EditText> getDataTextFields();
  
  /**
   * Create title for dialog: "New|Edit [label] name [(data id)]"
   * @param contactDataName like "address" or "organization".
   * @return 
   */
  protected String createDataDialogTitle(String contactDataName) {
    StringBuilder sb = new StringBuilder();
    // This gives, for example, "Edit home address (17)", or "New address" for fresh data.
    if (this.oldData.isFresh()) {
      sb.append("New ");
    } else {
      sb.append("Edit ");
      if (oldData instanceof AbstractContactLabelData) {
        AbstractContactLabelData cld = (AbstractContactLabelData)oldData;
        sb.append(cld.label).append(" ");
      }
    }
    sb.append(contactDataName);
    if (this.oldData.isLoaded()) {
      sb.append(" (").append(this.oldData.dataId).append(")");
    }
    return sb.toString();
  }

  
  /**
   * Create the dialog builder with title and view; the view becomes {@link #rootView}.
   */
  protected AlertDialog.Builder onCreateDialogContactBuilder(String dialogTitle, View view) {
    this.dialogTitle = dialogTitle;
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(dialogTitle);    
    builder.setView(view);
    this.rootView = view;
    return builder;
  }

  /**
   * Set UI from the data and then disable OK, if validity listeners are set.
   * To be called from onStart() or later lifecycle method. Else, the dialog is not shown yet.
   * 
   * @see #onCreateDialogContactBuilder(String, View)
   */
  protected void onStartContactDialog(final AlertDialog dialog) {
    setDialogUIFromData(dialog, oldData);
    // setLabelDataNotEmptyListeners must already have run, otherwise OK is not disabled here.
    if (hasValidityListeners) {
      // OK stays disabled until the data has been changed
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }
  }
  
  protected String getSelectedLabel() {
    Spinner labelFixView = findViewById(R.id.item_detail_label_edit_fix);
    AutoCompleteTextView labelVarView = findViewById(R.id.item_detail_label_edit_var);
    if (null == labelFixView) {
      throw new NullPointerException("Dont ask for the label widget if you dont have it.");
    }
    // The label is read from whichever label widget is currently visible.
    return (labelFixView.getVisibility() == View.VISIBLE)
        ? labelFixView.getSelectedItem().toString()
        : labelVarView.getText().toString();
  }
  
  /**
   * Get non-empty value of field. Return null, if it is empty.
   */
  protected String getFieldValue(View detailView) {
    // Views that are not a TextView count as empty.
    String text = detailView instanceof TextView
        ? ((TextView)detailView).getText().toString()
                : null;
    return ContactUtil.isEmptyString(text) ? null : text; 
  }

  /**
   * @return Is the label (if required) and at least one of the values filled?
   */
  protected boolean isCurrentInputPlusLabelValid(AbstractContactData acd) {
    if (hasValidityLabelData) {
      String label = getSelectedLabel();
      if (ContactUtil.isEmptyString(label)) {
        return false;
      }
    }
    // Valid only if at least one value is non-empty.
    for (String val : acd.getValues()) {
      if (!ContactUtil.isEmptyString(val)) {
        return true;
      }
    }
    return false;
  }

  protected void enableOkButtonBasedOnValues(AlertDialog dialog) {
    if (!hasValidityListeners) {
      return;
    }
    AbstractContactData acd = getDataFromDialog(dialog);
    // Input equal to the old data keeps OK disabled, even when it is valid.
    boolean enabled = acd.hasEqualValuesTo(oldData) ? false :
      // only changed and valid input is accepted
      isCurrentInputPlusLabelValid(acd);
    
    setDialogTitleToModified(dialog, enabled);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
  }
  
  /**
   * Mark dialog as different to original via modified status 
   * and set dialog title accordingly.
   * @param dialog
   * @param modified
   */
  private void setDialogTitleToModified(AlertDialog dialog, boolean modified) {
    // The stored title is updated so that the star is added or removed only once. " (*)" is 4
    // characters, so "Edit phone (*)" becomes "Edit phone".
    String title = dialogTitle;
    if (title == null) {
      title = "Edit" + (modified ? " (*)" : " (-)"); 
    }
    // Do we want a star on the title?
    if (modified && (!title.endsWith(" (*)"))) {
      title += " (*)";
    } else if (!modified && title.endsWith(" (*)")) {
      title = title.substring(0, title.length() - 4);
    } // else title correct
    dialogTitle = title;
    dialog.setTitle(title);
  }

  protected void setLabelData(final AlertDialog dialog, String[] contactLabels, AbstractContactData abstractContactData) {
    final AbstractContactLabelData contactData = (AbstractContactLabelData)abstractContactData;
    final Spinner labelSpinner = findViewById(R.id.item_detail_label_edit_fix);
    final AutoCompleteTextView labelText = findViewById(R.id.item_detail_label_edit_var);
    // The last label is taken as the entry that switches to free-text input.
    final List<String> labels = Arrays.asList(contactLabels);
    final ArrayAdapter<String> labelAdapter =
        new ArrayAdapter<>(this.getContext(), R.layout.item_detail_spinner_item, labels);
    // The spinner gets its own adapter, so the text field's filtering leaves its items whole.
    labelSpinner.setAdapter(new ArrayAdapter<>(this.getContext(), R.layout.item_detail_spinner_item, labels));
    labelText.setAdapter(labelAdapter);
    // barely used, except by select item below
    labelText.setThreshold(0);
    labelSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
      /** switch to the text field when the last item is selected */
      @Override
      public void onItemSelected(AdapterView<?> parent, View spinnerArg, int pos, long id) {
        // "other" selected? then open up and jump to the "user-chosen labels" field (shown by layout)
        if (pos == parent.getCount() - 1) {
          // "User defined" selected: hide spinner
          labelSpinner.setVisibility(View.GONE);
          // and see what user types
          labelText.setVisibility(View.VISIBLE);
          labelText.requestFocus();
          // OK is disabled after switching to free text, until typing validates it again.
          if (Prefs.IS_TEXTFIELD_VALIDATION_ACTIVE) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
          }
        }
        
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        // nothing
      }      
    });
    labelText.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Show again the drop down list of all labels.
        labelAdapter.getFilter().filter(null);
        labelText.showDropDown();
      }
    });
    labelText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // Positions outside the label list are logged and ignored.
        if (pos < 0 || pos >= labels.size()) {
          Log.e("tlc", "Contact label: Unexpected label pos=" + pos + " for labels=" + labels.size());
          return;
        }
        // Picking a suggestion switches back to the spinner at the picked label and validates
        // again. The position counts in the filtered suggestions.
        labelText.setVisibility(View.GONE);
        labelSpinner.setSelection(labels.indexOf(parent.getItemAtPosition(pos)));
        labelSpinner.setVisibility(View.VISIBLE);
        labelSpinner.requestFocus();
        AbstractEditContactDataFragment.this.enableOkButtonBasedOnValues(dialog);
      }
    });
    
    // A label value of 0 shows the stored label as free text. Any other value selects it in the
    // spinner by its text, or the first label when there is none (a fresh item).
    if (contactData.getLabelAsInt() == BaseTypes.TYPE_CUSTOM) { // no predefined label: show free text
      labelSpinner.setVisibility(View.GONE);
      labelText.setVisibility(View.VISIBLE);
      labelText.setText(contactData.label);
    } else {
      labelSpinner.setVisibility(View.VISIBLE);
      labelText.setVisibility(View.GONE);
      labelSpinner.setSelection(Math.max(0, labels.indexOf(contactData.label)));
    }
  }
    
  /**
   * @see {@link #hasValidityListeners}
   */
  protected void setLabelDataNotEmptyListeners(final AlertDialog dialog, boolean hasValidityLabelData) {
    // With validation off, nothing is registered and hasValidityListeners stays false, so OK is
    // never disabled by this class.
    if (!Prefs.IS_TEXTFIELD_VALIDATION_ACTIVE) {
      return;
    }
    
    this.hasValidityLabelData = hasValidityLabelData;
    final View.OnKeyListener okKeyListener = new View.OnKeyListener() {
      // re-validate on each key release
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
          enableOkButtonBasedOnValues(dialog);
        }
        // Returns false so the key event still reaches the field.
        return false;
      }
    };
    final View.OnFocusChangeListener okFocusListener = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          enableOkButtonBasedOnValues(dialog);
        } // else wait for text 
      }
    };

    // main field(s): email, street, organization
    for (TextView field : getDataTextFields()) {
      if (field != null) {
        field.setOnKeyListener(okKeyListener);
        field.setOnFocusChangeListener(okFocusListener);
      } else {
        Log.e("tlc", "Null textview encountered.");
      }
    }
    // label: phone, address, organization
    if (hasValidityLabelData) {
      // Reads rootView directly, so onCreateDialogContactBuilder must have run before this.
      AutoCompleteTextView label = rootView.findViewById(R.id.item_detail_label_edit_var);
      if (label == null) {
        throw new NullPointerException("Null label view encountered.");
      }
      label.setOnKeyListener(okKeyListener);
      label.setOnFocusChangeListener(okFocusListener);
    }

    // action (delete, edit, new etc.)
    Spinner action = rootView.findViewById(R.id.item_detail_metadata_edit_action);
    if (action != null) {
      action.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long itemId) {
          // The action spinner must hold ContactChangeEvent.Action items, otherwise this cast
          // fails.
          ContactChangeEvent.Action act = (ContactChangeEvent.Action)action.getItemAtPosition(pos);
          if (act == ContactChangeEvent.Action.DELETE) {
            // Always allow deleting
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
          } else {
            // Otherwise validate the values
            enableOkButtonBasedOnValues(dialog);
          }
        }
  
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          // do nothing
        }      
      });
    }
    // Set last, so the flag is true only once all listeners are attached.
    hasValidityListeners = true;
  }
  
  
  // Interface to Dialog and dialog handling

  /**
   * Return new ContactChangeEvent for modifying value.
   * @param dialog
   * @return
   */
  private ContactChangeEvent createContactChangeEventFromDialog(DialogInterface dialog) {
    // Both account names are read only when the account can change, otherwise both are null. The
    // dialog's selected account goes into newAccountName and the raw contact's current account
    // into oldAccountName.
    boolean accountChangePossible = oldData.isAccountChangePossible();
    String newAccountName = accountChangePossible 
        ? ContactGuiUtil.getAccountNameFromAccountSelectedInDialog(dialog) : null;
    String oldAccountName = null;
    if (accountChangePossible) { 
      oldAccountName = uniContact != null 
          ? uniContact.getAccountNameByRawId(oldData.rawContactId) : null;
    }
    boolean isRecordingOn = ContactGuiUtil.getTimelineRecordOnFlagFromDialog(dialog);
    ContactChangeEvent.Action action = ContactGuiUtil.getEditActionFromDialog(dialog, oldData);
    // Requires the dialog to be an AlertDialog.
    AbstractContactData newData = getDataFromDialog((AlertDialog)dialog);
    
    return new ContactChangeEvent(oldData, newData, oldAccountName, newAccountName, isRecordingOn, action);
  }

  /**
   * Notify listener with new contact data and dismiss dialog.
   * 
   * @param dialog dialog bean
   */
  protected void doOk(DialogInterface dialog) {
    // The event is built before dismissing, because it reads the dialog's views.
    ContactChangeEvent ce = createContactChangeEventFromDialog(dialog);
    dialog.dismiss();
    // Without a listener, the dialog is just dismissed.
    if (onContactChangedListener != null) {
      Log.e("tlc",ce.getContactClassName() + " \"" + ce.action + "\": " + ce.oldData + " -> " + ce.newData 
          + ", acc: " + ce.oldAccountName + " -> " + ce.newAccountName);
      onContactChangedListener.onContactChanged(ce);
    }
  }
  
  /**
   * Notify listener that nothing changed and dismiss dialog.
   * @param dialog
   */
  protected void doCancel(DialogInterface dialog) {
    dialog.cancel();
    if (onContactChangedListener != null) {
      // A null event tells the listener that the edit was cancelled.
      onContactChangedListener.onContactChanged(null);
    }
  }
  

}
