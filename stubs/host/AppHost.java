/*
 * Runs as a Robolectric test whose setup registers ContactsProviderStub under the contacts
 * authority and adds two accounts, and whose teardown closes the stub's database. The test inserts
 * three contacts through one applyBatch each, where every data insert refers back to the raw
 * contact made by operation 0. It then starts the list activity and prints the list's rows.
 * Finally it opens the detail screen for the first visible contact and prints its text views, one
 * line per table row or account view.
 */
package host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.sf.peldarel.ItemDetailActivity;
import net.sf.peldarel.ItemDetailFragment;
import net.sf.peldarel.ItemListActivity;
import net.sf.peldarel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The host part: plays the device under Robolectric. It registers the contacts provider stand-in,
 * adds the device's accounts, inserts a few contacts as a sync would, starts the launcher activity
 * and prints what the screens show. Run it with: mvn -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
  public static final String PERSONAL = "personal", WORK = "work";
  public static ContactsProviderStub provider;

  @Before
  public void setUpDevice() {
    startDevice();
  }

  @After
  public void tearDownDevice() {
    provider.shutdown();
  }

  /** Registers the provider stand-in and the two device accounts. */
  public static void startDevice() {
    provider = Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
    Shadows.shadowOf(accountManager).addAccount(new Account(PERSONAL, "host.local"));
    Shadows.shadowOf(accountManager).addAccount(new Account(WORK, "host.local"));
  }

  /** Inserts a raw contact with a name and phone numbers as a sync adapter would; returns its raw id. */
  public static long syncContact(String account, String givenName, String familyName, String... phones) throws Exception {
    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
    ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
        .withValue(RawContacts.ACCOUNT_NAME, account).withValue(RawContacts.ACCOUNT_TYPE, "host.local").build());
    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
        .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
        .withValue(StructuredName.GIVEN_NAME, givenName).withValue(StructuredName.FAMILY_NAME, familyName).build());
    for (String phone : phones) {
      ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
          .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
          .withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
    }
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    return ContentUris.parseId(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
  }

  /** The texts a list shows, one per row. */
  public static ArrayList<String> listRows(ListView list) {
    ArrayList<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      rows.add(String.valueOf(list.getAdapter().getItem(i)));
    }
    return rows;
  }

  /** The texts (or hints, where empty) of the text views below a view, one line per table row. */
  public static ArrayList<String> screenRows(View view) {
    ArrayList<String> rows = new ArrayList<>();
    collect(view, new StringBuilder(), rows);
    return rows;
  }

  private static void collect(View view, StringBuilder line, ArrayList<String> rows) {
    if (view.getId() == R.id.item_detail_data_debug_item) {
      return;
    }
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
      if (shown != null && shown.length() > 0) {
        line.append(line.length() > 0 ? " | " : "").append(shown);
      }
    } else if (view instanceof ViewGroup) {
      boolean isRow = view instanceof android.widget.TableRow;
      StringBuilder own = isRow ? new StringBuilder() : line;
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), own, rows);
      }
      if (isRow && own.length() > 0) {
        rows.add(own.toString());
      }
    }
    if (view.getId() == R.id.item_detail_account_view && line.length() > 0) {
      rows.add(line.toString());
      line.setLength(0);
    }
  }

  @Test
  public void run() throws Exception {
    syncContact(PERSONAL, "Ada", "Lovelace", "+44 20 7946 0000");
    syncContact(WORK, "Alan", "Turing", "+44 161 496 0000", "0161 496 0001");
    syncContact(PERSONAL, "Grace", "Hopper");

    ItemListActivity list = Robolectric.setupActivity(ItemListActivity.class);
    ListView listView = list.findViewById(R.id.item_list);
    System.out.println("== Contact list ==");
    listRows(listView).forEach(System.out::println);

    Intent intent = new Intent(list, ItemDetailActivity.class)
        .putExtra(ItemDetailFragment.ARG_ITEM_ID, list.getVisibleContactList().get(0).uniId);
    ActivityController<ItemDetailActivity> detail = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup();
    System.out.println("== Detail of " + listRows(listView).get(0) + " ==");
    screenRows(detail.get().findViewById(R.id.item_detail_container)).forEach(System.out::println);
  }
}
