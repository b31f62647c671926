/*
 * Shows one contact's details in table rows (name and portrait, phones, emails, postal addresses,
 * notes, organization, birthday, timeline count). When no contact id argument is given, it instead
 * opens a name dialog to create a contact. onCreate loads the UnifiedContact through
 * AndroidContactsService, and onCreateView inflates the layout and hands over to
 * onCreateView_SeeContact, which rebuilds every section from the shared uniContact field. Tapping
 * a row opens an edit dialog fragment whose listener changes uniContact's partial contacts after
 * prepareForUpdate, writes them with updateContact, and calls reloadUI to rebuild the view (and,
 * in two-pane mode, the host's list). Portrait activity results and permission results are first
 * offered to ContactPortraitUtil.
 */
package net.sf.peldarel;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.List;

import net.sf.jaltator.AbstractContactData;
import net.sf.jaltator.AndroidContactsService;
import net.sf.jaltator.ContactAddress;
import net.sf.jaltator.ContactAvatar;
import net.sf.jaltator.ContactBirthday;
import net.sf.jaltator.ContactItem;
import net.sf.jaltator.ContactItem.LabelValueType;
import net.sf.jaltator.ContactName;
import net.sf.jaltator.ContactNote;
import net.sf.jaltator.ContactOrganization;
import net.sf.jaltator.ContactUtil;
import net.sf.jaltator.PartialContact;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.timeline.ContactTimeline;
import net.sf.peldarel.timeline.ContactTimelineExtra;
import net.sf.peldarel.timeline.ContactTimelineItem;
import net.sf.peldarel.ui.EditContactAddressFragment;
import net.sf.peldarel.ui.EditContactBirthdayFragment;
import net.sf.peldarel.ui.EditContactEmailFragment;
import net.sf.peldarel.ui.EditContactNameFragment;
import net.sf.peldarel.ui.EditContactNoteFragment;
import net.sf.peldarel.ui.EditContactOrganizationFragment;
import net.sf.peldarel.ui.EditContactPhoneFragment;
import net.sf.peldarel.ui.EditContactPortraitFragment;
import net.sf.peldarel.ui.IContactPortraitCallback;
import net.sf.peldarel.ui.IContactReloadCallback;
import net.sf.peldarel.ui.IContactTimelineCallback;
import net.sf.peldarel.ui.RestoreTimelineFragment;
import net.sf.peldarel.util.ContactChangeEvent;
import net.sf.peldarel.util.ContactFieldEditTrigger;
import net.sf.peldarel.util.ContactGuiUtil;
import net.sf.peldarel.util.ContactPortraitUtil;
import net.sf.peldarel.util.IContactChangeListener;
import net.sf.peldarel.util.Prefs;

/**
 * A fragment representing a single Item detail screen.
 * This fragment is either contained in a {@link ItemListActivity}
 * in two-pane mode (on tablets) or a {@link ItemDetailActivity}
 * on handsets.
 */
public class ItemDetailFragment extends Fragment
  implements IContactPortraitCallback, IContactTimelineCallback {
  // one-time listener notified after a portrait activity result
  public IContactReloadCallback activityResultReloadListener;
  
  /**
   * Argument-bundle key holding the contact's uni id; when the argument is absent or null the
   * fragment runs in add-contact mode.
   */
  public static final String ARG_ITEM_ID = "contact_id";
  /**
   * Used both as the fragment-manager tag for every dialog this fragment shows and as the log tag.
   */
  public static final String DIALOG_SHOW_TAG = "tlc";
  
  /**
   * True when the arguments carried an id; onCreateView uses it to choose between the detail page
   * and the add page.
   */
  private boolean isViewContact = false;
  /**
   * Set in onCreate; when true, reloadUI treats the host as an ItemListActivity and refreshes its
   * list as well.
   */
  private boolean isTwoPane = false;
  
  /**
   * Root of the inflated layout; every build method looks up its table here, so none of them may
   * run before onCreateView has assigned it.
   */
  private ViewGroup rootView;
  /**
   * Inflater kept from onCreateView and reused to inflate each table row during later rebuilds.
   */
  private LayoutInflater layoutInflater;

  /**
   * Created in onCreate with the fragment's context; all loads and writes go through it, and the
   * portrait dialog reaches it through getContactService.
   */
  private AndroidContactsService contactService;
  /**
   * Contact currently shown; it stays null in add mode until a contact is created, when loading
   * fails in onCreate, and after a delete in two-pane mode.
   */
  public UnifiedContact uniContact;
  /**
   * Toolbar layout found in the host activity; setHeaderText looks it up again on each call
   * instead of reading this field.
   */
  private CollapsingToolbarLayout toolBar;
  /**
   * Header text prepared in onCreate: a placeholder first, then the display name plus a space plus
   * the account names text once a contact loads.
   */
  private String headerText;

  /**
   * Fragments need a public no-argument constructor so the framework can recreate them; data
   * arrives through the arguments bundle instead.
   */
  public ItemDetailFragment() {
  }
  
  /**
   * Any host whose runtime class is not exactly ItemDetailActivity counts as two-pane, because
   * equals compares the classes exactly; a subclass of ItemDetailActivity would also count as
   * two-pane.
   */
  private boolean isTabletMode() {
    Activity activity = getActivity();
    Class<? extends Activity> actCla = activity.getClass();
    boolean singleActivity = actCla.equals(ItemDetailActivity.class);
    return !singleActivity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Two-pane detection and the service both need the attached activity and context, which are
    // available from onCreate on.
    super.onCreate(savedInstanceState);
    isTwoPane = isTabletMode();
    contactService = new AndroidContactsService(getContext());

    // The arguments bundle must have been set by the creator; getString on a missing bundle would
    // throw here.
    Bundle b = getArguments();
    String itemId = b.getString(ARG_ITEM_ID);
    isViewContact = (itemId != null);
    if (isViewContact) {
      // Placeholder title, replaced below once the contact loads successfully.
      headerText = "No contact loaded";
    }
    else {
      headerText = "Add new contact";
    }
    // isViewContact=false --> new contact
    Log.e(DIALOG_SHOW_TAG, "Detail fragment: onCreate, is view (not edit)=" + isViewContact + ", is tablet=" + isTwoPane);
    if (isViewContact) {
      // When loading fails, the early return leaves uniContact null, and onCreateView_SeeContact
      // later stops at its own null check instead of building rows.
      uniContact = contactService.loadContactByUniId(itemId);
      if (uniContact == null) {
        Prefs.showToast("There is no contact with id=" + itemId);
        return;
      }
      // For example, display name "Ann Lee" and account text "mail" give the header "Ann Lee
      // mail".
      headerText = uniContact.getDisplayName();
      headerText += " " + uniContact.getAccountNamesAsText();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the framework adds the returned view to the container itself.
    View rootView = inflater.inflate(R.layout.item_detail, container, false);
    
    Activity activity = getActivity();
    // The collapsing toolbar belongs to the host activity's layout, not the fragment's, so it is
    // looked up through the activity.
    CollapsingToolbarLayout appBarLayout = activity.findViewById(R.id.toolbar_layout);

    // The fields must be assigned before either page builder runs, since the builders read
    // this.rootView and this.layoutInflater; the local rootView shadows the field here.
    this.rootView = (ViewGroup) rootView;
    this.layoutInflater = inflater;
    toolBar = appBarLayout;

    if (isViewContact) {
      // Show the selected contact.
      onCreateView_SeeContact();
    }
    else {
      // In add mode no detail rows are built yet; they appear through reloadUI once the name
      // dialog creates the contact.
      onCreateView_AddContact();
    }

    return rootView;
  }
  
  /**
   * Add new contact page.
   */
  private void onCreateView_AddContact() {
    // Replaces the title as soon as the add page opens.
    setHeaderText("Adding contact");
    // An empty name is handed to the dialog; uniContact is still null in add mode at this point.
    ContactName contactName = new ContactName();
    EditContactNameFragment edit = new EditContactNameFragment(contactName, uniContact, new IContactChangeListener() {
      @Override
      public void onContactChanged(ContactChangeEvent value) {
        // A null event means the dialog was cancelled; in single-pane mode the activity closes,
        // and in two-pane mode the empty detail pane stays.
        if (value == null) {
          goBackToContactList();
          return;
        }
        
        // The new contact starts as one partial contact holding only the entered name, the chosen
        // account and a note seeded with the timeline start XML.
        PartialContact partialContact = new PartialContact();
        partialContact.name.copyFrom(value.newData);
        partialContact.accountName = value.newAccountName;
        partialContact.note.note = createContactTimelineStart();

        // The reload below looks the contact up by partialContact.uniId as it stands after
        // addContact returns.
        contactService.addContact(partialContact);

        UnifiedContact uniContact = contactService.loadContactByUniId(partialContact.uniId);

        // ADD lets a two-pane host insert the contact into its list; in both modes the new contact
        // then becomes uniContact and its detail rows are built.
        reloadUI(uniContact, ContactChangeEvent.Action.ADD);
      }
    });
    edit.show(getFragmentManager(), DIALOG_SHOW_TAG);
  }

  private String createContactTimelineStart() {
    // The timeline holds only a creation extra and is serialised to XML; buildTimeline later reads
    // the timeline back from the contact's notes through ContactTimeline.createFromUnifiedContact.
    ContactTimelineExtra extra = ContactTimelineExtra.createContactCreationExtra();
    ContactTimeline contactTimeline = new ContactTimeline();
    contactTimeline.addTimelineExtra(extra);
    return contactTimeline.toXML();
  }

  /**
   * Contact was deleted, so go back to contact list activity.
   */
  private void goBackToContactList() {
    // In two-pane mode the list stays on screen, so nothing is closed; reloadUI clears the detail
    // pane for that case instead.
    if (!isTwoPane) {
      // single pane: close this activity
      getActivity().finish();
    }
  }

  private void setHeaderText(String newText) {
    Activity activity = getActivity();
    // The title is only set when the host layout has the toolbar; otherwise the call does nothing.
    CollapsingToolbarLayout appBarLayout = activity.findViewById(R.id.toolbar_layout);
    if (appBarLayout != null) {
      appBarLayout.setTitle(newText);
    }
  }

  /**
   * Reloads the header portrait from the biggest avatar.
   */
  @Override
  public void reloadPortrait(boolean hiRes) {
    // Called back by the portrait dialog after a change. When the contact has no avatar, the
    // current header image is kept untouched.
    if (!uniContact.hasAvatar()) {
      // nothing to reload
      return;
    }
    
    ContactAvatar biggestAvatar = uniContact.getBiggestAvatar();
    Bitmap bigPortrait;
    // High resolution is read through the content resolver into highResImage; low resolution goes
    // through the service into lowResImage, so the matching field is read afterwards.
    if (hiRes) {
      biggestAvatar.loadHiResPortrait(getContext().getContentResolver());
      bigPortrait = biggestAvatar.highResImage;
    }
    else {
      contactService.loadAvatarLowResPortrait(biggestAvatar);
      bigPortrait = biggestAvatar.lowResImage;
    }
    
    View toolbarImage = getActivity().findViewById(R.id.detail_toolbar_image);
    // When no bitmap was obtained, or the activity has no toolbar image view, the previous header
    // image stays as it is.
    if (bigPortrait != null) {
      if (toolbarImage != null) {
        ImageView image = (ImageView) toolbarImage;
        image.setImageBitmap(bigPortrait);
      }
    }
  }

  /**
   * Show the biggest portrait possible.
   * @param uniContact contact whose portrait is shown
   */
  private void setHeaderPortrait(UnifiedContact uniContact) {
    // Only displays bitmaps already held by the avatar and loads nothing; buildContactName loads
    // the high-resolution image before calling this.
    View toolbarImage = getActivity().findViewById(R.id.detail_toolbar_image);
    if (toolbarImage != null) {
      ImageView image = (ImageView) toolbarImage;
      ContactAvatar biggestAvatar = uniContact.getBiggestAvatar();
      if (biggestAvatar.hasData()) {
        Bitmap bigPortrait;
        // A loaded high-resolution image wins; otherwise the low-resolution one is used.
        boolean hiRes = biggestAvatar.hasHighResImage();
        if (hiRes) { 
          bigPortrait = biggestAvatar.highResImage;
        }
        else {
          bigPortrait = biggestAvatar.lowResImage;
        }
        // Size and byte-count logging happens only when the portrait debug flag is on.
        if (ContactUtil.DEBUG_PORTRAIT) {
          String resolution = hiRes ? "hi" : "low";
          String portraitDetails = bigPortrait.getWidth() + "x" + bigPortrait.getHeight();
          int bytes = bigPortrait.getByteCount();
          Log.e(DIALOG_SHOW_TAG, "Showing " + resolution + "-res portrait (" + portraitDetails + "), bytes=" + bytes + ", uniId=" + uniContact.uniId);
        }
        image.setImageBitmap(bigPortrait);
      }
      else {
        if (ContactUtil.DEBUG_PORTRAIT) {
          Log.e(DIALOG_SHOW_TAG, "Not showing any portrait, none present, uniId=" + uniContact.uniId);
        }
        // Clearing the image keeps the previous contact's portrait from staying visible when the
        // new contact has none.
        image.setImageBitmap(null);
      }
    }
  }

  /**
   * Either contact was deleted, or this contact changed in list.
   */
  @Override
  public void reloadUI(UnifiedContact uniContact, ContactChangeEvent.Action action) {
    // The cast requires the two-pane host to be an ItemListActivity, which refreshes its own list
    // row for the contact and action.
    if (isTwoPane) {
      // activity will refresh its UI of the list
      ItemListActivity itemListActivity = (ItemListActivity) getActivity();
      itemListActivity.reloadContactListUI(uniContact, action);
      
      if (action == ContactChangeEvent.Action.DELETE) {
        // we now show no contact, thereby clear our old one
        this.uniContact = null;
        // The pane stays open but empty, since no contact is selected any more.
        clearContactDetailView();
      }
      else {
        // keep loaded contact but refresh its UI view
        this.uniContact = uniContact;
        // Rebuilds every section in place; each builder empties its table first, so rows are not
        // duplicated.
        onCreateView_SeeContact();
      }
    }
    else {
      // In single-pane mode a delete finishes the activity, and uniContact is left as it was.
      if (action == ContactChangeEvent.Action.DELETE) {
        // Contact was deleted, so go back to contact list activity.
        goBackToContactList();
      }
      else {
        this.uniContact = uniContact;
        onCreateView_SeeContact();
      }
    }
  }
  
  private void clearContactDetailView() {
    // Only direct children of rootView are touched: tables are emptied and text views blanked,
    // while views nested inside other containers are left alone.
    final int childCount = rootView.getChildCount();
    
    for (int x = 0; x < childCount; x++) {
      View childAt = rootView.getChildAt(x);
      if (childAt instanceof TableLayout) {
        TableLayout table = (TableLayout) childAt;
        table.removeAllViews();
      }
      else if (childAt instanceof TextView) {
        TextView textView = (TextView) childAt;
        textView.setText("");
      }
    }
  }

  /**
   * Creates detail view of a contact.
   */
  private void onCreateView_SeeContact() {
    // Guards against a failed load in onCreate or a cleared contact; later builders dereference
    // uniContact without checking.
    if (uniContact == null) { 
      Prefs.debugMsg(getActivity(), "suddenly there is no contact to view");
      return;
    }
    
    // The name section comes first because it also sets the toolbar title and loads the portrait;
    // each following section replaces its own table's rows.
    buildContactName();
    
    buildAccountAtBottom();
    
    buildPhones();
    
    buildEmails();
    
    buildAddresses();
    
    buildNotes();

    buildOrganization();
    
    buildBirthday();

    buildTimeline();
  }

  private void buildAccountAtBottom() {
    // Shows the account names, a comma and the id description; for example, "mail" and "raw 12"
    // give "mail, raw 12".
    TextView tv = rootView.findViewById(R.id.item_detail_account_view);
    StringBuilder sb = new StringBuilder();
    sb.append(uniContact.getAccountNamesAsText());
    sb.append(", ");
    sb.append(uniContact.getIdDescription());
    tv.setText(sb.toString());
  }

  private boolean editName(ContactName nameToChange) {
    // Runs the name dialog for an existing contact; the returned true lets the edit trigger treat
    // the tap as handled.
    EditContactNameFragment edit = new EditContactNameFragment(nameToChange, uniContact, new IContactChangeListener() {
      @Override
      public void onContactChanged(ContactChangeEvent value) {
        if (value == null) {
          // cancel pressed, no action
          return;
        }
        // As in every edit listener here, prepareForUpdate is called on the contact before its
        // data is changed and written.
        uniContact.prepareForUpdate();
        ContactName contactName = (ContactName) value.newData;
        try {
          // A delete chosen in the name dialog removes the whole contact, not just its name.
          if (value.isDeleteAction()) {
            // hard delete in this activity
            contactService.deleteContact(uniContact);
            // remove contact from list,
            reloadUI(uniContact, ContactChangeEvent.Action.DELETE);

          }
          else {
            // the name is set on all partial contacts of the unified contact
            uniContact.setNameForAll(contactName);
            // reloadUI sits inside the try, so when the write throws, the exception is only logged
            // and the view is not rebuilt.
            contactService.updateContact(uniContact);
            // refresh the detail view after the write
            reloadUI(uniContact, ContactChangeEvent.Action.OVERWRITE);
          }

        }
        catch (Exception ex) {
          Log.e(DIALOG_SHOW_TAG, "Unable to update name: " + ex.toString());
        }
      }
    });
    
    edit.show(getFragmentManager(), DIALOG_SHOW_TAG);
    return true;
  }

  private void buildContactName() {
    // One unified name is shown, built from the contact's partial contacts.
    ContactName contactName = uniContact.getUnifiedName();
    
    // Show contact info in the action bar.
    setHeaderText(contactName.getShortName());
    
    // load biggest portrait
    ContactAvatar biggestAvatar = null;
    // The high-resolution portrait is loaded only when missing, so repeated rebuilds reuse the
    // bitmap already in memory.
    if (uniContact.hasAvatar()) {
      biggestAvatar = uniContact.getBiggestAvatar();
      if (!biggestAvatar.hasHighResImage()) {
        biggestAvatar.loadHiResPortrait(getContext().getContentResolver());
      }
    }
    
    setHeaderPortrait(uniContact);
    
    TableLayout nameTable = rootView.findViewById(R.id.item_detail_names_tab);
    // The table is emptied before the single name row is added, so a rebuild replaces the row
    // instead of appending another one.
    nameTable.removeAllViews();
    TableRow name = (TableRow) layoutInflater.inflate(R.layout.item_detail_name_show, nameTable, false);
    nameTable.addView(name);

    TextView nameText;
    // Looking this up in the table finds the view in the row just added, since the table holds no
    // other row.
    nameText = nameTable.findViewById(R.id.item_detail_name_show_text);
    ImageView nameAction = nameTable.findViewById(R.id.item_detail_name_show_action);
    TextView nameTextDebug = name.findViewById(R.id.item_detail_data_debug_item);

    nameText.setText(contactName.getCompleteName());
    
    // Without a low-resolution image, the thumbnail keeps whatever the inflated layout shows.
    if (biggestAvatar != null && biggestAvatar.hasLowResImage()) {
      nameAction.setImageBitmap(biggestAvatar.lowResImage);
    }

    nameTextDebug.setText(uniContact.uniId);
    
    // Tapping the name opens the name dialog on the unified name object built above.
    ContactFieldEditTrigger.addListener(nameText, () -> editName(contactName));
    
    // A long press on the thumbnail opens the portrait editor; returning true consumes the long
    // click.
    nameAction.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return editPortrait();
      }
    });
  }

  private boolean editPortrait() {
    // The dialog gets this fragment as its IContactPortraitCallback (reloadPortrait,
    // getContactService, permission check) and as its target fragment.
    EditContactPortraitFragment frag = new EditContactPortraitFragment(this, uniContact);
    frag.setTargetFragment(this, 0);
    frag.show(getFragmentManager(), DIALOG_SHOW_TAG);

    return true;
  }
  
  private boolean editPhone(ContactItem phone) {
    // In the listener, a recording event first writes a timeline item, which makes its own
    // updateContact call; the phone change is then written in a second update.
    IContactChangeListener listener = new IContactChangeListener() {
      @Override
      public void onContactChanged(ContactChangeEvent value) {
        if (value == null) {
          // cancel -> no action
          return;
        }
        ContactItem oneChangedPhone = (ContactItem) value.newData;
        
        if (value.isRecordingAction()) {
          // The timeline item stores the kind "phone" with the new label and number.
          ContactTimelineItem tlitem = new ContactTimelineItem(null, "phone", oneChangedPhone.label, oneChangedPhone.value);
          recordTimelineItem(tlitem);
        }
        
        // The partial contact for the chosen account is fetched or created even when the event is
        // a delete and the partial is not used.
        PartialContact partialContact = contactService.getOrCreateRawContactByAccountName(uniContact, value.newAccountName);
        uniContact.prepareForUpdate();
        if (value.isDeleteAction()) {
          // The phone is removed from the partial contact that owned it, found by the old data's
          // raw contact id, and matched there by its data id.
          PartialContact oldPc = uniContact.getPartialContactByRawId(value.oldData.rawContactId);
          oldPc.removePhoneByDataId(value.oldData.dataId);
        }
        else if (value.isAddAction()) {
          // A new phone goes into the partial contact of the account chosen in the dialog.
          partialContact.addPhone(oneChangedPhone);
        }
        else if (value.hasAccountChanged()) {
          // A change of account is a move: the phone is removed from its old partial contact and
          // added to the one for the new account.
          PartialContact oldPc = uniContact.getPartialContactByRawId(value.oldData.rawContactId);
          oldPc.removePhoneByDataId(value.oldData.dataId);
          partialContact.addPhone(oneChangedPhone);
        }
        else {
          // no account update, no add, no delete
          value.oldData.copyFrom(value.newData);
          
        }
        // A failed write is only logged, and the view is rebuilt from the in-memory contact either
        // way.
        try {
          contactService.updateContact(uniContact);
        }
        catch (Exception ex) {
          Log.e(DIALOG_SHOW_TAG, "Unable to update phone: " + ex.toString());
        }
        reloadUI(uniContact, ContactChangeEvent.Action.OVERWRITE);
      }
    };
    EditContactPhoneFragment phoneEdit = new EditContactPhoneFragment(phone, uniContact, listener);
    phoneEdit.show(getFragmentManager(), DIALOG_SHOW_TAG);
    return true;
  }

  private void buildPhones() {
    // When the contact has no phone, one empty PHONE item is added to the list returned here, so a
    // single hint row appears with a disabled dial button, and tapping it opens the dialog to add
    // a number.
    List<ContactItem> unifiedPhoneList = uniContact.getUnifiedPhoneList();
    if (unifiedPhoneList.isEmpty()) {
      unifiedPhoneList.add(new ContactItem(LabelValueType.PHONE));
    }
    
    TableLayout phoneTable = rootView.findViewById(R.id.item_detail_phones_tab);
    phoneTable.removeAllViews();
    
    TextView phoneType, phoneText;
    TableRow phoneRow;
    ImageButton phoneAction;
    
    for (ContactItem phone : unifiedPhoneList) {
      phoneRow = (TableRow) layoutInflater.inflate(R.layout.item_detail_phones_show, phoneTable, false);
      // The row is tagged with the phone's label.
      phoneRow.setTag(phone.label);
      phoneTable.addView(phoneRow);
      phoneType = phoneRow.findViewById(R.id.item_detail_phones_show_type);
      phoneText = phoneRow.findViewById(R.id.item_detail_phones_show_number);
      phoneAction = phoneRow.findViewById(R.id.item_detail_phones_show_action);
  
      if (phone.hasData()) {
        phoneType.setText(phone.label);
        phoneText.setText(phone.value);
        phoneText.setHint("");
        // The number is stored as the button's tag and read back in the click handler; for
        // example, tag "5551234" gives the URI "tel:5551234".
        phoneAction.setTag(phone.value);
  
        phoneAction.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // number is set as tag
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + view.getTag()));
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            startActivity(intent);
          }
        });
      }
      else {
        // no number is present
        phoneType.setText("");
        phoneText.setText("");
        phoneText.setHint("No phone yet.");
        phoneAction.setEnabled(false);
      }
      
      // Fills the row's debug fields from the phone item.
      ContactGuiUtil.loadDataDebugUI(phoneRow, phone);
      
      // editing is triggered from both text widgets
      ContactFieldEditTrigger trigger = new ContactFieldEditTrigger(new Runnable() {
        @Override
        public void run() {
          editPhone(phone);
        }
      });
      ContactFieldEditTrigger.addListener(phoneType, trigger);
      ContactFieldEditTrigger.addListener(phoneText, trigger);
    }
  }
  
  private boolean editEmail(ContactItem email) {
    // Follows the same steps as the phone listener: optional timeline record, then delete, add,
    // move or in-place edit, then write and rebuild.
    IContactChangeListener listener = new IContactChangeListener() {
      @Override
      public void onContactChanged(ContactChangeEvent value) {
        if (value == null) {
          // cancel -> no action
          return;
        }
        ContactItem oneChangedEmail = (ContactItem) value.newData;
        
        if (value.isRecordingAction()) {
          // The timeline item stores the kind "email" with the new label and address.
          ContactTimelineItem tlitem = new ContactTimelineItem(null, "email", oneChangedEmail.label, oneChangedEmail.value);
          recordTimelineItem(tlitem);
        }
        
        // always update changed contact data item, even delete action
        
        PartialContact partialContact = contactService.getOrCreateRawContactByAccountName(uniContact, value.newAccountName);
        uniContact.prepareForUpdate();
        if (value.isDeleteAction()) {
          PartialContact oldPc = uniContact.getPartialContactByRawId(value.oldData.rawContactId);
          // Removal looks up the owning partial by the old data's raw contact id and the address
          // by its data id.
          oldPc.removeEmailByDataId(value.oldData.dataId);
        }
        else if (value.isAddAction()) {
          partialContact.addEmail(oneChangedEmail);
        }
        else if (value.hasAccountChanged()) {
          PartialContact oldPc = uniContact.getPartialContactByRawId(value.oldData.rawContactId);
          oldPc.removeEmailByDataId(value.oldData.dataId);
          // A change of account moves the address from the old partial contact to the partial for
          // the new account.
          partialContact.addEmail(oneChangedEmail);
        }
        else {
          // no account update, no add, no delete
          value.oldData.copyFrom(value.newData);
          
        }

        try {
          contactService.updateContact(uniContact);
        }
        catch (Exception ex) {
          Log.e(DIALOG_SHOW_TAG, "Unable to update email: " + ex.toString());
        }
        reloadUI(uniContact, ContactChangeEvent.Action.OVERWRITE);
      }
    };
    EditContactEmailFragment emailEdit = new EditContactEmailFragment(email, uniContact, listener);
    emailEdit.show(getFragmentManager(), DIALOG_SHOW_TAG);
    return true;
  }

  private void buildEmails() {
    List<ContactItem> unifiedEmailList = uniContact.getUnifiedEmailList();
    // With no email, one empty EMAIL item yields a hint row whose tap starts adding an address.
    if (unifiedEmailList.isEmpty()) {
      unifiedEmailList.add(new ContactItem(LabelValueType.EMAIL));
    }
    
    TableLayout emailTable = rootView.findViewById(R.id.item_detail_emails_tab);
    emailTable.removeAllViews();
    
    TextView emailType, emailText;
    TableRow emailRow;
    ImageButton emailAction;
    
    for (ContactItem email : unifiedEmailList) {
      emailRow = (TableRow) layoutInflater.inflate(R.layout.item_detail_emails_show, emailTable, false);
      emailRow.setTag(email.label);
      emailTable.addView(emailRow);
      emailType = emailRow.findViewById(R.id.item_detail_emails_show_type);
      emailText = emailRow.findViewById(R.id.item_detail_emails_show_address);
      emailAction = emailRow.findViewById(R.id.item_detail_emails_show_action);
  
      if (email.hasData()) {
        emailType.setText(email.label);
        emailText.setText(email.value);
        emailAction.setTag(email.value);
  
        emailAction.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // address is set as tag
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + view.getTag()));
            startActivity(intent);
          }
        });
      }
      else {
        // no email yet is present
        emailType.setText("");
        emailText.setText("");
        emailText.setHint("No email yet.");
        emailAction.setEnabled(false);
      }
      
      ContactGuiUtil.loadDataDebugUI(emailRow, email);
      
      // editing is triggered from both text widgets
      ContactFieldEditTrigger trigger = new ContactFieldEditTrigger(new Runnable() {
        @Override
        public void run() {
          editEmail(email);
        }
      });
      ContactFieldEditTrigger.addListener(emailType, trigger);
      ContactFieldEditTrigger.addListener(emailText, trigger);
    }
  }
  
  private boolean editAddress(ContactAddress oldAddress) {
    // Same flow as the phone listener, applied to postal addresses.
    IContactChangeListener listener = new IContactChangeListener() {
      @Override
      public void onContactChanged(ContactChangeEvent value) {
        if (value == null) {
          // cancel -> no action
          return;
        }
        ContactAddress newAddress = (ContactAddress) value.newData;
        
        if (value.isRecordingAction()) {
          // The timeline keeps the kind "addr" with the address joined into one line.
          ContactTimelineItem tlitem = new ContactTimelineItem(null, 
            "addr", newAddress.label, newAddress.getValuesInOneLine());
          recordTimelineItem(tlitem);
        }
        
        // always update changed contact data item, even delete action
        
        PartialContact partialContact = contactService.getOrCreateRawContactByAccountName(uniContact, value.newAccountName);
        uniContact.prepareForUpdate();
        if (value.isDeleteAction()) {
          PartialContact oldPc = uniContact.getPartialContactByRawId(value.oldData.rawContactId);
          // The old address is removed from its own partial contact by data id.
          oldPc.removeAddressByDataId(value.oldData.dataId);
        }
        else if (value.isAddAction()) {
          partialContact.addAddress(newAddress);
        }
        else if (value.hasAccountChanged()) {
          PartialContact oldPc = uniContact.getPartialContactByRawId(value.oldData.rawContactId);
          oldPc.removeAddressByDataId(value.oldData.dataId);
          // A change of account moves the address: removed from the old partial contact, added to
          // the new one.
          partialContact.addAddress(newAddress);
        }
        else {
          // no account update, no add, no delete
          value.oldData.copyFrom(value.newData);
          
        }

        try {
          contactService.updateContact(uniContact);
        }
        catch (Exception ex) {
          Log.e(DIALOG_SHOW_TAG, "Unable to update address: " + ex.toString());
        }
        reloadUI(uniContact, ContactChangeEvent.Action.OVERWRITE);
      }
    };
    EditContactAddressFragment addressEdit = new EditContactAddressFragment(oldAddress, uniContact, listener);
    addressEdit.show(getFragmentManager(), DIALOG_SHOW_TAG);
    return true;
  }

  private void buildAddresses() {
    // An empty list gets one blank ContactAddress so a hint row is shown and can be tapped to add.
    List<ContactAddress> unifiedAddressList = uniContact.getUnifiedAddressList();
    if (unifiedAddressList.isEmpty()) {
      unifiedAddressList.add(new ContactAddress());
    }
    
    TableLayout addrTable = rootView.findViewById(R.id.item_detail_addresses_tab);
    addrTable.removeAllViews();
    
    TextView addrType, addrText;
    TableRow addrRow;
    ImageButton addrAction;
    
    for (ContactAddress address : unifiedAddressList) {
      addrRow = (TableRow) layoutInflater.inflate(R.layout.item_detail_address_show, addrTable, false);
      addrRow.setTag(address.label);
      addrTable.addView(addrRow);
      addrType = addrRow.findViewById(R.id.item_detail_addresses_show_type);
      addrText = addrRow.findViewById(R.id.item_detail_addresses_show_address);
      addrAction = addrRow.findViewById(R.id.item_detail_addresses_show_action);
  
      if (address.hasData()) {
        String addressoneLine = address.getValuesInOneLine();
        addrType.setText(address.label);
        addrText.setText(addressoneLine);
        // The tag is set, but the click handler below uses the captured address object rather than
        // this tag.
        addrAction.setTag(addressoneLine);
  
        addrAction.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The address is captured per loop iteration, so each row opens its own address on the
            // map.
            showAddressOnMap(ItemDetailFragment.this, address);
          }
        });
      }
      else {
        // no address yet is present, just clear the text fields
        addrType.setText("");
        addrText.setText("");
        addrText.setHint("No postal address yet.");
        addrAction.setEnabled(false);
      }
      
      ContactGuiUtil.loadDataDebugUI(addrRow, address);
      
      // editing is triggered from both text widgets
      ContactFieldEditTrigger trigger = new ContactFieldEditTrigger(new Runnable() {
        @Override
        public void run() {
          editAddress(address);
        }
      });
      ContactFieldEditTrigger.addListener(addrType, trigger);
      ContactFieldEditTrigger.addListener(addrText, trigger);
    }
  }

  private static void showAddressOnMap(Fragment fragmentContext, ContactAddress address) {
    // The address is joined into one line and URL-encoded as the query of a geo URI with
    // coordinates 0,0; for example, "Main St 1, Town" becomes "geo:0,0?q=Main%20St%201%2C%20Town".
    String addressoneLine = address.getValuesInOneLine();
    Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(addressoneLine));
    Intent mapIntent = new Intent(Intent.ACTION_VIEW);
    mapIntent.setData(uri);
    Context ctx = fragmentContext.getContext();
    // Without a package manager the intent cannot be resolved, so it is only logged and not
    // started.
    if (ctx.getPackageManager() == null) {
      Log.e(DIALOG_SHOW_TAG, "Cannot start postal address intent because pm (package manager) absent.");
      return;
    }
    // When no app handles geo URIs, ActivityNotFoundException is turned into a toast instead of
    // propagating.
    try {
      ctx.startActivity(mapIntent);
    }
    catch (ActivityNotFoundException ex) {
      Prefs.showToast("Sorry, no map app found.");
    }
  }
  
  private boolean editNote(ContactNote noteToEdit) {
    // Unlike phones, emails and addresses, a deleted note is marked for deletion rather than
    // removed, and an added note overwrites the single note field of the target partial contact.
    IContactChangeListener listener = new IContactChangeListener() {
      @Override
      public void onContactChanged(ContactChangeEvent value) {
        if (value == null) {
          // cancel -> no action
          return;
        }
        ContactNote newNote = (ContactNote) value.newData;
        
        // A recording request is only logged; no timeline item is created for notes.
        if (value.isRecordingAction()) {
          // note itself is not recorded to timeline
          Log.e(DIALOG_SHOW_TAG, "Notes do not get timeline recording.");
        }
        
        // always update changed contact data item, even delete action
        
        // account from the new note is used
        PartialContact partialContact = contactService.getOrCreateRawContactByAccountName(uniContact, value.newAccountName);
        uniContact.prepareForUpdate();
        if (value.isDeleteAction()) {
          // Marking the old note lets the following updateContact handle the deletion.
          value.oldData.markForDeletion();
        }
        else if (value.isAddAction()) {
          partialContact.note.copyFrom(newNote);
        }
        else if (value.hasAccountChanged()) {
          // A change of account marks the old note for deletion and copies the new text into the
          // target partial's note.
          value.oldData.markForDeletion();
          partialContact.note.copyFrom(newNote);
        }
        else {
          // no account update, no add, no delete
          value.oldData.copyFrom(newNote);
          
        }

        try {
          contactService.updateContact(uniContact);
        }
        catch (Exception ex) {
          Log.e(DIALOG_SHOW_TAG, "Unable to update note: " + ex.toString());
        }
        reloadUI(uniContact, ContactChangeEvent.Action.OVERWRITE);
      }
    };
    EditContactNoteFragment dialog = new EditContactNoteFragment(noteToEdit, uniContact, listener);
    dialog.show(getFragmentManager(), DIALOG_SHOW_TAG);
    return true;
  }
  
  private void buildNotes() {
    // An empty note list gets one blank ContactNote so there is a tappable hint row.
    List<ContactNote> unifiedNoteList = uniContact.getUnifiedNoteList();
    if (unifiedNoteList.isEmpty()) {
      unifiedNoteList.add(new ContactNote());
    }
    
    TableLayout noteTable = rootView.findViewById(R.id.item_detail_notes_tab);
    noteTable.removeAllViews();
    
    TextView noteText;
    TableRow noteRow;
    
    for (ContactNote contactNote: unifiedNoteList) {
      noteRow = (TableRow) layoutInflater.inflate(R.layout.item_detail_note_show, noteTable, false);
      // Rows are tagged with the raw contact id of the partial the note comes from.
      noteRow.setTag(contactNote.rawContactId);
      noteTable.addView(noteRow);
      noteText = noteRow.findViewById(R.id.item_detail_note_show_text);
  
      if (contactNote.hasData()) {
        noteText.setText(contactNote.note);
        noteText.setHint(null);
        // The text view is resized to fit note text that spans several lines.
        ContactGuiUtil.adjustMultiLineField(noteText, contactNote.note);
      }
      else {
        noteText.setText("");
        noteText.setHint("No note yet.");
      }
      
      ContactGuiUtil.loadDataDebugUI(noteRow, contactNote);
      
      // Tapping the note text opens the note dialog for this iteration's note.
      ContactFieldEditTrigger.addListener(noteText, () -> editNote(contactNote));
    }
  }

  private boolean editOrganization(ContactOrganization orga) {
    // Organizations follow the note pattern: one organization field per partial contact, marked
    // for deletion on delete and overwritten on add.
    IContactChangeListener listener = new IContactChangeListener() {
      @Override
      public void onContactChanged(ContactChangeEvent value) {
        if (value == null) {
          // cancel -> no action
          return;
        }
        ContactOrganization oldOrganization = (ContactOrganization) value.oldData;
        ContactOrganization newOrganization = (ContactOrganization) value.newData;
        
        if (value.isRecordingAction()) {
          String tlOrganization = newOrganization.getValuesInOneLine();
          // The timeline item uses the kind "orga", the fixed label "none" and the organization
          // joined into one line.
          ContactTimelineItem tlitem = new ContactTimelineItem(null, "orga", "none", tlOrganization);
          recordTimelineItem(tlitem);
        }
        
        // always update changed contact data item, even delete action
        
        // account from the new organization is used
        PartialContact partialContact = contactService.getOrCreateRawContactByAccountName(uniContact, value.newAccountName);
        uniContact.prepareForUpdate();
        if (value.isDeleteAction()) {
          ContactOrganization old = (ContactOrganization) value.oldData;
          old.markForDeletion();
        }
        else if (value.isAddAction()) {
          // Adding copies into the single organization of the account's partial contact, replacing
          // what it held.
          partialContact.organization.copyFrom(value.newData);
        }
        else if (value.hasAccountChanged()) {
          ContactOrganization old = (ContactOrganization) value.oldData;
          // A change of account marks the old organization for deletion and fills the new
          // account's organization.
          old.markForDeletion();
          partialContact.organization.copyFrom(value.newData);
        }
        else {
          // no account update, no add, no delete
          value.oldData.copyFrom(value.newData);
          
        }
        try {
          contactService.updateContact(uniContact);
        }
        catch (Exception ex) {
          Log.e(DIALOG_SHOW_TAG, "Unable to update organization: " + ex.toString());
        }
        reloadUI(uniContact, ContactChangeEvent.Action.OVERWRITE);
      }
    };
    EditContactOrganizationFragment dialog = new EditContactOrganizationFragment(orga, uniContact, listener);
    dialog.show(getFragmentManager(), DIALOG_SHOW_TAG);
    return true;
  }
  
  private void buildOrganization() {
    // An empty list gets one blank ContactOrganization so a hint row can be tapped to add one.
    List<ContactOrganization> unifiedOrganizationList = uniContact.getUnifiedOrganizationList();
    if (unifiedOrganizationList.isEmpty()) {
      unifiedOrganizationList.add(new ContactOrganization());
    }
    
    TableLayout orgaTable = rootView.findViewById(R.id.item_detail_organization_tab);
    orgaTable.removeAllViews();
    
    TextView orgaText;
    TableRow orgaRow;
    
    for (ContactOrganization orga : unifiedOrganizationList) {
      orgaRow = (TableRow) layoutInflater.inflate(R.layout.item_detail_organization_show, orgaTable, false);
      orgaRow.setTag(orga.rawContactId);
      orgaTable.addView(orgaRow);
      orgaText = orgaRow.findViewById(R.id.item_detail_organization_show_text);
  
      if (orga.hasData()) {
        // The organization fields are shown joined into one line.
        orgaText.setText(orga.getValuesInOneLine());
        orgaText.setHint(null);
      }
      else {
        orgaText.setText("");
        orgaText.setHint("No organization yet.");
      }

      ContactGuiUtil.loadDataDebugUI(orgaRow, orga);

      ContactFieldEditTrigger.addListener(orgaText, () -> editOrganization(orga));
    }
  }

  private boolean editBirthday(ContactBirthday birthday) {
    // Birthdays are never recorded to the timeline; delete and change of account mark the old
    // entry for deletion.
    IContactChangeListener listener = new IContactChangeListener() {
      @Override
      public void onContactChanged(ContactChangeEvent value) {
        if (value == null) {
          // cancel -> no action
          return;
        }
        // birthday has no timeline item
        
        // always update changed contact data item, even delete action
        
        // account from the new birthday is used
        PartialContact partialContact = contactService.getOrCreateRawContactByAccountName(uniContact, value.newAccountName);
        uniContact.prepareForUpdate();
        if (value.isDeleteAction()) {
          value.oldData.markForDeletion();
        }
        else if (value.isAddAction()) {
          partialContact.birthday.copyFrom(value.newData);
        }
        else if (value.hasAccountChanged()) {
          value.oldData.markForDeletion();
          partialContact.birthday.copyFrom(value.newData);
        }
        else {
          // no account update, no add, no delete
          partialContact.birthday.copyFrom(value.newData);
          
        }
        try {
          contactService.updateContact(uniContact);
        }
        catch (Exception ex) {
          Log.e(DIALOG_SHOW_TAG, "Unable to update birthday: " + ex.toString());
        }
        reloadUI(uniContact, ContactChangeEvent.Action.OVERWRITE);
      }
    };
    EditContactBirthdayFragment dialog = new EditContactBirthdayFragment(birthday, uniContact, listener);
    dialog.show(getFragmentManager(), DIALOG_SHOW_TAG);
    return true;
  }

  private void buildBirthday() {
    // An empty list gets one blank ContactBirthday so a hint row can be tapped to add one.
    List<ContactBirthday> unifiedBirthdayList = uniContact.getUnifiedBirthdayList();
    if (unifiedBirthdayList.isEmpty()) {
      unifiedBirthdayList.add(new ContactBirthday());
    }
    
    TableLayout birthdayTable = rootView.findViewById(R.id.item_detail_birthday_tab);
    birthdayTable.removeAllViews();
    
    TextView birthdayText;
    TableRow birthdayRow;
    
    for (ContactBirthday birthday : unifiedBirthdayList) {
      birthdayRow = (TableRow) layoutInflater.inflate(R.layout.item_detail_birthday_show, birthdayTable, false);
      birthdayRow.setTag(birthday.rawContactId);
      birthdayTable.addView(birthdayRow);
      birthdayText = birthdayRow.findViewById(R.id.item_detail_birthday_show_text);
  
      if (birthday.hasData()) {
        // The birthday string is shown as stored, without formatting.
        birthdayText.setText(birthday.birthday);
        birthdayText.setHint(null);
      }
      else {
        birthdayText.setText("");
        birthdayText.setHint("No birthday yet.");
      }

      ContactGuiUtil.loadDataDebugUI(birthdayRow, birthday);

      ContactFieldEditTrigger.addListener(birthdayText, () -> editBirthday(birthday));
    }
  }

  /**
   * Records a change to timeline of a contact.
   * @param tlitem item to add to the timeline
   */
  private void recordTimelineItem(ContactTimelineItem tlitem) {
    // The contact's current timeline is read, the new item is appended, and the whole timeline is
    // written back into one note.
    ContactTimeline timeline = ContactTimeline.createFromUnifiedContact(uniContact);
    timeline.addTimelineItem(tlitem);
    
    // always store timeline in biggest note
    PartialContact partialContact = uniContact.getPartialContactByBiggerNote();
    uniContact.prepareForUpdate();
    ContactNote contactNote = partialContact.note;
    // replaceTimelineXML rebuilds the note text with the updated timeline XML.
    contactNote.note = timeline.replaceTimelineXML(contactNote.note);
    // This write runs on its own, outside the calling listener's try block, and before the
    // listener's own updateContact.
    contactService.updateContact(uniContact);
  }

  public void editRestoreTimeline() {
    // Opened from the timeline row; the dialog gets this fragment as its IContactTimelineCallback
    // and as its target fragment.
    RestoreTimelineFragment dialog = new RestoreTimelineFragment(uniContact, this);
    dialog.setTargetFragment(this, 0);
    dialog.show(getFragmentManager(), DIALOG_SHOW_TAG);
  }

  /**
   * Callback IContactTimelineCallback.
   * Stores all timeline items in the result. Items that already exist in their partial contact, are not added. 
   */
  @Override
  public void restoreTimelineData(PartialContact uniPartialContact, List<AbstractContactData> result) {
    // Counts restored items so the contact is written only when something changed. For example,
    // three results where one already exists, one is a phone and one is an organization give a
    // count of 2 and one update.
    int overwriteCount = 0;
    uniContact.prepareForUpdate();
    
    for (AbstractContactData contactData : result) {
      // Items the target partial already holds are skipped, so repeating a restore does not
      // duplicate them.
      if (uniPartialContact.hasDataItem(contactData)) {
        continue;
      }
      
      if (contactData instanceof ContactItem) {
        // goes for phones or email
        ContactItem contactItem = (ContactItem) contactData;
        // Only PHONE and EMAIL items are restored from ContactItem results; items of any other
        // type are ignored and not counted.
        if (contactItem.itemType == LabelValueType.PHONE) {
          uniPartialContact.addPhone(contactItem);
          overwriteCount++;
        }
        else if (contactItem.itemType == LabelValueType.EMAIL) {
          uniPartialContact.addEmail(contactItem);
          overwriteCount++;
        }
      }
      if (contactData instanceof ContactAddress) {
        ContactAddress contactAddress = (ContactAddress) contactData;
        uniPartialContact.addAddress(contactAddress);
        overwriteCount++;
      }
      if (contactData instanceof ContactOrganization) {
        ContactOrganization contactOrganization = (ContactOrganization) contactData;
        // The partial keeps one organization, so a restored organization overwrites the current
        // one.
        uniPartialContact.organization.copyFrom(contactOrganization);
        overwriteCount++;
      }
    }
    // No reloadUI follows here, so the shown rows refresh only on a later rebuild.
    if (overwriteCount > 0) {
      contactService.updateContact(uniContact);
    }
    
    Log.e(DIALOG_SHOW_TAG, "Restore timeline on " + overwriteCount + " data items.");
  }
  
  private void buildTimeline() {
    // The timeline row always shows one line with the item count; for example, a count of 3 shows
    // "3 timeline items.".
    ContactTimeline timeline = ContactTimeline.createFromUnifiedContact(uniContact);
    boolean hasData = timeline.getTimelineItemCount() != 0;
    
    TableLayout timelineTable = rootView.findViewById(R.id.item_detail_timeline_tab);
    // Inflating without attaching, before the table is emptied, is harmless, since the row is only
    // added after removeAllViews.
    TableRow timelineRow = (TableRow) layoutInflater.inflate(R.layout.item_detail_timeline_show, timelineTable, false);
    timelineTable.removeAllViews();
    timelineTable.addView(timelineRow);
    TextView timelineText = timelineRow.findViewById(R.id.item_detail_timeline_show_text);

    if (hasData) {
      timelineText.setText(timeline.getTimelineItemCount() + " timeline items.");
    }
    else {
      timelineText.setText("No timeline yet.");
    }

    // text of row is everywhere clickable
    ContactFieldEditTrigger.addListener(timelineText, () -> editRestoreTimeline());
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Prefs is initialised with this context before the portrait handler runs.
    Prefs.init(getContext());
    
    // ContactPortraitUtil reports whether the result belonged to the portrait flow; only then is
    // the registered listener told to reload.
    boolean wasPortrait = ContactPortraitUtil.onActivityResult(this, uniContact, requestCode, resultCode, data);
    if (wasPortrait) {
      if (activityResultReloadListener != null) {
        // The listener is notified once and then dropped, so a later portrait result does not
        // reach it again.
        activityResultReloadListener.reloadUI(uniContact, ContactChangeEvent.Action.OVERWRITE);
        activityResultReloadListener = null; // one-time callback
      }
      // finished here
      return;
    }
    
    // not a portrait result, let the default handling take it
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  public static void registerActivityResultListener(FragmentActivity activity, IContactReloadCallback callback) {
    // Requires the first fragment in the activity's manager to be an ItemDetailFragment: an empty
    // list throws IndexOutOfBoundsException and a different type throws ClassCastException.
    FragmentManager fm = activity.getSupportFragmentManager();
    List<Fragment> list = fm.getFragments();
    ItemDetailFragment first = (ItemDetailFragment) list.get(0);
    // Replaces any listener registered earlier, since there is a single slot.
    first.activityResultReloadListener = callback;
  }
  
  public static void unregisterActivityResultListener(FragmentActivity activity, IContactReloadCallback originalCallback) {
    // just delegate to register with no listener
    registerActivityResultListener(activity, null);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Prefs.init(getContext());
    
    // When the portrait helper handled the request, the superclass handling is skipped.
    boolean wasPortrait = ContactPortraitUtil.onRequestPermissionsResult(this, uniContact, requestCode, permissions, grantResults);
    if (wasPortrait) {
      // nothing to do, don't call super below
      return;
    }
    
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public AndroidContactsService getContactService() {
    // Shared with the portrait and timeline dialogs through their callback interfaces.
    return contactService;
  }

  /**
   * Callback IContactPortraitCallback.
   */
  @Override
  public boolean isStoragePermissionGranted() {
    // Before API 23 (Android M), permissions are granted at install time, so no runtime check is
    // needed.
    boolean androidVersionTooOldForPermissions = Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M;
    if (androidVersionTooOldForPermissions) {
      return true;
    }
    
    boolean readOk;
    boolean writeOk;
    Context ctx = getContext();
    // Both external-storage read and write must be granted; either one missing returns false.
    readOk = ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    writeOk = ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    
    return readOk && writeOk;
  }

  public static boolean isContactDetailFragmentRequestCode(int requestCode) {
    // Both bounds are exclusive: codes 201 through 299 match, while 200 and 300 do not.
    return (requestCode > 200) && (requestCode < 300);
  }
}
