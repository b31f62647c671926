/*
 * Shows the launcher list of contacts loaded from the contacts service and sends taps, the add
 * menu item and duplicate deletion to the right place. contactList holds the loaded contacts in
 * the same order as the adapter's names, so a row position indexes straight into it, and every
 * reload replaces both together. The list is reloaded in onResume, after a restore in onCreate,
 * after duplicates are deleted and when the detail pane reports a change. The duplicates dialog
 * reads the current list through getVisibleContactList and hands its choice back to
 * deleteDuplicateContacts.
 */
package net.sf.peldarel;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import net.sf.jaltator.AndroidContactsService;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.ui.DeleteContactDuplicatesFragment;
import net.sf.peldarel.ui.IContactDuplicatesCallback;
import net.sf.peldarel.util.ContactChangeEvent;
import net.sf.peldarel.util.Prefs;

/**
 * The launcher screen: lists all contacts by display name. On a wide screen (two-pane mode) the
 * detail of the tapped contact is shown beside the list, otherwise in an ItemDetailActivity.
 */
public class ItemListActivity extends AppCompatActivity implements IContactDuplicatesCallback {
  private static final int MENU_ADD_CONTACT = 1;
  private static final int MENU_DELETE_DUPLICATES = 2;

  private AndroidContactsService contactService;
  private List<UnifiedContact> contactList = new ArrayList<>();
  private ListView listView;
  /** true when the layout holds the detail container beside the list */
  private boolean isTwoPane;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Prefs.init(this);
    setContentView(R.layout.activity_item_list);
    setSupportActionBar(findViewById(R.id.toolbar));

    contactService = new AndroidContactsService(this);
    // The layout alone decides the mode: isTwoPane is true only when the inflated layout contains
    // the detail container.
    isTwoPane = findViewById(R.id.item_detail_container) != null;
    listView = findViewById(R.id.item_list);
    // The position is used as an index into contactList, which holds because the adapter was built
    // from that same list in the same order.
    listView.setOnItemClickListener((parent, view, position, id) -> showContactDetail(contactList.get(position).uniId));
    // a duplicates dialog restored by the system reads the list before onResume
    if (savedInstanceState != null) {
      reloadContactListUI();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    reloadContactListUI();
  }

  /**
   * Shows the detail of a contact, or the add page when the id is null.
   */
  private void showContactDetail(String uniId) {
    if (isTwoPane) {
      ItemDetailFragment fragment = ItemDetailActivity.newDetailFragment(uniId);
      // Replace rather than add, so each tap swaps out the previous contact's fragment instead of
      // stacking a new one on it.
      getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment).commit();
    }
    else {
      // A null id puts a null extra, which getStringExtra reads back as null, so the detail screen
      // opens in add mode.
      startActivity(new Intent(this, ItemDetailActivity.class).putExtra(ItemDetailFragment.ARG_ITEM_ID, uniId));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, MENU_ADD_CONTACT, Menu.NONE, "Add contact");
    menu.add(Menu.NONE, MENU_DELETE_DUPLICATES, Menu.NONE, "Delete duplicates");
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_ADD_CONTACT:
        showContactDetail(null);
        return true;
      case MENU_DELETE_DUPLICATES:
        new DeleteContactDuplicatesFragment(this).show(getSupportFragmentManager(), ItemDetailFragment.DIALOG_SHOW_TAG);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Called by the detail fragment in two-pane mode after its contact was added, changed or deleted.
   */
  public void reloadContactListUI(UnifiedContact uniContact, ContactChangeEvent.Action action) {
    // Both arguments are ignored, and the whole list is reloaded whatever kind of change was
    // reported.
    reloadContactListUI();
  }

  public void reloadContactListUI() {
    // contactList is replaced before the adapter is built, so click positions and the duplicates
    // dialog both see the new list.
    contactList = contactService.loadContactList();
    List<String> names = new ArrayList<>();
    for (UnifiedContact contact : contactList) {
      names.add(contact.getDisplayName());
    }
    listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
  }

  @Override
  public List<UnifiedContact> getVisibleContactList() {
    return contactList;
  }

  @Override
  public void deleteDuplicateContacts(List<UnifiedContact> deleteList) {
    // Deletes one contact at a time and reloads once at the end; an empty list deletes nothing and
    // only reloads.
    for (UnifiedContact contact : deleteList) {
      contactService.deleteContact(contact);
    }
    reloadContactListUI();
  }
}
