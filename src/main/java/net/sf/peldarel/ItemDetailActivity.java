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

    if (savedInstanceState == null) {
      // without an id the fragment opens in add mode
      Bundle arguments = new Bundle();
      String itemId = getIntent().getStringExtra(ItemDetailFragment.ARG_ITEM_ID);
      if (itemId != null) {
        arguments.putString(ItemDetailFragment.ARG_ITEM_ID, itemId);
      }
      ItemDetailFragment fragment = new ItemDetailFragment();
      fragment.setArguments(arguments);
      getSupportFragmentManager().beginTransaction().add(R.id.item_detail_container, fragment).commit();
    }
  }
}
