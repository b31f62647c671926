/*
 * Shows one contact's detail, or an empty add form, as a screen of its own. onCreate reads the
 * item id from the launching intent and adds a new detail fragment only on a first start.
 * newDetailFragment is also used by the list screen to fill its side pane.
 */
package net.sf.peldarel;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.sf.peldarel.util.Prefs;

/**
 * Hosts an ItemDetailFragment on a narrow screen. The fragment must be the first one of the
 * fragment manager (see ItemDetailFragment.registerActivityResultListener).
 */
public class ItemDetailActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Prefs.init(this);
    setContentView(R.layout.activity_item_detail);
    setSupportActionBar(findViewById(R.id.toolbar));

    // On recreation the fragment manager brings back the existing fragment itself, so adding one
    // here as well would put a second fragment in the container.
    if (savedInstanceState == null) {
      ItemDetailFragment fragment = newDetailFragment(getIntent().getStringExtra(ItemDetailFragment.ARG_ITEM_ID));
      getSupportFragmentManager().beginTransaction().add(R.id.item_detail_container, fragment).commit();
    }
  }

  /**
   * A detail fragment for the contact, or in add mode when the id is null. The arguments are always
   * set, since the fragment reads them in onCreate.
   */
  static ItemDetailFragment newDetailFragment(String uniId) {
    Bundle arguments = new Bundle();
    if (uniId != null) {
      arguments.putString(ItemDetailFragment.ARG_ITEM_ID, uniId);
    }
    ItemDetailFragment fragment = new ItemDetailFragment();
    fragment.setArguments(arguments);
    return fragment;
  }
}
